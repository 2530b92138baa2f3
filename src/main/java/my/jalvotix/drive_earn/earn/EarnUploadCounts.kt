/*
 * Bundles upload-queue state into seven positional fields that fromList and toList map to indices
 * 0 to 6 in declaration order, so both sides must change together when a field is added. Equality
 * and hashing run field by field through EarnSessionApiPigeonUtils helpers in that same order.
 */
package my.jalvotix.drive_earn.earn

/** Upload-queue counts and flags plus the clip-wait reason. */
data class EarnUploadCounts(
    val waiting: Long,
    val failed: Long,
    val waitingSessions: Long,
    val paused: Boolean,
    val wifiOnly: Boolean,
    val clipWait: String,
    val clipsWaiting: Long,
) {
    companion object {
        /**
         * No field is nullable and no generic cast is made, so no suppression is needed; a null or
         * differently typed element throws at its cast, and a list shorter than seven throws
         * IndexOutOfBoundsException.
         */
        fun fromList(pigeonVar_list: List<Any?>): EarnUploadCounts {
            val waiting = pigeonVar_list[0] as Long
            val failed = pigeonVar_list[1] as Long
            val waitingSessions = pigeonVar_list[2] as Long
            val paused = pigeonVar_list[3] as Boolean
            val wifiOnly = pigeonVar_list[4] as Boolean
            val clipWait = pigeonVar_list[5] as String
            val clipsWaiting = pigeonVar_list[6] as Long
            return EarnUploadCounts(waiting, failed, waitingSessions, paused, wifiOnly, clipWait, clipsWaiting)
        }
    }

    fun toList(): List<Any?> {
        return listOf(
            waiting,
            failed,
            waitingSessions,
            paused,
            wifiOnly,
            clipWait,
            clipsWaiting,
        )
    }

    override fun equals(other: Any?): Boolean {
        // The class check runs before the identity check, so the cast below only ever sees an
        // EarnUploadCounts.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val counts = other as EarnUploadCounts
        return EarnSessionApiPigeonUtils.deepEquals(waiting, counts.waiting) &&
            EarnSessionApiPigeonUtils.deepEquals(failed, counts.failed) &&
            EarnSessionApiPigeonUtils.deepEquals(waitingSessions, counts.waitingSessions) &&
            EarnSessionApiPigeonUtils.deepEquals(paused, counts.paused) &&
            EarnSessionApiPigeonUtils.deepEquals(wifiOnly, counts.wifiOnly) &&
            EarnSessionApiPigeonUtils.deepEquals(clipWait, counts.clipWait) &&
            EarnSessionApiPigeonUtils.deepEquals(clipsWaiting, counts.clipsWaiting)
    }

    override fun hashCode(): Int {
        // Seeding with the class hash and then applying 31 * hash + field for each of the seven
        // fields mirrors the order equals uses.
        var hash = javaClass.hashCode()
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(waiting)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(failed)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(waitingSessions)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(paused)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(wifiOnly)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(clipWait)
        hash = 31 * hash + EarnSessionApiPigeonUtils.deepHash(clipsWaiting)
        return hash
    }
}
