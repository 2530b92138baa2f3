/*
 * Checks recorded trips and their backups. `Trips` summarises a list of recorded points into
 * distance, duration, end latitudes and an encoded path, and moves trips and points to and from
 * JSON. `TripBackup` exports trips with their points and plans, and seals the export with a
 * passphrase through `JvmBackupCipher`. Opening a backup reports a wrong or missing passphrase and
 * bad formats as `BackupException` messages, and planning an import leaves out trips whose ids are
 * already known.
 */
package my.jalvotix.shared.trips

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TripBackupTest {
    private val cipher = JvmBackupCipher()
    /**
     * Eleven points 0.001° of latitude apart (about 111 m), with timestamps 10 000 apart.
     */
    private val pts = (0..10).map { TripPoint(3.0 + it * 0.001, 101.7, 1_000_000L + it * 10_000L, 12.5) }
    private val plan = buildJsonObject { put("dest", buildJsonObject { put("name", "KLCC") }) }

    /**
     * A finished trip built from the summary of `pts` and the shared plan object.
     */
    private fun trip(id: String) = Trips.finished(id, null, plan, Trips.summarize(pts, 1_000_000L)!!)

    @Test
    fun aRecordingIsSummarisedAndStoredAsJson() {
        val s = Trips.summarize(pts, 1_000_000L)!!
        // 10 steps × about 111.2 m = 1112 m.
        assertEquals(1112L, s.distanceM)
        // 10 × 10 000 = 100 000 timestamp units, reported as 100 s.
        assertEquals(100L, s.durationS)
        assertEquals(3.0 to 3.01, s.sl to s.el)
        assertEquals(pts.map { it.lat to it.lon }, Trips.decodePath(s.path!!))
        // A single point cannot be summarised, and an empty path encodes to null.
        assertNull(Trips.summarize(pts.take(1), 0L))
        assertNull(Trips.encodePath(emptyList()))
        // Text that cannot be decoded gives an empty path, not an error.
        assertEquals(emptyList<Pair<Double, Double>>(), Trips.decodePath("?"))

        val t = trip("t1")
        assertEquals(t, Trips.fromJson(Trips.toJson(t)))
        // A title and a null plan both survive the round trip.
        assertEquals(t.copy(title = "Home", plan = null), Trips.fromJson(Trips.toJson(t.copy(title = "Home", plan = null))))
        assertNull(Trips.fromJson(JsonPrimitive(3)))
        // An object with only `distanceM` is not a trip.
        assertNull(Trips.fromJson(buildJsonObject { put("distanceM", 5) }))
        assertEquals(pts[3], Trips.pointFromJson(Trips.pointToJson(pts[3])))
        // A point built from the two coordinates alone round-trips with its defaults.
        assertEquals(TripPoint(1.0, 2.0), Trips.pointFromJson(Trips.pointToJson(TripPoint(1.0, 2.0))))
        assertNull(Trips.pointFromJson(buildJsonObject { put("lat", 1.0) }))
    }

    @Test
    fun backupsSealOpenAndImportOnlyNewTrips() {
        // Two trips, but points and plan only for "a".
        val open = TripBackup.export(listOf(trip("a"), trip("b")), mapOf("a" to pts), mapOf("a" to plan), "2026-01-01T00:00:00Z")
        assertFalse(TripBackup.isSealed(open))
        val sealed = TripBackup.seal(open, "secret", cipher)
        assertTrue(TripBackup.isSealed(sealed))
        // The plan's destination text no longer appears in the sealed file.
        assertFalse(sealed.contains("KLCC"))
        // Sealing twice gives different files.
        assertTrue(sealed != TripBackup.seal(open, "secret", cipher))
        // An empty passphrase leaves the export unsealed.
        assertEquals(open, TripBackup.seal(open, "", cipher))

        assertEquals(open, TripBackup.open(sealed, "secret", cipher))
        // An unsealed file opens without a passphrase.
        assertEquals(open, TripBackup.open(open, null, cipher))
        // Passphrases are case-sensitive. Each failure is named by the exception message.
        assertEquals("wrong", problem { TripBackup.open(sealed, "Secret", cipher) })
        assertEquals("passphrase", problem { TripBackup.open(sealed, null, cipher) })
        assertEquals("format", problem { TripBackup.open("""{"format":"other"}""", "x", cipher) })
        assertEquals("format", problem { TripBackup.open("not json", "x", cipher) })

        // Trip "b" is already known, so only "a" is planned, along with its points and plan.
        val plan = TripBackup.plan(TripBackup.open(sealed, "secret", cipher), setOf("b"))
        assertEquals(listOf("a"), plan.trips.map { it.id })
        assertEquals(pts, plan.points["a"])
        assertEquals(this.plan, plan.meta["a"])
        // The known trip is counted as skipped.
        assertEquals(1, plan.skipped)
        assertEquals(trip("a"), plan.trips[0])
        // A file whose `format` names something else is refused.
        assertEquals("format", problem { TripBackup.plan("""{"format":"jomopis-local"}""", emptySet()) })
    }

    /**
     * Returns the `BackupException` message, or null when the block succeeds. Any other exception
     * propagates.
     */
    private fun problem(block: () -> Unit): String? = try { block(); null } catch (e: BackupException) { e.message }
}
