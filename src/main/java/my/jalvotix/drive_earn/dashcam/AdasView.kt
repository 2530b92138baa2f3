/*
 * Carries the ADAS detection state across the message channel: flat box coordinates with parallel
 * kind and distance lists, optional left and right lane lines, and the frame's `width` and
 * `height`. `fromList` and `toList` convert to and from a positional list, and
 * `DashcamApiPigeonCodec` wraps that list behind tag 135. Equality and hashing compare field
 * contents rather than list identity.
 */
package my.jalvotix.drive_earn.dashcam

/** ADAS detection state: boxes with their kinds and distances, and lane lines, in a `width`×`height` frame. */
data class AdasView(
    val boxes: List<Double>,
    val kinds: List<String>,
    val distances: List<Double>,
    val laneLeft: List<Double>? = null,
    val laneRight: List<Double>? = null,
    val width: Long,
    val height: Long
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): AdasView {
            // Indexes 0 to 6 must match the order that `toList` writes. A short list throws on
            // indexing, and a value of the wrong type throws at its cast.
            val boxes = pigeonVar_list[0] as List<Double>
            val kinds = pigeonVar_list[1] as List<String>
            val distances = pigeonVar_list[2] as List<Double>
            // The lane fields are cast as nullable, so a null entry means no lane line was sent.
            val laneLeft = pigeonVar_list[3] as List<Double>?
            val laneRight = pigeonVar_list[4] as List<Double>?
            val width = pigeonVar_list[5] as Long
            val height = pigeonVar_list[6] as Long
            return AdasView(boxes, kinds, distances, laneLeft, laneRight, width, height)
        }
    }
    /**
     * The field order here is the wire format that `fromList` reads back, so add any new field to
     * both at the same index.
     */
    fun toList(): List<Any?> {
        return listOf(
            boxes,
            kinds,
            distances,
            laneLeft,
            laneRight,
            width,
            height,
        )
    }

    override fun equals(other: Any?): Boolean {
        // Only an exact `AdasView` passes this check, so null and other types are rejected before
        // any field is compared.
        if (other == null || other.javaClass != AdasView::class.java) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as AdasView
        // `deepEquals` compares lists by content. Doubles also match when they are 0.0 and -0.0,
        // or when both are NaN.
        return DashcamApiPigeonUtils.deepEquals(boxes, that.boxes) &&
            DashcamApiPigeonUtils.deepEquals(kinds, that.kinds) &&
            DashcamApiPigeonUtils.deepEquals(distances, that.distances) &&
            DashcamApiPigeonUtils.deepEquals(laneLeft, that.laneLeft) &&
            DashcamApiPigeonUtils.deepEquals(laneRight, that.laneRight) &&
            DashcamApiPigeonUtils.deepEquals(width, that.width) &&
            DashcamApiPigeonUtils.deepEquals(height, that.height)
    }

    override fun hashCode(): Int {
        // The hash starts from the class hash and folds in each field, in the same order as
        // `equals`. `deepHash` makes values that are deep-equal give the same hash.
        var result = AdasView::class.java.hashCode()
        result = 31 * result + DashcamApiPigeonUtils.deepHash(boxes)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(kinds)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(distances)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(laneLeft)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(laneRight)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(width)
        result = 31 * result + DashcamApiPigeonUtils.deepHash(height)
        return result
    }
}
