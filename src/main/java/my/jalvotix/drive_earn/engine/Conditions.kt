/*
 * Holds the data for the conditions panel: seven optional text fields and three required string
 * lists. It converts them to and from a ten-element list in one fixed order. fromList reads each
 * index back into the field that toList wrote there, so the two must change together when a field
 * is added or moved. equals and hashCode cover the same ten fields through EngineApiPigeonUtils,
 * which keeps equal panels at equal hashes.
 */
package my.jalvotix.drive_earn.engine

// The conditions panel. The optional parts may be null; [details], [credits] and
// [warnings] are always present.
data class Conditions(
    val condition: String? = null,
    val temp: String? = null,
    val conditionText: String? = null,
    val details: List<String>,
    val place: String? = null,
    val airBand: String? = null,
    val airLabel: String? = null,
    val airAqi: String? = null,
    val credits: List<String>,
    val warnings: List<String>,
) {
    /**
     * The slots are 0 condition, 1 temp, 2 conditionText, 3 details, 4 place, 5 airBand, 6
     * airLabel, 7 airAqi, 8 credits and 9 warnings. A null optional field still takes its slot, so
     * the list always has ten entries.
     */
    fun toList(): List<Any?> =
        listOf(
            condition, temp, conditionText, details, place,
            airBand, airLabel, airAqi, credits, warnings,
        )

    /**
     * Rejects null or another class before anything else. The lists details, credits and warnings
     * are compared through deepEquals, the same way as the text fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as Conditions
        return EngineApiPigeonUtils.deepEquals(condition, that.condition) &&
            EngineApiPigeonUtils.deepEquals(temp, that.temp) &&
            EngineApiPigeonUtils.deepEquals(conditionText, that.conditionText) &&
            EngineApiPigeonUtils.deepEquals(details, that.details) &&
            EngineApiPigeonUtils.deepEquals(place, that.place) &&
            EngineApiPigeonUtils.deepEquals(airBand, that.airBand) &&
            EngineApiPigeonUtils.deepEquals(airLabel, that.airLabel) &&
            EngineApiPigeonUtils.deepEquals(airAqi, that.airAqi) &&
            EngineApiPigeonUtils.deepEquals(credits, that.credits) &&
            EngineApiPigeonUtils.deepEquals(warnings, that.warnings)
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(condition)
        result = 31 * result + EngineApiPigeonUtils.deepHash(temp)
        result = 31 * result + EngineApiPigeonUtils.deepHash(conditionText)
        result = 31 * result + EngineApiPigeonUtils.deepHash(details)
        result = 31 * result + EngineApiPigeonUtils.deepHash(place)
        result = 31 * result + EngineApiPigeonUtils.deepHash(airBand)
        result = 31 * result + EngineApiPigeonUtils.deepHash(airLabel)
        result = 31 * result + EngineApiPigeonUtils.deepHash(airAqi)
        result = 31 * result + EngineApiPigeonUtils.deepHash(credits)
        result = 31 * result + EngineApiPigeonUtils.deepHash(warnings)
        return result
    }

    /**
     * The List<String> casts check only that the slot holds a List, not the type of its elements.
     * A non-String element therefore fails only later, when that element is used.
     */
    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * details, credits and warnings have no default and must be non-null lists. A null in any
         * other slot gives a null field.
         */
        fun fromList(pigeonVar_list: List<Any?>) =
            Conditions(
                condition = pigeonVar_list[0] as String?,
                temp = pigeonVar_list[1] as String?,
                conditionText = pigeonVar_list[2] as String?,
                details = pigeonVar_list[3] as List<String>,
                place = pigeonVar_list[4] as String?,
                airBand = pigeonVar_list[5] as String?,
                airLabel = pigeonVar_list[6] as String?,
                airAqi = pigeonVar_list[7] as String?,
                credits = pigeonVar_list[8] as List<String>,
                warnings = pigeonVar_list[9] as List<String>,
            )
    }
}
