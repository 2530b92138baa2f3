/*
 * Carries the counts from a backup restore and an optional failure message. toList and fromList
 * round-trip them through a three-element list in the same order.
 */
package my.jalvotix.drive_earn.engine

/**
 * The outcome of restoring a backup.
 *
 * - [added] / [skipped]: how many entries were added and how many were skipped.
 * - [problem]: a failure message, or null.
 */
data class BackupResult(
    val added: Long,
    val skipped: Long,
    val problem: String? = null,
) {
    /**
     * problem keeps its slot even when null, so the list always has three entries.
     */
    fun toList(): List<Any?> = listOf(added, skipped, problem)

    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as BackupResult
        return EngineApiPigeonUtils.deepEquals(added, that.added) &&
            EngineApiPigeonUtils.deepEquals(skipped, that.skipped) &&
            EngineApiPigeonUtils.deepEquals(problem, that.problem)
    }

    /**
     * Starts from the class hash and mixes in the same fields that equals compares, in the same
     * order, each step multiplying by 31.
     */
    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(added)
        result = 31 * result + EngineApiPigeonUtils.deepHash(skipped)
        result = 31 * result + EngineApiPigeonUtils.deepHash(problem)
        return result
    }

    companion object {
        /**
         * A null at index 2 gives a result with no problem. Indexes 0 and 1 must hold Long values,
         * or the cast fails.
         */
        fun fromList(pigeonVar_list: List<Any?>) = BackupResult(
            added = pigeonVar_list[0] as Long, skipped = pigeonVar_list[1] as Long,
            problem = pigeonVar_list[2] as String?,
        )
    }
}
