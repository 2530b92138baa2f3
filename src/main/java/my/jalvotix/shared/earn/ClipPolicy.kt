package my.jalvotix.shared.earn

/**
 * Чиста (без Android) політика кліп-реєстратора. Платформа ставить умови
 * і виконує результат (що завантажувати, звідки видаляти, який backoff); вирішуємо ЩО саме.
 */
object ClipPolicy {

  private const val DAY_MS = 86_400_000L

  /**
   * Чи слід завантажити запис негайно, а якщо ні - на що чекати (з'єднання, заряд, Wi-Fi
   * чи денна мобільна стеля).
   */
  fun wait(config: ClipConfig, device: DeviceState, mobileBytesToday: Long, nextBytes: Long): ClipWait {
    if (!device.connected) return ClipWait.NoConnection
    // A negative batteryPct counts as unknown and never blocks; charging skips the battery
    // minimum.
    if (config.minBatteryPct > 0 && !device.charging && device.batteryPct >= 0 &&
      device.batteryPct < config.minBatteryPct
    ) {
      return ClipWait.Battery
    }
    // An unmetered network ignores both wifiOnly and the daily mobile cap.
    if (device.unmetered) return ClipWait.None
    if (config.wifiOnly || config.mobileDailyMb <= 0) return ClipWait.Wifi
    val capBytes = config.mobileDailyMb * 1_000_000L
    // The cap is in decimal megabytes: 50 MB allows 50,000,000 bytes, and the next upload must fit
    // whole.
    return if (mobileBytesToday + nextBytes <= capBytes) ClipWait.None else ClipWait.DailyLimit
  }

  /** Відкладена затримка повтору (мс) за причиною. */
  fun retryAfterMs(wait: ClipWait): Long = when (wait) {
    ClipWait.None -> 0L
    ClipWait.NoConnection -> 30_000L
    ClipWait.Wifi -> 60_000L
    ClipWait.Battery -> 5 * 60_000L
    ClipWait.DailyLimit -> 30 * 60_000L
  }

  /** Індекс MYT-дня (offset +08:00) - лічильник денної стелі. */
  fun mytDay(nowMs: Long): Long = (nowMs + 8 * 3_600_000L).floorDiv(DAY_MS)

  /** Чи запис прострочений за [holdDays] (≤0 = не прострочується) - кандидат на авто-видалення. */
  fun expired(createdMs: Long, nowMs: Long, holdDays: Int): Boolean {
    if (holdDays <= 0) return false
    // The comparison is strict, so a record aged exactly holdDays days is kept.
    return nowMs - createdMs > holdDays * DAY_MS
  }

  /**
   * Чи приймати НОВИЙ кліп - лише при достатньому запасі пам'яті. ≤0 = без обмеження.
   */
  fun mayKeep(config: ClipConfig, device: DeviceState): Boolean =
    config.minFreeStorageMb <= 0 || device.freeStorageMb >= config.minFreeStorageMb
}
