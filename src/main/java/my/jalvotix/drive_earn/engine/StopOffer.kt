/*
 * Carries one stop offer to Dart as a flat list and back. toList writes the nine fields in a fixed
 * order, and fromList reads them back by the same indices, so the two must change together.
 * Equality and hashing compare field by field through EngineApiPigeonUtils.deepEquals and
 * deepHash.
 */
package my.jalvotix.drive_earn.engine

/**
 * A place offered as a stop: metres ahead along the route and off it, the time it adds, and whether it is on the route and recommended. [toList] and [fromList] use the declaration order.
 */
data class StopOffer(
    val name: String,
    val subtitle: String?,
    val lat: Double,
    val lon: Double,
    val aheadM: Long,
    val offsetM: Long,
    val extraSeconds: Long,
    val onRoute: Boolean,
    val recommended: Boolean,
) {
    /**
     * The index order is the list layout, with name at 0 through recommended at 8, and it must
     * match fromList.
     */
    fun toList(): List<Any?> = listOf(name, subtitle, lat, lon, aheadM, offsetM, extraSeconds, onRoute, recommended)

    override fun equals(other: Any?): Boolean {
        // The exact class check returns false for null and for any other type before the cast
        // below.
        if (other == null || other.javaClass != StopOffer::class.java) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as StopOffer
        return EngineApiPigeonUtils.deepEquals(name, that.name) &&
            EngineApiPigeonUtils.deepEquals(subtitle, that.subtitle) &&
            EngineApiPigeonUtils.deepEquals(lat, that.lat) &&
            EngineApiPigeonUtils.deepEquals(lon, that.lon) &&
            EngineApiPigeonUtils.deepEquals(aheadM, that.aheadM) &&
            EngineApiPigeonUtils.deepEquals(offsetM, that.offsetM) &&
            EngineApiPigeonUtils.deepEquals(extraSeconds, that.extraSeconds) &&
            EngineApiPigeonUtils.deepEquals(onRoute, that.onRoute) &&
            EngineApiPigeonUtils.deepEquals(recommended, that.recommended)
    }

    override fun hashCode(): Int {
        // The hash starts from the class's hash, and each field is folded in as 31 * result + hash
        // in the same order that equals compares them, so equal offers hash alike.
        var result = StopOffer::class.java.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(name)
        result = 31 * result + EngineApiPigeonUtils.deepHash(subtitle)
        result = 31 * result + EngineApiPigeonUtils.deepHash(lat)
        result = 31 * result + EngineApiPigeonUtils.deepHash(lon)
        result = 31 * result + EngineApiPigeonUtils.deepHash(aheadM)
        result = 31 * result + EngineApiPigeonUtils.deepHash(offsetM)
        result = 31 * result + EngineApiPigeonUtils.deepHash(extraSeconds)
        result = 31 * result + EngineApiPigeonUtils.deepHash(onRoute)
        result = 31 * result + EngineApiPigeonUtils.deepHash(recommended)
        return result
    }

    companion object {
        /**
         * Each element is cast by its position. A list shorter than nine throws, and a boxed Int
         * where a Long is expected fails the cast. Only subtitle may be null.
         */
        fun fromList(pigeonVar_list: List<Any?>): StopOffer = StopOffer(
            name = pigeonVar_list[0] as String,
            subtitle = pigeonVar_list[1] as String?,
            lat = pigeonVar_list[2] as Double,
            lon = pigeonVar_list[3] as Double,
            aheadM = pigeonVar_list[4] as Long,
            offsetM = pigeonVar_list[5] as Long,
            extraSeconds = pigeonVar_list[6] as Long,
            onRoute = pigeonVar_list[7] as Boolean,
            recommended = pigeonVar_list[8] as Boolean,
        )
    }
}
