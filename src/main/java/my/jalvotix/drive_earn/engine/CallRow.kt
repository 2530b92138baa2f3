/*
 * Holds one row of the call list and converts it to and from a four-element list. equals and
 * hashCode go through EngineApiPigeonUtils for each field.
 */
package my.jalvotix.drive_earn.engine

/** One row of the call list, with an optional [country]. */
data class CallRow(
    val key: String,
    val textKey: String,
    val number: String,
    val country: String? = null,
) {
    /**
     * country keeps its slot as null when absent, so the list always has four entries and fromList
     * can read index 3 either way.
     */
    fun toList(): List<Any?> = listOf(key, textKey, number, country)

    /**
     * Rejects null or a different class before the identity check. Otherwise all four fields must
     * match, so two rows that differ only in country are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as CallRow
        return EngineApiPigeonUtils.deepEquals(key, that.key) &&
            EngineApiPigeonUtils.deepEquals(textKey, that.textKey) &&
            EngineApiPigeonUtils.deepEquals(number, that.number) &&
            EngineApiPigeonUtils.deepEquals(country, that.country)
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(key)
        result = 31 * result + EngineApiPigeonUtils.deepHash(textKey)
        result = 31 * result + EngineApiPigeonUtils.deepHash(number)
        result = 31 * result + EngineApiPigeonUtils.deepHash(country)
        return result
    }

    companion object {
        /**
         * Only index 3 may be null; a null in any of the first three slots fails the non-null
         * String cast.
         */
        fun fromList(pigeonVar_list: List<Any?>) =
            CallRow(
                pigeonVar_list[0] as String, pigeonVar_list[1] as String, pigeonVar_list[2] as String,
                pigeonVar_list[3] as String?,
            )
    }
}
