/*
 * Builds a JSON snapshot of the device: manufacturer and model, Android release and API level, an
 * emulator guess from DeviceGuess, the debuggable flag, a root guess and the app version. collect
 * calls appVersion and looksRooted once each. appVersion is also public and returns an empty
 * string when the package lookup fails.
 */
package my.jalvotix.drive_earn.earn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File
import my.jalvotix.shared.earn.DeviceGuess
import org.json.JSONException
import org.json.JSONObject

/** Collects device facts (model, OS, emulator and root guesses, app version) as JSON. */
internal object DeviceFacts {

  /**
   * Every key is always written, and "integrity" is always the literal "unknown".
   */
  @Throws(JSONException::class)
  fun collect(context: Context): JSONObject {
    // True only when the FLAG_DEBUGGABLE bit is set in this app's ApplicationInfo flags.
    val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    return JSONObject()
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .put("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        .put(
            "emulator",
            DeviceGuess.looksLikeEmulator(
                Build.FINGERPRINT.orEmpty(),
                Build.MODEL.orEmpty(),
                Build.MANUFACTURER.orEmpty(),
                Build.HARDWARE.orEmpty(),
                Build.PRODUCT.orEmpty(),
                Build.BRAND.orEmpty(),
                Build.DEVICE.orEmpty(),
            ),
        )
        .put("debuggable", debuggable)
        .put("rooted", looksRooted())
        .put("integrity", "unknown")
        .put("appVersion", appVersion(context))
  }

  fun appVersion(context: Context): String =
      try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 (P), so older devices fall back to the int
        // versionCode; the result looks like "1.2.0 (42)", with "?" when versionName is null.
        val code =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        "${info.versionName ?: "?"} ($code)"
      } catch (_: Exception) {
        ""
      }

  /**
   * True if the build tags contain test-keys or any listed su/Superuser path exists; false only
   * means none of these checks matched.
   */
  private fun looksRooted(): Boolean {
    if (Build.TAGS?.contains("test-keys") == true) return true
    val paths =
        listOf(
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk",
        )
    return paths.any { File(it).exists() }
  }
}
