/*
 * Holds one place ahead and converts it to and from a five-element list, so fromList(p.toList())
 * gives back a place equal to p. equals and hashCode both go through EngineApiPigeonUtils field by
 * field.
 */
package my.jalvotix.drive_earn.engine

/**
 * A place ahead: its [name] and [category], its distance in [meters], and its
 * position [lat]/[lon].
 */
data class AheadPlace(
    val name: String,
    val category: String,
    val meters: Long,
    val lat: Double,
    val lon: Double,
) {
    /**
     * The order is name, category, meters, lat, lon; for example, a place 120 m away becomes
     * [name, category, 120L, lat, lon].
     */
    fun toList(): List<Any> = listOf(name, category, meters, lat, lon)

    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as AheadPlace
        return EngineApiPigeonUtils.deepEquals(name, that.name) &&
            EngineApiPigeonUtils.deepEquals(category, that.category) &&
            EngineApiPigeonUtils.deepEquals(meters, that.meters) &&
            EngineApiPigeonUtils.deepEquals(lat, that.lat) &&
            EngineApiPigeonUtils.deepEquals(lon, that.lon)
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(name)
        result = 31 * result + EngineApiPigeonUtils.deepHash(category)
        result = 31 * result + EngineApiPigeonUtils.deepHash(meters)
        result = 31 * result + EngineApiPigeonUtils.deepHash(lat)
        result = 31 * result + EngineApiPigeonUtils.deepHash(lon)
        return result
    }

    companion object {
        /**
         * Reads each slot by position with a plain cast. A list shorter than five, or a slot of
         * another type (such as an Int where meters needs a Long), fails with an exception.
         */
        fun fromList(pigeonVar_list: List<Any?>) = AheadPlace(
            pigeonVar_list[0] as String, pigeonVar_list[1] as String, pigeonVar_list[2] as Long,
            pigeonVar_list[3] as Double, pigeonVar_list[4] as Double,
        )
    }
}
