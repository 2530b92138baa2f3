package my.jalvotix.shared.guidance

/** Arrow icons used for turns, each with its string id. */
enum class TurnIcon(val id: String) {
    /**
     * The id, not the constant name, is the string form, so constants can be renamed without
     * changing it.
     */
    STRAIGHT("straight"),
    RIGHT("right"),
    LEFT("left"),
    SLIGHT_RIGHT("slight-right"),
    SLIGHT_LEFT("slight-left"),
    SHARP_RIGHT("sharp-right"),
    SHARP_LEFT("sharp-left"),
    UTURN("uturn"),
    ROUNDABOUT("roundabout"),
    TRANSIT("transit"),
    DESTINATION("destination"),
}
