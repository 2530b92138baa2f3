package my.jalvotix.drive_earn.dashcam

import android.content.Context
import android.content.Intent
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import androidx.core.content.FileProvider

import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import my.jalvotix.shared.evidence.Evidence
import my.jalvotix.shared.evidence.IncidentMeta
import my.jalvotix.shared.evidence.PackContext
import my.jalvotix.shared.evidence.PackDevice
import my.jalvotix.shared.evidence.PackFile
import my.jalvotix.shared.i18n.Translator
import my.jalvotix.shared.plates.PlateSeen
import my.jalvotix.shared.plates.PlateSuggestion
import my.jalvotix.shared.plates.Plates
import my.jalvotix.shared.plates.Reading

/**
 * Incident records, their stills and the signed evidence packs built from them.
 * Everything here stays on the device; nothing in here touches a network.
 */
object Incidents {

    /**
     * Changing the alias makes ensureKey generate a new key, so earlier fingerprints no longer
     * match.
     */
    private const val ALIAS = "jalvotix_evidence_v1"

    /** One row in the list: the event plus what is on disk for it. */
    data class Row(val meta: IncidentMeta, val packed: Boolean, val zipBytes: Long, val receipt: Boolean)

    data class Made(
        val id: String,
        val manifestSha256: String,
        val files: Int,
        val pending: Boolean,
        val zipBytes: Long,
        val receipt: Boolean,
    )

    /**
     * The signing key in the Android keystore, created on first use.
     * Returns the public key (Base64), a short fingerprint of it and the
     * certificate chain (each entry Base64).
     */
    @Synchronized
    fun ensureKey(): Triple<String, String, List<String>> {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(ALIAS)) generateKey()

        val chain = ks.getCertificateChain(ALIAS)
        /**
         * The first certificate is the key's own, so its public key is the one that verifies
         * manifest.sig.
         */
        val pub = chain[0].publicKey.encoded
        return Triple(
            android.util.Base64.encodeToString(pub, android.util.Base64.NO_WRAP),
            sha256(pub).take(16),
            chain.map { android.util.Base64.encodeToString(it.encoded, android.util.Base64.NO_WRAP) },
        )
    }

    /** @return null for an invalid id or when no record exists. */
    @Synchronized
    fun readMeta(c: Context, id: String): IncidentMeta? {
        if (!Evidence.validId(id)) return null
        val f = File(incidentDir(c, id), "incident.json")
        return if (f.isFile) Evidence.metaFromText(f.readText()) else null
    }

    /** Rewrites the whole record; the list reads it back. Keeps the old file until the new one is down. */
    @Synchronized
    fun writeMeta(c: Context, m: IncidentMeta) {
        val dir = incidentDir(c, m.id).apply { mkdirs() }
        val tmp = File(dir, "incident.tmp")
        tmp.writeText(Evidence.metaToText(m))
        tmp.renameTo(File(dir, "incident.json"))
    }

    /**
     * Builds the pack: saves the context, hashes the stills and the clips
     * around the incident, writes and signs the manifest and writes the
     * summary. Any earlier receipt and zip are dropped.
     */
    @Synchronized
    fun finish(c: Context, id: String, contextText: String?): Made {
        val meta = readMeta(c, id) ?: throw IllegalArgumentException("not found")

        var ctx = readContext(c, id)
        if (contextText != null) {
            val fresh = Evidence.context(contextText)
            // Only these four fields come from the new text; every other field of the stored
            // context is kept.
            ctx = ctx.copy(plate = fresh.plate, notes = fresh.notes, lang = fresh.lang, plateCandidates = fresh.plateCandidates)
        }
        // Saved even when no text was given, so context.json always exists after a build.
        saveContext(c, id, ctx)

        val files = ArrayList<PackFile>()
        for (f in stills(c, id)) {
            // Stills are matched to their records by file name; a file without a record gets no
            // time, and a width or height of zero or less is left out.
            val s = meta.stills.firstOrNull { it.name == f.name }
            files.add(PackFile("stills/${f.name}", "still", f.length(), sha256(f),
                capturedMs = s?.atMs, width = s?.w?.takeIf { it > 0 }, height = s?.h?.takeIf { it > 0 }))
        }

        val clips = Evidence.clipsAround(DashcamHub.segments(c), meta.startedMs)
        for (seg in clips.segments) {
            val f = DashcamHub.videoFile(c, seg.id)
            // A segment whose video file is gone is left out of the pack instead of failing it.
            if (!f.isFile) continue
            files.add(PackFile("clips/${f.name}", "clip", f.length(), sha256(f),
                startedMs = seg.startedMs, durationS = seg.durationS, locked = seg.locked))
        }

        val key = ensureKey()
        val device = PackDevice(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT,
            c.packageName, appVersion(c), key.first, key.second, key.third)
        // The build time is part of the manifest, so every call yields a new hash and signature
        // even when nothing else changed.
        val manifest = Evidence.manifest(meta, System.currentTimeMillis(), ctx, device, files, clips.pending)
        // The signature and the returned hash cover these bytes, and writeText stores the same
        // UTF-8 text, so manifest.json on disk matches what was signed byte for byte.
        val manifestBytes = manifest.toByteArray()

        val dir = packDir(c, id).apply { mkdirs() }
        File(dir, "manifest.json").writeText(manifest)
        File(dir, "manifest.sig").writeText(android.util.Base64.encodeToString(sign(manifestBytes), android.util.Base64.NO_WRAP))
        File(dir, "summary.html").writeText(Evidence.summaryHtml(manifest, Translator.forLanguage(ctx.lang)))

        // A new manifest makes the old receipt and zip stale.
        File(dir, "receipt.json").delete()
        // The returned zip size and receipt flag are 0 and false because both were just removed.
        zipFile(c, id).delete()
        return Made(id, sha256(manifestBytes), files.size, clips.pending, 0, false)
    }

    /** Offers the zip to other apps through FileProvider. */
    fun share(c: Context, id: String, title: String, text: String) {
        val file = zipFile(c, id)
        if (!file.isFile) return // nothing to send
        // FileProvider throws if the file lies outside the paths configured for this authority.
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The new-task flag is needed when c is not an Activity.
        c.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Text read from stills, cached by path, size and modification time. */
    private val stillLines = HashMap<String, List<Reading>>()

    fun incidentDir(c: Context, id: String) = File(File(DashcamHub.folder(c), "incidents"), id)

    private fun isStillImage(dir: File, name: String) = name.startsWith("still-") && name.endsWith(".jpg")

    /** All incidents, newest first; directories without a record are ignored. */
    fun list(c: Context): List<Row> =
        File(DashcamHub.folder(c), "incidents").listFiles(File::isDirectory).orEmpty()
            .mapNotNull { readMeta(c, it.name)?.let { m -> row(c, m) } }
            .sortedByDescending { it.meta.startedMs }

    /** Folder with the manifest, signature, summary, context and receipt of a pack. */
    fun packDir(c: Context, id: String) = File(File(DashcamHub.folder(c), "packs"), id)

    /** Plate suggestions from live sightings and, optionally, from text read in the stills. */
    fun plates(c: Context, id: String, live: List<PlateSeen>, withStills: Boolean): List<PlateSuggestion> {
        val readings = ArrayList<Reading>()
        if (withStills) {
            // Only stills that have not been read yet go to the reader.
            val fresh = stills(c, id).filter { f ->
                synchronized(stillLines) { stillLines[f.absolutePath + "|" + f.length() + "|" + f.lastModified()] == null }
            }
            if (fresh.isNotEmpty()) {
                // One reader for all of them.
                val reader = runCatching { PlateReader() }.getOrNull()
                try {
                    // With no reader nothing is cached, so the stills are read on a later call.
                    if (reader != null) for (f in fresh) {
                        // A still that fails to read is cached as empty too, so one bad image does
                        // not stop the others.
                        val lines = (try { reader.readStill(f) } catch (e: Exception) { null }).orEmpty()
                        synchronized(stillLines) { stillLines[f.absolutePath + "|" + f.length() + "|" + f.lastModified()] = lines }
                    }
                } finally {
                    reader?.close()
                }
            }
            // Stills are listed again here, so one added after the reading pass has no cache entry
            // and is skipped.
            for (f in stills(c, id)) {
                val lines = synchronized(stillLines) { stillLines[f.absolutePath + "|" + f.length() + "|" + f.lastModified()] } ?: continue
                readings.addAll(lines)
            }
        }
        return Plates.suggestions(live, Plates.fromLines(readings))
    }

    /** The zip, if one has been made. */
    fun zipFile(c: Context, id: String) = File(File(DashcamHub.folder(c), "packs"), "$id.zip")

    /** Still images of an incident, sorted by name. */
    fun stills(c: Context, id: String): List<File> =
        incidentDir(c, id).listFiles { d: File, n: String -> isStillImage(d, n) }?.sortedBy { it.name }.orEmpty()

    /** Zips the built pack with its stills and clips; throws when the pack has not been built. */
    @Synchronized
    fun seal(c: Context, id: String, receiptJson: String?): Made {
        val dir = packDir(c, id)
        val manifest = File(dir, "manifest.json")
        if (!manifest.isFile) throw IllegalArgumentException("not packed")
        // A blank or null receipt leaves any earlier receipt.json in place, and it is zipped if
        // present.
        if (!receiptJson.isNullOrBlank()) File(dir, "receipt.json").writeText(receiptJson)

        val text = manifest.readText()
        // Only the paths listed in the manifest go into the zip.
        val paths = Evidence.listedPaths(text)

        val zip = zipFile(c, id)
        val part = File(zip.parentFile, "$id.zip.part")
        try {
            ZipOutputStream(part.outputStream()).use { out ->
                out.setLevel(6)
                // Sidecars go first and are compressed; files listed in the manifest follow,
                // stored as they are.
                for (sidecar in listOf("manifest.json", "manifest.sig", "summary.html", "receipt.json")) {
                    val f = File(dir, sidecar)
                    if (f.isFile) addDeflated(out, sidecar, f)
                }
                for (path in paths) {
                    // Manifest paths are resolved against local folders, so any path containing
                    // ".." is refused before a file is opened.
                    if (".." in path) throw IllegalArgumentException("path")
                    val src = when {
                        path.startsWith("stills/") -> File(incidentDir(c, id), path.removePrefix("stills/"))
                        path.startsWith("clips/") -> File(DashcamHub.folder(c), path.removePrefix("clips/"))
                        else -> null
                    }
                    // Every listed file must still exist; one missing file aborts the whole zip.
                    if (src == null || !src.isFile) throw IllegalArgumentException("missing $path")
                    addStored(out, path, src)
                }
            }
        } catch (t: Exception) {
            // The half-written part file is removed so a failed seal leaves no partial zip behind.
            part.delete()
            throw t
        }
        // The zip is only replaced once the part file is complete; if the rename fails, no zip is
        // left for this id.
        zip.delete()
        if (!part.renameTo(zip)) throw IllegalStateException("rename")

        val bytes = manifest.readBytes()
        // The count covers only the listed stills and clips, not the sidecar files, which matches
        // the count returned by finish.
        return Made(id, sha256(bytes), paths.size, Evidence.pendingIn(text), zip.length(),
            File(dir, "receipt.json").isFile)
    }

    /** Hex SHA-256 of a file. */
    fun sha256(f: File): String = f.inputStream().use { input ->
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(1 shl 16)
        while (true) {
            val n = input.read(buf)
            // read returns -1 at end of stream; the buffer is never empty, so 0 does not occur.
            if (n <= 0) break
            md.update(buf, 0, n)
        }
        hex(md.digest())
    }

    /** A list row; the meta keeps only the stills that exist on disk. */
    fun row(c: Context, m: IncidentMeta): Row {
        val zip = zipFile(c, m.id)
        return Row(
            // Only the stills that are actually on disk.
            m.copy(stills = m.stills.filter { File(incidentDir(c, m.id), it.name).isFile }),
            File(packDir(c, m.id), "manifest.json").isFile,
            if (zip.isFile) zip.length() else 0L,
            File(packDir(c, m.id), "receipt.json").isFile,
        )
    }

    /** Removes the event, its stills and any pack it made. Segments stay where they are. */
    fun delete(c: Context, id: String) {
        // Without this check an id could point outside the incidents and packs folders before
        // deleting recursively.
        if (!Evidence.validId(id)) return
        incidentDir(c, id).deleteRecursively()
        packDir(c, id).deleteRecursively()
        zipFile(c, id).delete()
    }

    private fun addDeflated(out: ZipOutputStream, name: String, f: File) {
        out.putNextEntry(ZipEntry(name))
        f.inputStream().use { it.copyTo(out, 1 shl 16) }
        out.closeEntry()
    }

    /**
     * Adds a file uncompressed. Store-mode needs size and CRC before the
     * data, so the file is read twice: once for the CRC, once to write it.
     */
    private fun addStored(out: ZipOutputStream, name: String, f: File) {
        val crc = java.util.zip.CRC32()
        f.inputStream().use { input ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                crc.update(buf, 0, n)
            }
        }
        val entry = ZipEntry(name)
        // Store mode requires size, compressed size and CRC to be set before putNextEntry; for
        // stored data both sizes are equal.
        entry.method = ZipEntry.STORED
        entry.size = f.length()
        entry.compressedSize = f.length()
        entry.crc = crc.value
        out.putNextEntry(entry)
        f.inputStream().use { it.copyTo(out, 1 shl 16) }
        out.closeEntry()
    }

    private fun appVersion(c: Context): String = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    fun sha256(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Two lowercase hex characters per byte, so a 32-byte digest gives 64 characters.
     */
    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    private fun generateKey() {
        // First try with an attestation challenge, then without one.
        for (attest in listOf(true, false)) {
            try {
                val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                if (attest) spec.setAttestationChallenge("jalvotix-evidence".toByteArray())
                gen.initialize(spec.build())
                gen.generateKeyPair()
                return
            } catch (t: Exception) {
                if (!attest) throw t
            }
        }
    }

    private fun sign(data: ByteArray): ByteArray {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val s = Signature.getInstance("SHA256withECDSA")
        // Relies on the key already existing; finish calls ensureKey before signing.
        s.initSign(ks.getKey(ALIAS, null) as PrivateKey)
        s.update(data)
        return s.sign()
    }

    private fun readContext(c: Context, id: String): PackContext {
        val f = File(packDir(c, id), "context.json")
        return Evidence.context(if (f.isFile) f.readText() else null)
    }

    /** Stores the pack context as context.json in the pack folder. */
    fun saveContext(c: Context, id: String, ctx: PackContext) {
        val dir = packDir(c, id).apply { mkdirs() }
        File(dir, "context.json").writeText(Evidence.contextToText(ctx))
    }
}
