package my.jalvotix.drive_earn.dashcam

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Base64
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import my.jalvotix.shared.adas.Detection
import my.jalvotix.shared.camview.CamCalibration
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records every analysed frame (detections, road-cover box and luma plane) to a JSON-lines
 * file, so a drive can be replayed offline. The first line is a header with the camera
 * calibration and picture size; each following line is one frame, with its luma plane as base64.
 *
 * Only created on a debuggable build when an `adas-record` marker file exists under the
 * app's external files dir.
 */
class AdasRecorder private constructor(private val file: File) : AutoCloseable {
    /**
     * Opening the writer here means a failure surfaces as an exception that forDebug catches. An
     * existing file of the same name is truncated.
     */
    private val out = BufferedWriter(FileWriter(file), 64 * 1024)
    private var lines = 0
    private var header = false

    fun frame(
        t: Long,
        speed: Double?,
        soon: Boolean,
        f: AdasDetector.Frame,
        cal: CamCalibration,
    ) {
        // The header is written with the first frame because the picture size is only known from a
        // frame. A recorder closed before any frame leaves an empty file.
        if (!header) {
            header = true
            out.write(
                JSONObject()
                    .put("type", "header")
                    .put("version", 1)
                    .put(
                        "calibration",
                        JSONObject()
                            .put("pitchDeg", cal.pitchDeg)
                            .put("heightM", cal.heightM)
                            .put("yawDeg", cal.yawDeg)
                            .put("fovDeg", cal.fovDeg),
                    )
                    .put("picture", JSONArray().put(f.width).put(f.height))
                    .toString(),
            )
            out.newLine()
        }
        val dets = JSONArray()
        for (d in f.detections) {
            val o = JSONObject()
                .put("l", d.label).put("s", d.score)
                .put("x", d.x).put("y", d.y).put("w", d.w).put("h", d.h)
            // Colour scores are left out when null rather than written as JSON null, so readers
            // must treat these keys as optional.
            d.navy?.let { o.put("n", it) }
            d.hivis?.let { o.put("hv", it) }
            d.white?.let { o.put("wh", it) }
            dets.put(o)
        }
        out.write(
            JSONObject()
                .put("t", t).put("speed", speed ?: JSONObject.NULL).put("soon", soon)
                .put("cover", JSONArray().put(f.cover.x0).put(f.cover.y0).put(f.cover.x1).put(f.cover.y1))
                .put("dets", dets)
                .put("lw", f.luma.w).put("lh", f.luma.h)
                .put("luma", Base64.encodeToString(f.luma.data, Base64.NO_WRAP))
                .toString(),
        )
        out.newLine()
        // At most 49 frames sit unflushed after the 64 KiB buffer's own writes, which bounds what
        // a crash loses.
        if (++lines % 50 == 0) out.flush()
    }

    override fun close() {
        // Errors on close are swallowed so that closing never throws.
        runCatching {
            out.flush()
            out.close()
        }
    }

    companion object {
        /** Live recorder when on a debug build with the marker present; else null (no-op). */
        fun forDebug(context: Context): AdasRecorder? {
            val debuggable =
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            if (!debuggable) return null
            val base = context.getExternalFilesDir(null) ?: return null
            if (!File(base, "adas-record").exists()) return null
            val dir = File(base, "adas-rec").apply { mkdirs() }
            // Names have one-second resolution, so two recorders started in the same second share
            // and truncate one file.
            val name = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".jsonl"
            return try {
                AdasRecorder(File(dir, name))
            } catch (e: Exception) {
                null
            }
        }
    }
}
