// Stand-in for the app's Dart side (not in this repo), for the start under Robolectric: reads calls,
// one a line, encodes each with its channel's codec, sends it to the app through the Flutter
// stand-in, lets the main looper and the app's background work run, and prints the reply and every
// message the app sends back.
//
// Lines:  Api.method [json args]            a Pigeon call on dev.flutter.pigeon.drive_earn.Api.method
//         dev.flutter.pigeon.x.Api.m [args] a Pigeon call on a channel named in full
//         my.jalvotix.drive_earn/crash pending [json arg]   a MethodChannel call
//         !gps lat lon [speedKmh]           a GPS fix through Robolectric's location shadow (a second)
//         !grant PERMISSION ...             the user grants permissions (android.permission.X)
//         !view id type Api json            the engine creates platform view id of a plugin's type,
//                                           its creation arguments encoded with Api's codec
//         !pick FILE | !pick cancel         the user's answer to the document picker (the open one,
//                                           else the next the app opens)
//         !crash [message]                  an uncaught exception on a new thread, as a fault would throw
//         !wait ms                          lets the app run for a while
//         !network wifi|mobile|none         the phone's network changes (Phone.kt; Wi-Fi at the start)
//         !battery C                        the battery's temperature becomes C °C
//         !accel x y z                      the phone feels a jolt of x y z m/s² (a knock)
//         !tap x y, !drag x1 y1 x2 y2       a finger taps or drags on the screen (pixels)
//         !frame FILE                       the camera sees the picture in FILE (PNG or JPEG) from now on
//         # ...                             a comment
// In json args, {"@Type": [fields]} builds the Pigeon class Type from its list form,
// {"@Enum": "NAME"} (or its raw number) a Pigeon enum, {"@bytes": "FILE"} a file's bytes; $NAME is
// replaced by the value given for NAME (the stand-in servers' addresses), and $REPLY by the last
// Pigeon reply's string as a JSON string (a route from routeTo, say), or, for a Pigeon class or a
// list whose first item is one, by its first String field (an incident's or a footage's id), and,
// for a MethodChannel reply that is a JSON object's text, by its "id" (an offline region's).
// Each step the phone's system does its part (SystemSide: dialogs, speech, downloads, activities,
// data wipes, the window) and the caller the services' (started, stopped, stopping themselves).
package host

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.io.PrintStream
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.robolectric.Shadows.shadowOf

class DartCaller(
    private val context: Context,
    private val engine: FlutterEngine,
    private val out: PrintStream,
    given: Map<String, String> = emptyMap(),
) {
    private val values = given.toMutableMap()
    /** Codec classes by the Pigeon API names that use them. */
    private val codecs = mapOf(
        "my.jalvotix.drive_earn.engine.EngineApiPigeonCodec" to listOf("EngineHostApi", "TripsHostApi", "EngineEvents"),
        "my.jalvotix.drive_earn.dashcam.DashcamApiPigeonCodec" to listOf("DashcamHostApi", "DashcamEvents"),
        "my.jalvotix.drive_earn.earn.EarnSessionApiPigeonCodec" to listOf("EarnSessionHostApi", "EarnSessionEvents"),
        "org.maplibre.maplibregl.MessagesPigeonCodec" to
            listOf("MapLibreMapHostApi", "MapLibreMapFlutterApi", "OfflineDownloadEvents"),
    )

    private val dart = engine.dartExecutor
    private val system = SystemSide(context as android.app.Activity, out)

    init {
        dart.dartSide = DartExecutor.DartSide { channel, message, reply ->
            if (channel.startsWith(PIGEON_ANY)) {
                val codec = codecFor(channel)
                out.println("~ ${channel.removePrefix(PIGEON)} ${show(codec.decodeMessage(message))}")
                reply.reply(codec.encodeMessage(emptyList<Any?>()))
            } else {
                out.println("~ $channel ${message?.let { StandardMethodCodec.decodeMethodCall(it) }?.let { "${it.method} ${show(it.arguments)}" }}")
                reply.reply(null)
            }
        }
    }

    fun run(lines: Sequence<String>) {
        for (raw in lines) {
            val line = values.entries.fold(raw.trim()) { l, (k, v) -> l.replace("$$k", v) }
            if (line.isEmpty() || line.startsWith("#")) continue
            out.println("> $line")
            runCatching { call(line) }.onFailure { out.println("! ${it::class.java.simpleName}: ${it.message}") }
        }
    }

    private fun call(line: String) {
        val head = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val words = rest.split(' ').filter { it.isNotEmpty() }
        when {
            head == "!wait" -> idle(rest.toLong())
            head == "!frame" -> androidx.camera.core.CameraScene.sees(java.io.File(rest))
            head == "!gps" -> gps(words.map { it.toDouble() })
            head == "!grant" -> shadowOf(context.applicationContext as android.app.Application)
                .grantPermissions(*words.toTypedArray())
            head == "!pick" -> { system.pick(rest); idle(200) }
            head == "!crash" -> thread(name = "fault") { throw IllegalStateException(rest.ifEmpty { "a fault from the start" }) }.join()
            head == "!network" -> Phone.network(rest)
            head == "!battery" -> Phone.battery(rest.toDouble())
            head == "!accel" -> words.map { it.toFloat() }.let { (x, y, z) -> Phone.accel(x, y, z) }
            head == "!tap" -> words.map { it.toFloat() }.let { (x, y) -> Phone.tap(context as android.app.Activity, x, y) }
            head == "!drag" -> words.map { it.toFloat() }.let { (a, b, c, d) -> Phone.drag(context as android.app.Activity, a, b, c, d) }
            head == "!view" -> {
                val (id, type, api, json) = rest.split(' ', limit = 4)
                val channel = PIGEON_ANY + "view.$api"
                val args = value(Json.parseToJsonElement(json), channel)
                val view = engine.platformViewsController.createView(id.toInt(), type, codecFor(channel).encodeMessage(args))
                idle(200)
                out.println("< view $id: ${view.getView()?.javaClass?.name}")
            }
            head.contains('/') -> methodCall(head, rest)
            else -> pigeonCall(if (head.startsWith(PIGEON_ANY)) head else PIGEON + head, rest)
        }
    }

    private fun pigeonCall(channel: String, args: String) {
        val codec = codecFor(channel)
        val message = if (args.isEmpty()) null else value(Json.parseToJsonElement(args), channel)
        var answer: Any? = NONE
        var late = false
        dart.sendFromDart(channel, codec.encodeMessage(message)) {
            answer = codec.decodeMessage(it)
            if (late) reply("${channel.removePrefix(PIGEON)}: ", answer)
        }
        waitFor { answer !== NONE }
        if (answer === NONE) out.println("< (no reply yet)") else reply("", answer)
        late = true
    }

    /** Prints a Pigeon reply and keeps its string as $REPLY. */
    private fun reply(what: String, answer: Any?) {
        out.println("< $what${show(answer)}")
        val value = (answer as? List<*>)?.singleOrNull()
        val string = value as? String ?: fields((value as? List<*>)?.firstOrNull() ?: value)?.firstOrNull { it is String }
        (string as? String)?.let { values["REPLY"] = JsonPrimitive(it).toString() }
    }

    /** A Pigeon class's fields in their list form, or null for other values. */
    private fun fields(v: Any?): List<*>? =
        v?.javaClass?.methods?.firstOrNull { it.name == "toList" && it.parameterCount == 0 }?.invoke(v) as? List<*>

    private fun methodCall(channel: String, rest: String) {
        val method = rest.substringBefore(' ')
        val args = rest.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() }
            ?.let { value(Json.parseToJsonElement(it), channel) }
        var answer: String? = null
        dart.sendFromDart(channel, StandardMethodCodec.encodeMethodCall(MethodCall(method, args))) {
            StandardMethodCodec.decodeEnvelope(it, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    answer = show(result)
                    // A JSON object's id (an offline region's) is what later calls name.
                    (result as? String)?.let { runCatching { Json.parseToJsonElement(it).jsonObject["id"] }.getOrNull() }
                        ?.let { values["REPLY"] = it.toString() }
                }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer = "error $errorCode $errorMessage ${show(errorDetails)}"
                }
                override fun notImplemented() { answer = "not implemented" }
            })
        }
        waitFor { answer != null }
        out.println("< ${answer ?: "(no reply yet)"}")
    }

    private fun gps(v: List<Double>) {
        val lm = context.getSystemService(LocationManager::class.java)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = v[0]; longitude = v[1]; accuracy = 5f
            if (v.size > 2) speed = (v[2] / 3.6).toFloat()
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        // The phone's fused provider hands on its GPS fixes; a fix a second, as a GPS gives them.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER).filter { it in lm.allProviders }
            .forEach { shadowOf(lm).simulateLocation(it, Location(fix).apply { provider = it }) }
        idle(1000)
    }

    private val services = HashMap<String, org.robolectric.android.controller.ServiceController<out android.app.Service>>()

    /** Does the system's part for services: creates and starts those the app started, ends those it stopped. */
    private fun runServices() {
        val app = shadowOf(context.applicationContext as android.app.Application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) {
                org.robolectric.Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, intent).create()
            }
            c.withIntent(intent).startCommand(0, 1)
            out.println("~ service started: ${name.substringAfterLast('.')}")
        }
        while (true) {
            val name = app.nextStoppedService?.component?.className ?: break
            endService(name)
        }
        // A service that stopped itself is ended too.
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach(::endService)
    }

    private fun endService(name: String) {
        services.remove(name)?.destroy() ?: return
        out.println("~ service ended: ${name.substringAfterLast('.')}")
    }

    /** Runs the main looper until [done] or the timeout, giving background work time too. */
    private fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            if (done() || System.currentTimeMillis() > end) break
        }
        idle(100)
    }

    /** Ten milliseconds of the app's life: the main looper's clock moves on with real time. */
    private fun step() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        runServices()
        system.step()
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < end)
    }

    private fun codecFor(channel: String): MessageCodec<Any?> {
        val api = channel.removePrefix(PIGEON_ANY).split('.').getOrNull(1)
        val name = codecs.entries.firstOrNull { api in it.value }?.key
            ?: return StandardMessageCodec.INSTANCE
        @Suppress("UNCHECKED_CAST")
        return Class.forName(name).getDeclaredConstructor().newInstance() as MessageCodec<Any?>
    }

    /** A JSON value as the Dart side would send it: integers as Long, {"@Type": [...]} as Type. */
    private fun value(e: JsonElement, channel: String): Any? = when (e) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            e.isString -> e.content
            e.booleanOrNull != null -> e.booleanOrNull
            e.longOrNull != null -> e.longOrNull
            else -> e.content.toDouble()
        }
        is JsonArray -> e.map { value(it, channel) }
        is JsonObject -> {
            val type = e.keys.singleOrNull()?.takeIf { it.startsWith("@") }
            if (type == "@bytes") java.io.File(e.getValue(type).jsonPrimitive.content).readBytes()
            else if (type != null) build(type.drop(1), value(e.getValue(type), channel), channel)
            else e.mapValues { value(it.value, channel) }
        }
    }

    /** A Pigeon class of the API's package from its list form, through its companion's fromList;
     *  a Pigeon enum from its name or its raw number. */
    private fun build(type: String, fields: Any?, channel: String): Any? {
        val codec = codecFor(channel)
        val cls = Class.forName(codec.javaClass.packageName + "." + type)
        if (cls.isEnum) return cls.enumConstants.firstOrNull {
            (it as Enum<*>).name == fields || fields is Long && cls.getMethod("getRaw").invoke(it) == fields.toInt()
        } ?: error("no $type $fields")
        if (fields !is List<*>) error("$type takes a list of fields")
        if (fields.isEmpty()) return cls.getDeclaredConstructor().newInstance() // all defaults
        val companion = cls.getField("Companion").get(null)
        return companion.javaClass.getMethod("fromList", List::class.java).invoke(companion, fields)
    }

    private fun show(v: Any?): String = when (v) {
        is ByteArray -> "bytes(${v.size})"
        is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${show(it.key)}: ${show(it.value)}" }
        is String -> "\"$v\""
        else -> v.toString()
    }

    private companion object {
        const val PIGEON_ANY = "dev.flutter.pigeon."
        const val PIGEON = PIGEON_ANY + "drive_earn."
        val NONE = Any()
    }
}
