package my.jalvotix.drive_earn.dashcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.TimeUnit
import my.jalvotix.shared.adas.Detection
import my.jalvotix.shared.plates.PlateVehicle
import my.jalvotix.shared.plates.Reading

/**
 * Reads licence plates with ML Kit text recognition.
 *
 * Each vehicle detection is cropped to the lower part of its box, where a plate is expected, and
 * that crop is read. Two numbers decide whether a vehicle is worth reading:
 *   * its estimated plate must span at least [MIN_PLATE_PX] pixels, and
 *   * the plate is taken to be [PLATE_SHARE] of a vehicle box's width ([PLATE_SHARE_BIKE] for a
 *     motorcycle).
 *
 * Work is paced to one read every [MIN_GAP_MS]. The crop is recycled right after it is read.
 */
class PlateReader : AutoCloseable {
  private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
  private var lastAt = 0L
  @Volatile private var closed = false

  /**
   * Cheap pre-check: could [detections] plausibly contain something readable? [annotate] repeats
   * this check.
   */
  fun wants(detections: List<Detection>, pictureWidth: Int, now: Long): Boolean {
    // This check leaves lastAt unchanged. Only annotate starts the pacing gap.
    if (closed || now - lastAt < MIN_GAP_MS || detections.isEmpty()) return false
    for (det in detections) {
      if (det.label !in VEHICLES) continue
      // det.w is a fraction of the picture width. For example, at 1280 px a car with w 0.25 gives
      // 0.25 × 1280 × 0.29 = 92.8 px and passes. Below about w 0.216 a car fails.
      if (det.w * pictureWidth * share(det.label) >= MIN_PLATE_PX) return true
    }
    return false
  }

  /**
   * Reads plates from up to [MAX_PER_FRAME] vehicle crops of [picture]. Returns one [PlateVehicle]
   * per vehicle that produced at least one reading.
   */
  fun annotate(detections: List<Detection>, picture: Bitmap, now: Long): List<PlateVehicle> {
    if (closed || now - lastAt < MIN_GAP_MS) return emptyList()
    // Min apparent-size gate, widest (nearest) first, at most MAX_PER_FRAME.
    val picks = detections
      .filter { it.label in VEHICLES && it.w * picture.width * share(it.label) >= MIN_PLATE_PX }
      .sortedByDescending { it.w }
      .take(MAX_PER_FRAME)
    if (picks.isEmpty()) return emptyList()
    // lastAt is set only when there is something to read, and before reading, so failed or empty
    // reads still count towards the gap.
    lastAt = now

    val out = ArrayList<PlateVehicle>()
    for (det in picks) {
      var crop: Bitmap? = null
      try {
        val iw = picture.width
        val ih = picture.height
        // The crop widens the box by 3% of its width on each side and keeps the band from 30% down
        // to the bottom, clamped to the picture. For example, x 0.4, w 0.3 and a width of 1000
        // give left 391 and right 709.
        val left = Math.max(0, Math.floor((det.x - det.w * 0.03) * iw).toInt())
        val top = Math.max(0, Math.floor((det.y + det.h * 0.3) * ih).toInt())
        val right = Math.min(iw, Math.ceil((det.x + det.w * 1.03) * iw).toInt())
        val bottom = Math.min(ih, Math.ceil((det.y + det.h) * ih).toInt())
        // Crops under 48×24 px are skipped. finally still runs, with no crop to recycle.
        if (right - left < 48 || bottom - top < 24) continue

        crop = Bitmap.createBitmap(picture, left, top, right - left, bottom - top)
        val found = readLines(crop)
        if (found.isNotEmpty()) {
          out.add(PlateVehicle(det.label, det.x, det.y, det.w, det.h, found))
        }
      } catch (e: Exception) {
        // A failed crop or read only skips this vehicle.
      } catch (e: Error) {
        // Errors are skipped the same way.
      } finally {
        crop?.recycle()
      }
    }
    return out
  }

  /** Reads plate-like lines from an image file. */
  fun readStill(file: File): List<Reading> {
    // Power-of-two subsampling until the longest edge is at most 4096 px.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    var sample = 1
    // For example, a 6000×4000 file gives sample 2 (3000 px). If bounds decoding fails, the sizes
    // are negative, the loop never runs, and the null decode below returns an empty list.
    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 4096) sample *= 2

    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val bitmap = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return emptyList()
    return try {
      readLines(bitmap)
    } finally {
      bitmap.recycle()
    }
  }

  /** OCR shared by [annotate] and [readStill]; waits at most 2.5 s for the recognizer. */
  private fun readLines(picture: Bitmap): List<Reading> {
    // This call blocks the calling thread. A timeout throws: annotate skips that vehicle, but
    // readStill passes the exception on.
    val text = Tasks.await(recognizer.process(InputImage.fromBitmap(picture, 0)), 2500L, TimeUnit.MILLISECONDS)
    val out = ArrayList<Reading>()
    for (block in text.textBlocks) {
      for (line in block.lines) {
        if (!candidate(line.text)) continue
        // For example, a confidence of 0.876 becomes 0.87.
        out.add(
          Reading(
            line.text.trim(),
            // Confidence truncated to two decimals.
            (line.confidence * 100f).toInt() / 100.0,
          ),
        )
      }
    }
    return out
  }

  /**
   * Plausible plate text: 2 to 12 characters, only letters, digits, space or hyphen, and at least
   * one digit.
   */
  private fun candidate(raw: String?): Boolean {
    val t = raw?.trim() ?: return false
    if (t.length !in 2..12) return false
    // Only ASCII letters pass, so an accented or non-Latin character rejects the whole line.
    if (t.any { !(it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == ' ' || it == '-') }) return false
    return t.any { it in '0'..'9' }
  }

  override fun close() {
    // closed is set first so wants and annotate return early once closing has begun.
    closed = true
    try {
      recognizer.close()
    } catch (e: RuntimeException) {
    }
  }

  companion object {
    /** Detection labels treated as vehicles. */
    private val VEHICLES = setOf("car", "truck", "bus", "motorcycle")

    /** Smallest estimated plate width, in pixels, worth reading. */
    private const val MIN_PLATE_PX = 80

    /** Plate share of the vehicle width, by class. */
    private const val PLATE_SHARE = 0.29
    private const val PLATE_SHARE_BIKE = 0.31
    /**
     * This caps OCR calls per frame. With the 2.5 s wait each, one annotate call can block for
     * about 5 s.
     */
    private const val MAX_PER_FRAME = 2

    /** Minimum time between reads. */
    private const val MIN_GAP_MS = 450L

    private fun share(label: String): Double = if (label == "motorcycle") PLATE_SHARE_BIKE else PLATE_SHARE
  }
}
