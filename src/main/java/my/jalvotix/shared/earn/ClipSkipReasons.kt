package my.jalvotix.shared.earn

/** Коди причин відкидання кандидата. */
object ClipSkipReasons {
  /**
   * ClipSampler.consider returns these as the reason of a ClipDecision.Skip.
   */
  const val Disabled = "disabled"
  const val TooMany = "too_many"
  const val BeforeSession = "before_session"
  const val TooShort = "too_short"
  const val TooLarge = "too_large"
  const val SameWindow = "same_window"
}
