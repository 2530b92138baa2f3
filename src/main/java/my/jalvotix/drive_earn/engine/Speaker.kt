package my.jalvotix.drive_earn.engine

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.i18n.LANGUAGES

/**
 * Speaks guidance through the phone's text-to-speech. The voice language is the chosen one, else
 * the app's language; when the phone has no voice for it, English stands in and the engine's
 * spoken texts follow. The switch and the choice are kept in preferences.
 */
object Speaker {
    private const val PREFS = "voice"
    private const val KEY_ON = "on"
    private const val KEY_CHOICE = "choice"

    private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    private var engine: DriveEngine? = null

    /** Guidance is spoken. */
    @Volatile var on: Boolean = true
        private set
    /** The chosen voice language; null follows the app's language. */
    @Volatile var choice: String? = null
        private set
    /** The language the voice speaks; null until the phone's speech engine is ready or when it has no voice. */
    @Volatile var spoken: String? = null
        private set
    /** The wanted language has no voice on this phone and [spoken] stands in for it. */
    @Volatile var standIn: Boolean = false
        private set

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Starts the speech engine once; later calls pick the voice again (the language may have changed). */
    fun start(context: Context, engine: DriveEngine) {
        this.engine = engine
        val prefs = prefs(context)
        on = prefs.getBoolean(KEY_ON, true)
        choice = prefs.getString(KEY_CHOICE, null)
        if (tts == null) {
            tts = TextToSpeech(context.applicationContext) { status ->
                ready = status == TextToSpeech.SUCCESS
                pickVoice()
            }
        } else {
            pickVoice()
        }
    }

    fun setOn(context: Context, on: Boolean) {
        this.on = on
        prefs(context).edit().putBoolean(KEY_ON, on).apply()
        if (!on) tts?.stop()
    }

    fun setChoice(context: Context, language: String?) {
        choice = language
        prefs(context).edit().putString(KEY_CHOICE, language).apply()
        pickVoice()
    }

    /** The app's languages the phone has a voice for. */
    fun available(): List<String> {
        val t = tts?.takeIf { ready } ?: return emptyList()
        return LANGUAGES.filter { speakable(t, it) }
    }

    /** Guidance: queued after what is being said, and only while the voice is on. */
    fun say(text: String) {
        if (on) speak(text, TextToSpeech.QUEUE_ADD)
    }

    /** A sample, even with the voice off. */
    fun sayAnyway(text: String) = speak(text, TextToSpeech.QUEUE_FLUSH)

    /** A warning: cuts in at once; its caller has its own switch. */
    fun urgent(text: String) = speak(text, TextToSpeech.QUEUE_FLUSH)

    private fun speak(text: String, queue: Int) {
        val t = tts?.takeIf { ready } ?: return
        t.speak(text, queue, null, "drive-${System.nanoTime()}")
    }

    private fun speakable(t: TextToSpeech, language: String) =
        t.isLanguageAvailable(Locale.forLanguageTag(language)) >= TextToSpeech.LANG_AVAILABLE

    private fun pickVoice() {
        val t = tts?.takeIf { ready } ?: return
        val engine = engine ?: return
        val wanted = choice ?: engine.language
        val voice = listOf(wanted, "en").firstOrNull { speakable(t, it) }
        spoken = voice
        standIn = voice != null && voice != wanted
        voice?.let { t.language = Locale.forLanguageTag(it) }
        // The engine's spoken texts follow the voice; null follows the app's language.
        engine.setVoiceLanguage(voice?.takeIf { it != engine.language })
    }
}
