/*
 * Guesses whether build properties come from an emulator: each field is lowercased, then a true
 * result needs just one matching prefix or substring marker from the fixed list.
 */
package my.jalvotix.shared.earn

/** Евристика: чи схожі параметри збірки на емулятор. */
object DeviceGuess {
  fun looksLikeEmulator(
    fingerprint: String,
    model: String,
    manufacturer: String,
    hardware: String,
    product: String,
    brand: String,
    device: String,
  ): Boolean {
    val fp = fingerprint.lowercase()
    val mdl = model.lowercase()
    val mfr = manufacturer.lowercase()
    val hw = hardware.lowercase()
    val prod = product.lowercase()
    // Brand and device match only as a pair: both must start with generic, so either alone adds no
    // match.
    return fp.startsWith("generic") || fp.startsWith("unknown") ||
      fp.contains("emulator") || fp.contains("sdk_gphone") ||
      mdl.contains("emulator") || mdl.contains("android sdk built for") ||
      mdl.contains("sdk_gphone") || mfr.contains("genymotion") ||
      hw.contains("goldfish") || hw.contains("ranchu") ||
      hw.contains("vbox86") || prod.contains("sdk") ||
      prod.contains("emulator") || prod.contains("simulator") ||
      (brand.lowercase().startsWith("generic") && device.lowercase().startsWith("generic"))
  }
}
