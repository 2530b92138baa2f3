package my.jalvotix.shared.earn

/**
 * Знімок стану пристрою для [ClipPolicy]. Чиста модель без Android.
 */
data class DeviceState(
  val connected: Boolean,
  val unmetered: Boolean,
  val batteryPct: Int,
  val charging: Boolean,
  val freeStorageMb: Long,
)
