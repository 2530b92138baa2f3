package my.jalvotix.shared.places

/** One call target inside a group: its [key], its translation [textKey] and its cleaned [number]. */
data class EmergencyCall(val key: String, val textKey: String, val number: String)
