package my.jalvotix.shared.earn

/** За чим чекає вивантаження. [key] - рядковий ключ стану. */
enum class ClipWait(val key: String) {
  /**
   * Keys are kept apart from the constant names, so renaming a constant leaves its key unchanged.
   */
  None("none"),
  NoConnection("offline"),
  Wifi("wifi"),
  DailyLimit("daily"),
  Battery("battery"),
}
