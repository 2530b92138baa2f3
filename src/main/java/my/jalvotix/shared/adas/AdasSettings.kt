/*
 * Holds one immutable set of settings where every property has a default, so AdasSettings() is
 * complete with enabled false, and the data-class copy() changes single fields.
 */
package my.jalvotix.shared.adas

import kotlinx.serialization.Serializable

/**
 * Since every property has a default, kotlinx.serialization treats each one as optional, so
 * decoding input that lacks a key uses the value given here instead of failing.
 */
@Serializable
data class AdasSettings(
    val enabled: Boolean = false,
    val headway: Boolean = true,
    val collision: Boolean = true,
    val people: Boolean = true,
    val officer: Boolean = true,
    val lane: Boolean = true,
    val sign: Boolean = true,
    val sensitivity: String = "normal",
    /** Camera field of view. */
    val fov: Int = 66,
    val sound: Boolean = true,
    val speech: Boolean = true,
    val heatLimit: Int = 0,
    /** Device confidence band; empty by default. */
    val confidence: String = "",
    /** Server-selected confidence band. */
    val serverConfidence: String = "balanced",
    val confidenceLocked: Boolean = false,
    val whileDriving: Boolean = true,
    val platesEvidence: Boolean = false,
    val hardware: String = "auto",
    val overlay: Boolean = true,
)
