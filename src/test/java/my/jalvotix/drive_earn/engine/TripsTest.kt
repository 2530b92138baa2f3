/*
 * Tests trip recording under Robolectric. A short drive is recorded, listed and deleted; nothing
 * is recorded when keeping trips is off; a backup is shared, picked back through the system file
 * picker, and imported with a passphrase. drive() configures the service, routes, grants location,
 * feeds GPS fixes and stops. Picker answers go through result(), which answers the activity the
 * picker started for a result, so each pick first waits until that activity has been started.
 * tripsLater gives a function that is called after the result is delivered to read the pick's
 * answer.
 */
package my.jalvotix.drive_earn.engine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.NavService

@RunWith(RobolectricTestRunner::class)
class TripsTest {
    /**
     * A fresh service for each test instance, so trips never carry over between tests.
     */
    private val service = NavService().start()
    private val dart = Dart()

    @After fun close() = dart.close(service)

    /**
     * trips() answers an untyped value, and the list element type is taken on trust.
     */
    @Suppress("UNCHECKED_CAST")
    private fun trips() = dart.trips("listTrips") as List<TripItem>

    /** The picker's answer, handed back through the activity. */
    private fun result(code: Int, data: Intent?) =
        shadowOf(dart.activity).run { receiveResult(nextStartedActivityForResult.intent, code, data) }

    /** Drives 3.100,101.600 → 3.104,101.600 on the GPS, then stops. */
    private fun drive() {
        dart.call("configureService", service.url, "")
        val route = dart.call("routeTo", 3.100, 101.600, 3.104, 101.600,
            RoutePrefs("car", "balanced", "car", false, false, false, false), 0, emptyList<Double>()) as String
        dart.grantLocation()
        dart.call("startDrive", route)
        // Nine fixes 0.0005° apart end at 3.104, the route's end, at 15 m accuracy: 8 × 0.0005° =
        // 0.004°, about 445 m.
        for (i in 0..8) dart.fix(3.100 + i * 0.0005, 101.600, 15f)
        dart.call("stop")
    }

    @Test fun drivesAreRecordedAndListed() {
        drive()
        // Recording lands in the background, so the list is polled until the trip shows up.
        dart.until { trips().isNotEmpty() }
        val trip = trips().single()
        // The range brackets the roughly 445 m driven.
        assertTrue(trip.distanceM in 350..550)
        assertEquals("", trip.destinationName)
        assertTrue(trip.path!!.isNotEmpty())
        dart.trips("deleteTrip", trip.id)
        assertTrue(trips().isEmpty())
    }

    @Test fun keepTripsOffRecordsNothing() {
        // Keeping trips is on by default.
        assertTrue(dart.trips("keepTrips") as Boolean)
        dart.trips("setKeepTrips", false)
        assertFalse(dart.trips("keepTrips") as Boolean)
        drive()
        // Gives any background recording time to run before the test checks that nothing was
        // stored.
        Thread.sleep(300)
        dart.until { true }
        assertTrue(trips().isEmpty())
    }

    @Test fun backupSharedPickedAndImported() {
        // With no trips there is nothing to share, and the call answers a problem key instead of
        // null.
        assertEquals("app.trips.none", dart.trips("shareBackup", "secret"))
        drive()
        dart.until { trips().isNotEmpty() }
        assertNull(dart.trips("shareBackup", "secret"))
        val chooser = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Exactly one backup file is written to the share folder for the chooser.
        val file = File(dart.activity.filesDir, "trips-share").listFiles()!!.single()
        val text = file.readText()
        assertTrue(dart.trips("backupIsSealed", text) as Boolean)
        // Picked through the system's file picker, handed back through the activity result.
        val picked = dart.tripsLater("pickBackup")
        dart.until { shadowOf(dart.activity).peekNextStartedActivityForResult() != null }
        result(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(text, picked())
        // The backed-up trip is still stored, so nothing is added and only the second count is 1.
        assertEquals(BackupResult(0, 1, null), dart.trips("importBackup", text, "secret"))
        dart.trips("deleteAllTrips")
        assertTrue(trips().isEmpty())
        // Once the trips are deleted, the same backup adds its one trip back.
        assertEquals(BackupResult(1, 0, null), dart.trips("importBackup", text, "secret"))
        assertEquals(1, trips().size)
        // A different passphrase adds nothing and reports a problem.
        val wrong = dart.trips("importBackup", text, "other") as BackupResult
        assertEquals(0L, wrong.added)
        assertTrue(wrong.problem != null)
        // A cancelled pick answers null.
        val cancelled = dart.tripsLater("pickBackup")
        dart.until { shadowOf(dart.activity).peekNextStartedActivityForResult() != null }
        result(Activity.RESULT_CANCELED, null)
        assertNull(cancelled())
        // A file over the 60 MiB limit answers "" without being read whole.
        val huge = object : java.io.InputStream() {
            var served = 0L
            // The stream claims 70 MiB of 'x'. The bulk read only counts len without filling the
            // buffer, so nothing is actually held in memory.
            override fun read() = if (served++ < 70L shl 20) 'x'.code else -1
            override fun read(b: ByteArray, off: Int, len: Int) = if (served >= 70L shl 20) -1 else len.also { served += it }
        }
        val uri = Uri.parse("content://documents/huge.json")
        shadowOf(dart.activity.contentResolver).registerInputStream(uri, huge)
        val big = dart.tripsLater("pickBackup")
        dart.until { shadowOf(dart.activity).peekNextStartedActivityForResult() != null }
        result(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("", big())
        // Less than 61 MiB was consumed, so the reader stopped soon after passing the limit.
        assertTrue(huge.served < 61L shl 20)
    }
}
