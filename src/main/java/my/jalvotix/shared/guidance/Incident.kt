package my.jalvotix.shared.guidance

/**
 * mine and voted default to false when not supplied.
 */
data class Incident(
    val id: String,
    val kind: String,
    val lat: Double,
    val lon: Double,
    val state: String,

    /** Reported by this user. */
    val mine: Boolean = false,

    /** Voted on by this user. */
    val voted: Boolean = false,
)
