/*
 * Holds the seven route-screen choices and flattens them to a list for transport. equals and
 * hashCode compare and hash the same seven fields, each through EngineApiPigeonUtils instead of
 * the data-class defaults.
 */
package my.jalvotix.drive_earn.engine

/**
 * The route-screen toggles. [toList] and [fromList] use the declaration order.
 */
data class RoutePrefs(
    val profile: String,
    val goal: String,
    val vehicleClass: String,
    val avoidTolls: Boolean,
    val avoidHighways: Boolean,
    val trunkRoadsOnly: Boolean,
    val backRoads: Boolean,
) {
    fun toList(): List<Any?> =
        listOf(profile, goal, vehicleClass, avoidTolls, avoidHighways, trunkRoadsOnly, backRoads)

    override fun equals(other: Any?): Boolean {
        // Requiring the exact class rejects null and subclasses before the cast below. The
        // identity check after it skips the field comparison for the same instance.
        if (other == null || other.javaClass != RoutePrefs::class.java) {
            return false
        }
        if (this === other) {
            return true
        }
        // The cast cannot fail, because the class was checked above.
        val that = other as RoutePrefs
        return EngineApiPigeonUtils.deepEquals(profile, that.profile) &&
            EngineApiPigeonUtils.deepEquals(goal, that.goal) &&
            EngineApiPigeonUtils.deepEquals(vehicleClass, that.vehicleClass) &&
            EngineApiPigeonUtils.deepEquals(avoidTolls, that.avoidTolls) &&
            EngineApiPigeonUtils.deepEquals(avoidHighways, that.avoidHighways) &&
            EngineApiPigeonUtils.deepEquals(trunkRoadsOnly, that.trunkRoadsOnly) &&
            EngineApiPigeonUtils.deepEquals(backRoads, that.backRoads)
    }

    override fun hashCode(): Int {
        // Starting from the class hash and folding in each field as 31 * result + hash makes the
        // result depend on field order.
        var result = RoutePrefs::class.java.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(profile)
        result = 31 * result + EngineApiPigeonUtils.deepHash(goal)
        result = 31 * result + EngineApiPigeonUtils.deepHash(vehicleClass)
        result = 31 * result + EngineApiPigeonUtils.deepHash(avoidTolls)
        result = 31 * result + EngineApiPigeonUtils.deepHash(avoidHighways)
        result = 31 * result + EngineApiPigeonUtils.deepHash(trunkRoadsOnly)
        result = 31 * result + EngineApiPigeonUtils.deepHash(backRoads)
        return result
    }

    companion object {
        /**
         * Indexes 0–6 must follow toList's order. A shorter list throws IndexOutOfBoundsException,
         * and a wrong element type throws ClassCastException. Example: listOf("car", "fast",
         * "suv", true, false, false, true) gives avoidTolls = true and backRoads = true.
         */
        fun fromList(pigeonVar_list: List<Any?>): RoutePrefs = RoutePrefs(
            profile = pigeonVar_list[0] as String,
            goal = pigeonVar_list[1] as String,
            vehicleClass = pigeonVar_list[2] as String,
            avoidTolls = pigeonVar_list[3] as Boolean,
            avoidHighways = pigeonVar_list[4] as Boolean,
            trunkRoadsOnly = pigeonVar_list[5] as Boolean,
            backRoads = pigeonVar_list[6] as Boolean,
        )
    }
}
