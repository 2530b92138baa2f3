/*
 * Describes one recorded file across the Pigeon channel. toList writes its nine fields into a
 * positional list, and the companion's fromList reads them back by index, so the two must keep one
 * order. equals and hashCode compare and hash each field through DashcamApiPigeonUtils instead of
 * using the data-class versions.
 */
package my.jalvotix.drive_earn.dashcam

/** One recorded file, exchanged with Flutter as a Pigeon message. */
data class Footage(
    val id: String,
    val path: String,
    /** Path to the thumbnail image, or null if there is none. */
    val thumb: String? = null,
    val startedMs: Long,
    val durationS: Long,
    val bytes: Long,
    val locked: Boolean,
    val reason: String? = null,
    val eventMs: Long? = null,
) {
    /**
     * Position 0 is id and position 8 is eventMs. These are the indexes fromList reads, so
     * reordering or inserting a field here needs the same change there.
     */
    fun toList(): List<Any?> =
        listOf(
            id,
            path,
            thumb,
            startedMs,
            durationS,
            bytes,
            locked,
            reason,
            eventMs,
        )

    override fun equals(other: Any?): Boolean {
        // Only another Footage can be equal. Null and other classes return false before any field
        // is read.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val footage = other as Footage
        return DashcamApiPigeonUtils.deepEquals(id, footage.id) &&
            DashcamApiPigeonUtils.deepEquals(path, footage.path) &&
            DashcamApiPigeonUtils.deepEquals(thumb, footage.thumb) &&
            DashcamApiPigeonUtils.deepEquals(startedMs, footage.startedMs) &&
            DashcamApiPigeonUtils.deepEquals(durationS, footage.durationS) &&
            DashcamApiPigeonUtils.deepEquals(bytes, footage.bytes) &&
            DashcamApiPigeonUtils.deepEquals(locked, footage.locked) &&
            DashcamApiPigeonUtils.deepEquals(reason, footage.reason) &&
            DashcamApiPigeonUtils.deepEquals(eventMs, footage.eventMs)
    }

    override fun hashCode(): Int {
        // Follows the same field order as equals. It starts from the class hash, then applies
        // result = 31 * result + fieldHash for each of the nine fields, wrapping on Int overflow.
        var result = javaClass.hashCode()
        result = 31 * result + DashcamApiPigeonUtils.deepHash(id)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(path)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(thumb)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(startedMs)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(durationS)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(bytes)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(locked)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(reason)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(eventMs)
        return result
    }

    companion object {
        /**
         * Only thumb, reason and eventMs may be null. Any other null, a value of the wrong type,
         * or a list with fewer than nine items makes the read throw.
         */
        fun fromList(pigeonVar_list: List<Any?>) =
            Footage(
                pigeonVar_list[0] as String,
                pigeonVar_list[1] as String,
                pigeonVar_list[2] as String?,
                pigeonVar_list[3] as Long,
                pigeonVar_list[4] as Long,
                pigeonVar_list[5] as Long,
                pigeonVar_list[6] as Boolean,
                pigeonVar_list[7] as String?,
                pigeonVar_list[8] as Long?,
            )
    }
}
