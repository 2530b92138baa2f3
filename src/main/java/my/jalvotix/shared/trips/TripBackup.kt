package my.jalvotix.shared.trips

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Local backup document for trips, as JSON text.
 *
 * Two forms:
 *   - **open** — `{format:"jomopis-local", version:1, exportedAt, trips, points, meta}`, plain JSON.
 *   - **sealed** — `{format:"jomopis-local-sealed", version:1, salt, iv, data}`, where `data` is the
 *     open form encrypted by a [BackupCipher] with the passphrase, salt and IV; binary fields are Base64.
 *
 * Import ([plan]) returns only trips whose `id` is not in the caller's `haveIds`, plus their
 * waypoints and the imported meta.
 */
@OptIn(ExperimentalEncodingApi::class)
object TripBackup {
    const val FORMAT = "jomopis-local"
    const val SEALED_FORMAT = "jomopis-local-sealed"

    private val json = Json { ignoreUnknownKeys = true }

    /** Build the open (unencrypted) backup document from the given trips/points/meta. Pure. */
    fun export(
        trips: List<Trip>,
        points: Map<String, List<TripPoint>>, // tripId -> waypoints
        meta: Map<String, JsonElement>,
        exportedAt: String,
    ): String = buildJsonObject {
        put("format", FORMAT)
        put("version", 1)
        put("exportedAt", exportedAt)
        putJsonArray("trips") { trips.forEach { add(Trips.toJson(it)) } }
        putJsonObject("points") {
            points.forEach { (tripId, pts) -> put(tripId, buildJsonArray { pts.forEach { add(Trips.pointToJson(it)) } }) }
        }
        put("meta", buildJsonObject { meta.forEach { (k, v) -> put(k, v) } })
    }.toString()

    /** True if the document is a sealed (encrypted) backup. */
    fun isSealed(text: String): Boolean = try {
        // Text that is not a JSON object gives false instead of throwing.
        json.parseToJsonElement(text).jsonObject["format"]?.jsonPrimitive?.content == SEALED_FORMAT
    } catch (e: Exception) {
        false
    }

    /**
     * Decrypt a sealed backup back to the open JSON string, or return the text unchanged if it's
     * already open. Throws [BackupException] on a wrong passphrase / corrupt file / bad format.
     */
    @Throws(BackupException::class)
    fun open(text: String, passphrase: String?, cipher: BackupCipher): String {
        val obj = try { json.parseToJsonElement(text).jsonObject } catch (e: Exception) { throw BackupException("format") }
        return when (obj["format"]?.jsonPrimitive?.content) {
            // An open document is returned as-is and the passphrase is ignored.
            FORMAT -> text
            SEALED_FORMAT -> {
                if (passphrase.isNullOrEmpty()) throw BackupException("passphrase")
                try {
                    val salt = Base64.decode(obj["salt"]!!.jsonPrimitive.content)
                    val iv = Base64.decode(obj["iv"]!!.jsonPrimitive.content)
                    val enc = Base64.decode(obj["data"]!!.jsonPrimitive.content)
                    cipher.decrypt(enc, passphrase, salt, iv).decodeToString()
                } catch (e: Exception) {
                    // Any failure here, including a missing field, bad Base64 or failed
                    // decryption, gives "wrong", so a corrupt sealed file looks like a wrong
                    // passphrase.
                    throw BackupException("wrong")
                }
            }
            else -> throw BackupException("format")
        }
    }

    /**
     * Plan an import of [plainText] (call [open] first if the file may be sealed). Trips the
     * device already has (by id, given [haveIds]) and trips that can't be read are skipped and
     * counted. Throws [BackupException] on a bad format.
     */
    @Throws(BackupException::class)
    fun plan(plainText: String, haveIds: Set<String>): ImportPlan {
        val obj = try { json.parseToJsonElement(plainText).jsonObject } catch (e: Exception) { throw BackupException("format") }
        if (obj["format"]?.jsonPrimitive?.content != FORMAT) throw BackupException("format")
        val tripsArr = obj["trips"] as? JsonArray ?: throw BackupException("format")

        // Copied so the caller's set is not changed while ids from this file are added.
        val have = HashSet(haveIds)
        val trips = ArrayList<Trip>()
        val pointsByTrip = LinkedHashMap<String, List<TripPoint>>()
        val pts = obj["points"] as? JsonObject
        var duplicates = 0
        for (el in tripsArr) {
            val t = Trips.fromJson(el)
            // Unreadable trips and trips already known are counted together, so the count is not
            // only true duplicates.
            if (t == null || have.contains(t.id)) { duplicates++; continue }
            // Adding the id here also skips a second trip with the same id later in the same file.
            have.add(t.id)
            trips.add(t)
            // Points for skipped trips are never read, and a trip with no points entry gets no key
            // in the map.
            val pArr = pts?.get(t.id) as? JsonArray
            // Points that can't be read are dropped one by one, so the rest of the trip is kept.
            if (pArr != null) pointsByTrip[t.id] = pArr.mapNotNull { Trips.pointFromJson(it) }
        }
        val metaObj = obj["meta"] as? JsonObject
        // A missing or non-object meta gives an empty map.
        return ImportPlan(trips, pointsByTrip, metaObj?.toMap() ?: emptyMap(), duplicates)
    }

    /**
     * Seal a plaintext (open) backup into an encrypted document. A null or empty [passphrase]
     * returns [plain] unchanged. A fresh random salt and IV are drawn from the [cipher].
     */
    fun seal(plain: String, passphrase: String?, cipher: BackupCipher): String {
        // With no passphrase the output stays an open document, which [open] accepts without a
        // passphrase.
        if (passphrase.isNullOrEmpty()) return plain
        // Drawn fresh on every call, so sealing the same text twice gives different output.
        val salt = cipher.random(16)
        val iv = cipher.random(12)
        val enc = cipher.encrypt(plain.encodeToByteArray(), passphrase, salt, iv)
        return buildJsonObject {
            put("format", SEALED_FORMAT)
            put("version", 1)
            put("salt", Base64.encode(salt))
            put("iv", Base64.encode(iv))
            put("data", Base64.encode(enc))
        }.toString()
    }
}
