/*
 * Carries one session status across a list-based boundary: fromList rebuilds it from positional
 * elements, and toList writes the same ten fields back in the same order. Indices 0 to 9 must stay
 * in step between the two methods and with whatever produces the list. Equality and hashing are
 * hand-written through EarnSessionApiPigeonUtils.deepEquals and deepHash, visiting the fields in
 * one shared order.
 */
package my.jalvotix.drive_earn.earn

/** Current state and counters of an earn session. */
data class EarnSessionStatus(
    val state: String,
    val sessionId: String? = null,
    val earning: Boolean,
    val startedMs: Long,
    val elapsedMs: Long,
    val gpsRunningMs: Long,
    val cameraRunningMs: Long,
    val interruptions: List<String>,
    val gpsPoints: Long,
    val snapshots: Long,
) {
    companion object {
        /**
         * The suppression covers the List<String> cast at index 7, which checks only that the
         * element is a List; a non-String entry fails later, when it is read.
         */
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): EarnSessionStatus {
            // A null at index 0 throws at this cast, while index 1 may hold null because sessionId
            // is nullable.
            val state = pigeonVar_list[0] as String
            val sessionId = pigeonVar_list[1] as String?
            val earning = pigeonVar_list[2] as Boolean
            // Each counter cast to Long fails with ClassCastException if its element arrives as a
            // boxed Int, and a list shorter than ten throws IndexOutOfBoundsException.
            val startedMs = pigeonVar_list[3] as Long
            val elapsedMs = pigeonVar_list[4] as Long
            val gpsRunningMs = pigeonVar_list[5] as Long
            val cameraRunningMs = pigeonVar_list[6] as Long
            val interruptions = pigeonVar_list[7] as List<String>
            val gpsPoints = pigeonVar_list[8] as Long
            val snapshots = pigeonVar_list[9] as Long
            return EarnSessionStatus(
                state,
                sessionId,
                earning,
                startedMs,
                elapsedMs,
                gpsRunningMs,
                cameraRunningMs,
                interruptions,
                gpsPoints,
                snapshots,
            )
        }
    }

    fun toList(): List<Any?> {
        return listOf(
            state,
            sessionId,
            earning,
            startedMs,
            elapsedMs,
            gpsRunningMs,
            cameraRunningMs,
            interruptions,
            gpsPoints,
            snapshots,
        )
    }

    override fun equals(other: Any?): Boolean {
        // Comparing javaClass rejects null and any other type before the cast below, so that cast
        // cannot fail.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val status = other as EarnSessionStatus
        return EarnSessionApiPigeonUtils.deepEquals(state, status.state) &&
            EarnSessionApiPigeonUtils.deepEquals(sessionId, status.sessionId) &&
            EarnSessionApiPigeonUtils.deepEquals(earning, status.earning) &&
            EarnSessionApiPigeonUtils.deepEquals(startedMs, status.startedMs) &&
            EarnSessionApiPigeonUtils.deepEquals(elapsedMs, status.elapsedMs) &&
            EarnSessionApiPigeonUtils.deepEquals(gpsRunningMs, status.gpsRunningMs) &&
            EarnSessionApiPigeonUtils.deepEquals(cameraRunningMs, status.cameraRunningMs) &&
            EarnSessionApiPigeonUtils.deepEquals(interruptions, status.interruptions) &&
            EarnSessionApiPigeonUtils.deepEquals(gpsPoints, status.gpsPoints) &&
            EarnSessionApiPigeonUtils.deepEquals(snapshots, status.snapshots)
    }

    override fun hashCode(): Int {
        // Seeding with the class hash and folding each field as 31 * hash + field, in the order
        // equals uses, keeps equal objects at equal hashes as long as deepHash agrees with
        // deepEquals; Int overflow simply wraps.
        var hash = javaClass.hashCode()
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(state)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(sessionId)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(earning)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(startedMs)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(elapsedMs)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(gpsRunningMs)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(cameraRunningMs)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(interruptions)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(gpsPoints)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(snapshots)
        return hash
    }
}
