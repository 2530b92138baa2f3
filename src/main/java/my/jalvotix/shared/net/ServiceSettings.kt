package my.jalvotix.shared.net

import my.jalvotix.shared.places.EmergencyConfig

/**
 * Every field has a default, so an empty instance is valid.
 */
data class ServiceSettings(
    val onPhoneMode: String = "off",
    val minTier: String = "mid",
    val pack: String? = null,
    val places: String? = null,
    val emergency: EmergencyConfig? = null,
)
