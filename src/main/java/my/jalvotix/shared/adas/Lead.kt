/*
 * Describes a tracked lead: distance, closing speed, optional collision and headway times.
 */
package my.jalvotix.shared.adas

data class Lead(
    val distance: Double,
    val closing: Double,    // closing speed
    val ttc: Double?,       // time-to-collision
    val headway: Double?,   // time-headway
    val kind: String,
)
