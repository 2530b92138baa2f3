/*
 * Data class holding an alert's required type, level and t; every other field is nullable and
 * defaults to null when left out.
 */
package my.jalvotix.shared.adas

data class AdasAlert(
    val type: String,
    val level: String,
    val t: Long,
    val ttc: Double? = null,
    val kind: String? = null,
    val headway: Double? = null,
    val distance: Double? = null,
    val bike: String? = null,
    val label: String? = null,
    val side: String? = null,
    val tlc: Double? = null,
    val limitKmh: Int? = null,
)
