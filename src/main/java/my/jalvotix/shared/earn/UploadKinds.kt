/*
 * Holds the string tags compared against UploadItem.kind, with two predicates that classify a kind
 * by plain string equality.
 */
package my.jalvotix.shared.earn

/** Known values of [UploadItem.kind]. */
object UploadKinds {
    const val Start = "start"
    const val Gps = "gps"
    const val End = "end"
    const val BugReport = "bug"
    const val BugAttachment = "bugfile"
    const val Snapshot = "snapshot"
    const val Clip = "clip"
    const val DriverClip = "driverclip"
    const val TripClip = "tripclip"
    const val DRIVER_SESSION = "driver-clips"

    /**
     * Matches only Clip, DriverClip and TripClip; any other string, unknown ones included, gives
     * false.
     */
    fun isClip(kind: String): Boolean = kind == Clip || kind == DriverClip || kind == TripClip

    /** True for every kind except [TripClip]. */
    fun ownsFile(kind: String): Boolean = kind != TripClip
}
