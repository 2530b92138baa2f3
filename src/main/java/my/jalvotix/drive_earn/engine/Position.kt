/*
 * Holds a latitude, longitude and accuracy and converts them to and from a three-element list in
 * that order; equality and hashing compare each field through EngineApiPigeonUtils.
 */
package my.jalvotix.drive_earn.engine

data class Position(val lat: Double, val lon: Double, val accuracy: Double) {
    fun toList(): List<Any?> = listOf(lat, lon, accuracy)

    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != Position::class.java) return false
        if (this === other) return true
        other as Position
        return EngineApiPigeonUtils.deepEquals(lat, other.lat) &&
            EngineApiPigeonUtils.deepEquals(lon, other.lon) &&
            EngineApiPigeonUtils.deepEquals(accuracy, other.accuracy)
    }

    override fun hashCode(): Int {
        // Starts from the class's own hash, then folds in each field in list order, multiplying by
        // 31 at each step.
        var result = Position::class.java.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(lat)
        result = 31 * result + EngineApiPigeonUtils.deepHash(lon)
        result = 31 * result + EngineApiPigeonUtils.deepHash(accuracy)
        return result
    }

    companion object {
        /**
         * Reads indices 0, 1 and 2 as written by toList; a shorter list or a non-Double element
         * throws.
         */
        fun fromList(pigeonVar_list: List<Any?>) =
            Position(pigeonVar_list[0] as Double, pigeonVar_list[1] as Double, pigeonVar_list[2] as Double)
    }
}
