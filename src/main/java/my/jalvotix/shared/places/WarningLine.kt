package my.jalvotix.shared.places

/** One warning line prepared for display. */
data class WarningLine(val id: String, val title: String, val until: String, val text: String, val to: String = "")
