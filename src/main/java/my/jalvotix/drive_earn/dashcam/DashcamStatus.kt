/*
 * Carries the dashcam's state across the Pigeon channel. toList flattens the twelve fields into a
 * positional list, and the companion's fromList rebuilds a status from such a list, so both must
 * keep one field order. equals and hashCode replace the data-class versions and go through
 * DashcamApiPigeonUtils for each field, covering the same twelve fields in the same order.
 */
package my.jalvotix.drive_earn.dashcam

/** Dashcam state exchanged with Flutter as a Pigeon message. */
data class DashcamStatus(
    val recording: Boolean,
    val watching: Boolean,
    val adas: Boolean,
    val adasProblem: String? = null,
    val startedMs: Long,
    val segmentStartedMs: Long,
    val problem: String? = null,
    val notice: String? = null,
    val lockedNow: Boolean,
    val previewRotation: Long,
    val previewWidth: Long,
    val previewHeight: Long,
) {
    /**
     * Index order here is the wire format. Position 0 is recording and position 11 is
     * previewHeight, matching the indexes fromList reads, so inserting a field mid-list shifts
     * every later index on both sides.
     */
    fun toList(): List<Any?> = listOf(
        recording,
        watching,
        adas,
        adasProblem,
        startedMs,
        segmentStartedMs,
        problem,
        notice,
        lockedNow,
        previewRotation,
        previewWidth,
        previewHeight,
    )

    override fun equals(other: Any?): Boolean {
        // Requires the exact same runtime class, so null or an object of any other type is never
        // equal.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        // This cast cannot fail because the class check above already matched.
        val status = other as DashcamStatus
        return DashcamApiPigeonUtils.deepEquals(recording, status.recording) &&
            DashcamApiPigeonUtils.deepEquals(watching, status.watching) &&
            DashcamApiPigeonUtils.deepEquals(adas, status.adas) &&
            DashcamApiPigeonUtils.deepEquals(adasProblem, status.adasProblem) &&
            DashcamApiPigeonUtils.deepEquals(startedMs, status.startedMs) &&
            DashcamApiPigeonUtils.deepEquals(segmentStartedMs, status.segmentStartedMs) &&
            DashcamApiPigeonUtils.deepEquals(problem, status.problem) &&
            DashcamApiPigeonUtils.deepEquals(notice, status.notice) &&
            DashcamApiPigeonUtils.deepEquals(lockedNow, status.lockedNow) &&
            DashcamApiPigeonUtils.deepEquals(previewRotation, status.previewRotation) &&
            DashcamApiPigeonUtils.deepEquals(previewWidth, status.previewWidth) &&
            DashcamApiPigeonUtils.deepEquals(previewHeight, status.previewHeight)
    }

    override fun hashCode(): Int {
        // Seeds the hash with the class's hash, then folds in each field as result = 31 * result +
        // fieldHash, in the same order as equals. Int overflow simply wraps.
        var result = javaClass.hashCode()
        result = 31 * result + DashcamApiPigeonUtils.deepHash(recording)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(watching)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(adas)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(adasProblem)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(startedMs)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(segmentStartedMs)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(problem)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(notice)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(lockedNow)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(previewRotation)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(previewWidth)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(previewHeight)
        return result
    }

    companion object {
        /**
         * Reads by fixed index with casts. A list shorter than twelve items throws, a value of the
         * wrong type or a null in a non-null slot makes the cast throw, and items past index 11
         * are ignored.
         */
        fun fromList(pigeonVar_list: List<Any?>) = DashcamStatus(
            pigeonVar_list[0] as Boolean,
            pigeonVar_list[1] as Boolean,
            pigeonVar_list[2] as Boolean,
            pigeonVar_list[3] as String?,
            pigeonVar_list[4] as Long,
            pigeonVar_list[5] as Long,
            pigeonVar_list[6] as String?,
            pigeonVar_list[7] as String?,
            pigeonVar_list[8] as Boolean,
            pigeonVar_list[9] as Long,
            pigeonVar_list[10] as Long,
            pigeonVar_list[11] as Long,
        )
    }
}
