package my.jalvotix.shared.net

/**
 * Who routes — navigation modes.
 *  - OFF: the default.
 *  - OFFLINE
 *  - FIRST
 */
enum class OnPhoneMode {
    OFF,
    OFFLINE,
    FIRST;

    /**
     * Parsing trims and ignores case, so " First " gives FIRST.
     */
    companion object {
        /** Unknown or missing value -> OFF. */
        fun parse(text: String?): OnPhoneMode = when (text?.trim()?.lowercase()) {
            "offline" -> OFFLINE
            "first" -> FIRST
            else -> OFF
        }
    }
}
