package my.jalvotix.shared.earn

/**
 * Семплер кліп-реєстратора - стан сесії: бере не більше [ClipConfig.maxPerSession] сегментів,
 * щонайбільше один на кожне вікно в `everyMinutes` хвилин від початку сесії, відкидаючи надто
 * короткі/великі/запізнілі. Чиста логіка без I/O.
 */
class ClipSampler(
  private val config: ClipConfig,
  private val sessionStartMs: Long,
  kept: Int = 0,
  lastWindow: Int = -1,
) {
  var kept: Int = kept
    private set
  var lastWindow: Int = lastWindow
    private set

  fun consider(segmentStartMs: Long, durationS: Int, bytes: Long): ClipDecision {
    if (!config.enabled) return ClipDecision.Skip(ClipSkipReasons.Disabled)
    if (kept >= config.maxPerSession) return ClipDecision.Skip(ClipSkipReasons.TooMany)
    if (segmentStartMs < sessionStartMs - START_SLACK_MS) return ClipDecision.Skip(ClipSkipReasons.BeforeSession)
    if (durationS < config.minSeconds) return ClipDecision.Skip(ClipSkipReasons.TooShort)
    // Zero or negative sizes are also reported as too_large.
    if (bytes <= 0 || bytes > config.maxClipBytes) return ClipDecision.Skip(ClipSkipReasons.TooLarge)
    // An everyMinutes value below 1 is treated as one minute.
    val winMs = 60_000L * config.everyMinutes.coerceAtLeast(1)
    // A segment up to 5 s early clamps to window 0. With everyMinutes 5, a segment 12 minutes in
    // gives window 2.
    val window = ((segmentStartMs - sessionStartMs).coerceAtLeast(0) / winMs).toInt()
    // Windows only move forward, so an older segment that arrives late is skipped.
    if (window <= lastWindow) return ClipDecision.Skip(ClipSkipReasons.SameWindow)
    lastWindow = window
    val seq = kept
    kept++
    return ClipDecision.Keep(seq, window)
  }

  companion object {
    /** Приймаємо й сегмент, що починається до 5 секунд раніше межі сесії. */
    const val START_SLACK_MS = 5_000L
  }
}
