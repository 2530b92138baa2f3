package my.jalvotix.shared.earn

/** Tracks mobile-data bytes sent this MYT local day. Resets lazily on the day boundary. */
class MobileMeter(
    day: Long = 0,
    bytes: Long = 0,
) {
    var day: Long = day
        private set
    var bytes: Long = bytes
        private set

    fun add(
        nowMs: Long,
        sent: Long,
    ) {
        val mytDay = ClipPolicy.mytDay(nowMs)
        // The first add on a new MYT day drops the old total, so bytes only counts today's sends.
        if (mytDay != day) {
            day = mytDay
            bytes = 0
        }
        bytes += sent
    }

    /** Today's running total, zero if the stored [day] is stale. */
    fun today(nowMs: Long): Long = if (day == ClipPolicy.mytDay(nowMs)) bytes else 0L
}
