/*
 * Bundles a drive's route JSON, whether it is simulated, and the latest guidance update, and
 * flattens them to a three-element list in declaration order. Equality and hashing go field by
 * field through EngineApiPigeonUtils.
 */
package my.jalvotix.drive_earn.engine

/**
 * A running drive's state. [toList] and [fromList] use the declaration order.
 *
 * `last` defaults to null.
 */
data class RunningDrive(
    val routeJson: String,
    val simulating: Boolean,
    val last: GuidanceUpdate? = null,
) {
    fun toList(): List<Any?> = listOf(routeJson, simulating, last)

    override fun equals(other: Any?): Boolean {
        // Only an exact RunningDrive can match; null and subclasses return false.
        if (other == null || other.javaClass != RunningDrive::class.java) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as RunningDrive
        return EngineApiPigeonUtils.deepEquals(routeJson, that.routeJson) &&
            EngineApiPigeonUtils.deepEquals(simulating, that.simulating) &&
            EngineApiPigeonUtils.deepEquals(last, that.last)
    }

    override fun hashCode(): Int {
        var result = RunningDrive::class.java.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(routeJson)
        result = 31 * result + EngineApiPigeonUtils.deepHash(simulating)
        result = 31 * result + EngineApiPigeonUtils.deepHash(last)
        return result
    }

    companion object {
        /**
         * Element 2 may be null, which restores last as null. Elements 0 and 1 must be a non-null
         * String and Boolean, or the casts throw.
         */
        fun fromList(pigeonVar_list: List<Any?>): RunningDrive = RunningDrive(
            routeJson = pigeonVar_list[0] as String,
            simulating = pigeonVar_list[1] as Boolean,
            last = pigeonVar_list[2] as GuidanceUpdate?,
        )
    }
}
