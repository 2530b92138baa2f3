/*
 * Holds the outcome of a start attempt and converts it to and from a three-element list ordered
 * result, sessionId, blockers, with field-by-field equality and hashing through
 * EarnSessionApiPigeonUtils.
 */
package my.jalvotix.drive_earn.earn

/** Result of an attempt to start a session. */
data class EarnStartResult(val result: String, val sessionId: String? = null, val blockers: List<String>) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): EarnStartResult {
            val result = pigeonVar_list[0] as String
            // Only index 1 may be null; a null result, or a blockers element that is not a List,
            // throws during its cast.
            val sessionId = pigeonVar_list[1] as String?
            val blockers = pigeonVar_list[2] as List<String>
            return EarnStartResult(result, sessionId, blockers)
        }
    }

    fun toList(): List<Any?> {
        return listOf(
            result,
            sessionId,
            blockers,
        )
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val startResult = other as EarnStartResult
        return EarnSessionApiPigeonUtils.deepEquals(result, startResult.result) &&
            EarnSessionApiPigeonUtils.deepEquals(sessionId, startResult.sessionId) &&
            EarnSessionApiPigeonUtils.deepEquals(blockers, startResult.blockers)
    }

    override fun hashCode(): Int {
        // Fields are folded in the same order equals compares them, so equal results hash alike.
        var hash = javaClass.hashCode()
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(result)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(sessionId)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(blockers)
        return hash
    }
}
