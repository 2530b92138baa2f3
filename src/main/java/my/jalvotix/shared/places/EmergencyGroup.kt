package my.jalvotix.shared.places

/** One panel group: [name] is the country name, or null for the global numbers; [calls] are its call targets. */
data class EmergencyGroup(val name: String?, val calls: List<EmergencyCall>)
