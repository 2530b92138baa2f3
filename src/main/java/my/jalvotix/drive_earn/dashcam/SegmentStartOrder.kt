package my.jalvotix.drive_earn.dashcam

import my.jalvotix.shared.dashcam.Segment

/** Order segments by the moment they began, oldest first. */
class SegmentStartOrder : Comparator<Segment> {
    /**
     * Equal start times compare as equal, so sort stability decides their order.
     */
    override fun compare(o1: Segment, o2: Segment): Int =
        o1.startedMs.compareTo(o2.startedMs)
}
