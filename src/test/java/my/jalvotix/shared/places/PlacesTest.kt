/*
 * Checks place packs and the place-related parts of the drive engine. Manifest and pack parsing
 * skip bad entries and rows instead of failing. `PlacePack` searches names, lists nearby places
 * and merges hits. The engine shows rest stops and places ahead on a route, ranks and inserts
 * stops, drops stops once passed, picks emergency numbers by position and turns a conditions reply
 * into display lines. A few hand-built places with known offsets from (3.0, 101.7) make the
 * distances and orders predictable.
 */
package my.jalvotix.shared.places

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.TestRoutes
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.guidance.Fix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlacesTest {
    /**
     * The shared test route's points, used for the position fix and as the line in `stillAhead`.
     */
    private val pts = TestRoutes.NORTH_THEN_EAST
    private val sha = "a".repeat(64)

    @Test
    fun manifestsAndPacksAreReadTolerantly() {
        // Only the first two of five entries survive. The third has `..` in its file, the fourth
        // has a three-number bbox and the fifth has a short digest.
        val entries = PlacePacks.parseManifest("""{"version":1,"packs":[
            {"id":"kl","bbox":[2.5,101,3.5,102],"file":"places-kl.json","bytes":"12","sha256":"$sha"},
            {"bbox":[5,100,6,101],"file":"places.json","sha256":"$sha"},
            {"bbox":[5,100,6,101],"file":"../evil.json","sha256":"$sha"},
            {"bbox":[5,100,6],"file":"places-x.json","sha256":"$sha"},
            {"bbox":[5,100,6,101],"file":"places-y.json","sha256":"ABC"}]}""")
        // An entry without an id takes its file name as the id.
        assertEquals(listOf("kl", "places.json"), entries.map { it.id })
        // `bytes` given as the string "12" is read as 12. A missing value gives 0.
        assertEquals(12L, entries[0].bytes)
        assertEquals(0L, entries[1].bytes)
        // A bbox is min lat, min lon, max lat, max lon. Only the first one contains (3.0, 101.7).
        assertEquals(listOf("kl"), PlacePacks.packsFor(entries, listOf(LatLon(3.0, 101.7))).map { it.id })
        // Both an unknown version and text that is not JSON give an empty list, not an error.
        assertEquals(emptyList<PackEntry>(), PlacePacks.parseManifest("""{"version":2,"packs":[]}"""))
        assertEquals(emptyList<PackEntry>(), PlacePacks.parseManifest("nope"))

        // Each place is an array: lat, lon, category index, rank, then name and address texts,
        // then the normalised search key. The row with a non-numeric lat is dropped. The
        // three-number row is kept with blank names.
        val pack = PlacePacks.parsePack("""{"version":1,"bbox":[2,101,4,102],"categories":["Fuel","RestStop"],"places":[
            [3.01,101.7,0,5,"Petronas Ampang","","","Jalan Ampang","petronas ampang"],["x",1,0],[3.02,101.705,1]]}""")!!
        assertEquals(2, pack.places.size)
        assertEquals("", pack.places[1].en)
        assertNull(PlacePacks.parsePack("""{"version":3}"""))
        // Lower-cases the text, strips accents, turns punctuation and dashes into spaces,
        // collapses runs of spaces and trims.
        assertEquals("cafe bar 2", PlacePacks.normalize(" Café—Bar!  2 "))
    }

    /**
     * Only the English name is filled. The address is "addr " plus the name, and the search key is
     * the normalised name.
     */
    private fun place(lat: Double, lon: Double, kind: Int, en: String, rank: Int = 0) =
        PackPlace(lat, lon, kind, rank, en, "", "", "addr $en", PlacePacks.normalize(en))

    /**
     * The kind index picks from the category list: 0 is Fuel, 1 RestStop, 2 Police. The rank-10
     * fuel place at latitude 3.2 is about 22 km from (3.0, 101.7); the other fuel place is about
     * 0.56 km away.
     */
    private val pack = PlacePack(listOf(PackFile(listOf(2.5, 101.0, 3.5, 102.0), listOf("Fuel", "RestStop", "Police"), listOf(
        place(3.005, 101.7003, 0, "Shell Ampang"),
        place(3.015, 101.7002, 1, "R&R Gombak"),
        place(3.0152, 101.7001, 1, "R&R Gombak Utara"),
        place(3.2, 101.7, 0, "Shell Rawang", rank = 10),
        place(3.001, 101.7, 2, "Balai Polis")))))

    @Test
    fun searchNearbyAndPlacesAhead() {
        val here = LatLon(3.0, 101.7)
        // Rank counts three points a step, distance one a km.
        assertEquals(listOf("Shell Rawang", "Shell Ampang"), pack.search("shell", here, "en").map { it.name })
        // An exact name beats a nearer partial match.
        assertEquals("Shell Rawang", pack.search("Shell Rawang", here, "en").first().name)
        // A one-letter query returns nothing.
        assertEquals(emptyList<PlaceHit>(), pack.search("s", here, "en"))
        // The query's words count in any order, and a later name word starting with one ranks it.
        assertEquals(listOf("Shell Ampang"), pack.search("ampang shell", here, "en").map { it.name })
        // A file with a null bbox is still searched.
        val words = PlacePack(listOf(PackFile(null, listOf("Fuel"), listOf(
            place(3.0, 101.7, 0, "Kampung Baru", rank = 5), place(3.2, 101.7, 0, "Jalan Ampang")))))
        // Here the word-start match outranks the nearer rank-5 place, in which "amp" only appears
        // inside a word.
        assertEquals("Jalan Ampang", words.search("amp", here, "en").first().name)
        // A 5 km radius leaves out the place about 22 km away.
        assertEquals(listOf("Shell Ampang"), pack.nearby("Fuel", here, "en", radiusKm = 5.0).map { it.name })
        // 0.005° of latitude ≈ 556 m. The 0.0003° longitude offset adds almost nothing.
        assertEquals(556.0, pack.nearby("Fuel", here, "en")[0].distanceMeters!!.toDouble(), 5.0)
        assertTrue(pack.covers(here))
        assertEquals(2, PlacePack.merge(pack.nearby("Fuel", here, "en"), listOf(PlaceHit("Shell Ampang", null, "Fuel", 3.0051, 101.7003, null))).size)

        val engine = DriveEngine()
        engine.setPlacePack(pack)
        engine.setLanguage("en")
        // Starts guidance on the shared test route, so `update` can report what lies ahead.
        engine.start(TestRoutes.reply())
        val u = engine.update(Fix(pts[2].lat, pts[2].lon, 5.0, 14.0, 0.0))!!
        // Two rest stops 30 m apart along the route are one; the one nearer the line is kept.
        assertEquals("R&R Gombak Utara", u.nextRestName)
        // About 1468 m ahead along the route, within 10 m.
        assertEquals(1468.0, u.nextRestMeters!!.toDouble(), 10.0)
        assertEquals(listOf("Shell Ampang"), engine.placesAhead("Fuel").map { it.place.name })
        assertEquals(listOf("Balai Polis"), engine.nearby("Police", here).map { it.name })
    }

    @Test
    fun stopsAreRankedAddedAndDroppedOncePassed() {
        val engine = DriveEngine()
        val route = TestRoutes.reply()
        // One hit lies behind the start, two lie on the route, one sits about 1 m from "on route"
        // and one lies off the route.
        val hits = listOf(
            PlaceHit("behind", null, "Fuel", 3.001, 101.7, null),
            PlaceHit("on route far", null, "Fuel", 3.018, 101.7, null),
            PlaceHit("on route", null, "Fuel", 3.01, 101.7005, null),
            PlaceHit("on route again", null, "Fuel", 3.01001, 101.70051, null),
            PlaceHit("off route", null, "Fuel", 3.012, 101.705, null))
        val ranked = engine.rankStops(route, 0.0, hits, 60.0)
        // The hit behind is dropped, and so is the near-duplicate of "on route". Hits on the route
        // come before the one off it.
        assertEquals(listOf("on route", "on route far", "off route"), ranked.map { it.hit.name })
        // Only the first ranked stop is recommended.
        assertEquals(listOf(true, false, false), ranked.map { it.recommended })
        // A stop on the route needs no detour.
        assertEquals(0, ranked[0].detourM)
        // Extra time is the detour in metres divided by 60 km/h = 16.67 m/s, truncated to whole
        // seconds.
        assertEquals((ranked[2].detourM / (60 / 3.6)).toInt().toDouble(), ranked[2].extraSeconds.toDouble(), 1.0)

        val a = LatLon(3.01, 101.7)
        val b = LatLon(3.005, 101.7)
        // `b` lies earlier along the route than `a`, so it is inserted before it.
        val two = engine.withStop(route, listOf(a), b)!!
        assertEquals(listOf(b, a), two)
        // A point about 0.01 m from `b` counts as already present, and the list comes back
        // unchanged.
        assertEquals(two, engine.withStop(route, two, LatLon(3.0050001, 101.7)))
        // Here `withStop` returns null instead of a list.
        assertNull(engine.withStop(route, two + LatLon(3.02, 101.705), LatLon(3.0, 101.71)))

        assertEquals(2, engine.stopSearchPoints(route, 0.0).size) // short trips: here and a midpoint
        // The position 3.0063 is past `b` at 3.005 and short of `a` at 3.01, so only `a` remains
        // ahead.
        assertEquals(listOf(a), Stops.stillAhead(listOf(b, a), my.jalvotix.shared.geo.Line(pts), 700.0, LatLon(3.0063, 101.7)))
        // With no line, a position about 22 m past `a` drops it.
        assertEquals(emptyList<LatLon>(), Stops.stillAhead(listOf(a), null, 0.0, LatLon(3.0102, 101.7)))
        engine.setStops(listOf(a, b, a, b))
        // Four entries with repeats are stored as three stops.
        assertEquals(3, engine.stops.size)
    }

    @Test
    fun emergencyNumbersFollowThePosition() {
        // The config has numbers padded with spaces, a radius of 500, a country name with a
        // control character and a second country whose only area has minLat above maxLat.
        val config = Emergency.read(Json.parseToJsonElement("""{"police":" 911 ","fire":"9","general":"911","radiusKm":500,
            "countries":[{"name":"Singapore\u0007","areas":[{"minLat":1.1,"minLon":103.5,"maxLat":1.5,"maxLon":104.1}],"police":"999","ambulance":"995"},
                         {"name":"Nowhere","areas":[{"minLat":1,"minLon":2,"maxLat":0,"maxLon":3}],"police":"1"}]}""").jsonObject)
        // A radius of 500 is limited to 30 km.
        assertEquals(30.0, config.radiusKm, 0.0)
        // The country whose area is inverted is dropped.
        assertEquals(1, config.countries.size)
        val sg = Emergency.groups(config, 1.3, 103.8).single()
        // The control character is stripped from the name.
        assertEquals("Singapore", sg.name)
        // The numbers keep the order given in the config: police, then ambulance.
        assertEquals(listOf("police:999", "ambulance:995"), sg.calls.map { "${it.key}:${it.number}" })
        // Outside every country area, the global numbers apply and the group has no name.
        val global = Emergency.groups(config, 50.0, 8.0).single()
        assertNull(global.name)
        // The general number is left out when it repeats one shown above.
        assertEquals(listOf("emergency.callPolice"), global.calls.map { it.textKey })
        // The built-in config names a country for this position.
        assertEquals("Malaysia", Emergency.groups(Emergency.DEFAULT, 3.1, 101.7).single().name)
        // With no position, the built-in config gives one group with these four numbers.
        assertEquals(listOf("999", "999", "994", "112"), DriveEngine().emergencyGroups(null, null).single().calls.map { it.number })
    }

    @Test
    fun conditionsBecomeDisplayLines() {
        val engine = DriveEngine()
        // A conditions reply with weather, air quality and two warnings. The second warning has
        // only a `titleBm`.
        val c = engine.conditions("""{"weather":{"condition":"rain","temperatureC":27.6,"minC":24,"maxC":31,"rainMmH":2.345,"source":"met","place":"Gombak"},
            "air":{"category":"moderate","aqi":"63","pm25":18.2,"source":"waqi","credits":[" DOE ",""]},
            "warnings":[{"id":"w1","titleEn":"Heavy rain","titleBm":"Hujan lebat","textEn":"Take care","to":"18:00"},{"titleBm":"x"}]}""")!!
        // The condition word comes back capitalised.
        assertEquals("Rain", c.weather!!.conditionText)
        // 27.6 rounds to 28.
        assertEquals("28°C", c.weather!!.temp)
        // Min and max are joined with an en dash. The rain rate 2.345 is shown to one decimal,
        // 2.3.
        assertEquals(listOf("24–31°C", "Rain 2.3 mm/h"), c.weather!!.details)
        // The source name is turned into a text key by prefixing it with "source.".
        assertEquals("source.met", c.weather!!.sourceKey)
        assertEquals("moderate" to "Moderate", c.air!!.band to c.air!!.label)
        // An AQI given as the string "63" is still shown.
        assertEquals("AQI 63", c.air!!.aqiText)
        // Credits are trimmed, and blank ones are removed.
        assertEquals(listOf("DOE"), c.air!!.credits)
        // Only the first warning is shown. Its "until" text keeps a `{time}` placeholder, and the
        // end time is a separate field.
        assertEquals(listOf("Heavy rain|Until {time}|Take care|18:00"), c.warnings.map { "${it.title}|${it.until}|${it.text}|${it.to}" })
        engine.setLanguage("ms")
        // Under language "ms", the `titleBm` text is used as the title.
        assertEquals("Hujan lebat", engine.conditions("""{"warnings":[{"titleEn":"Heavy rain","titleBm":"Hujan lebat"}]}""")!!.warnings[0].title)
        // An unknown air category makes the whole result null, not just its air part.
        assertNull(engine.conditions("""{"air":{"category":"purple","aqi":5}}"""))
        // A JSON value that is not an object gives null.
        assertNull(engine.conditions("[]"))
    }
}
