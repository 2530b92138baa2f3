package my.jalvotix.shared.earn

/** Внутрісегментне рішення: зберегти цей сегмент чи пропустити (причина - код ClipSkip*). */
sealed interface ClipDecision {
  /**
   * seq is the zero-based keep count; window is the sampler window.
   */
  data class Keep(val seq: Int, val window: Int) : ClipDecision
  data class Skip(val reason: String) : ClipDecision
}
