package my.jalvotix.drive_earn.engine

/**
 * One step of a route for the list view: its [text] and [icon], the distance from the step before, where it is along the route ([at], metres) and on the map, and a roundabout [exit]. [toList] and [fromList] use the declaration order.
 */
data class StepItem(
    val text: String,
    val icon: String,
    val distanceText: String,
    val at: Double,
    val lat: Double,
    val lon: Double,
    val exit: Long?,
) {
    fun toList(): List<Any?> = listOf(text, icon, distanceText, at, lat, lon, exit)

    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != StepItem::class.java) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as StepItem
        return EngineApiPigeonUtils.deepEquals(text, that.text) &&
            EngineApiPigeonUtils.deepEquals(icon, that.icon) &&
            EngineApiPigeonUtils.deepEquals(distanceText, that.distanceText) &&
            EngineApiPigeonUtils.deepEquals(at, that.at) &&
            EngineApiPigeonUtils.deepEquals(lat, that.lat) &&
            EngineApiPigeonUtils.deepEquals(lon, that.lon) &&
            EngineApiPigeonUtils.deepEquals(exit, that.exit)
    }

    override fun hashCode(): Int {
        var result = StepItem::class.java.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(text)
        result = 31 * result + EngineApiPigeonUtils.deepHash(icon)
        result = 31 * result + EngineApiPigeonUtils.deepHash(distanceText)
        result = 31 * result + EngineApiPigeonUtils.deepHash(at)
        result = 31 * result + EngineApiPigeonUtils.deepHash(lat)
        result = 31 * result + EngineApiPigeonUtils.deepHash(lon)
        result = 31 * result + EngineApiPigeonUtils.deepHash(exit)
        return result
    }

    companion object {
        fun fromList(pigeonVar_list: List<Any?>): StepItem = StepItem(
            text = pigeonVar_list[0] as String,
            icon = pigeonVar_list[1] as String,
            distanceText = pigeonVar_list[2] as String,
            at = pigeonVar_list[3] as Double,
            lat = pigeonVar_list[4] as Double,
            lon = pigeonVar_list[5] as Double,
            exit = pigeonVar_list[6] as Long?,
        )
    }
}
