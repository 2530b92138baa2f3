package my.jalvotix.drive_earn.engine

/**
 * The voice: switched [on], the language [spoken] (null without a voice), whether it is a [standIn] for the wanted one, and the [choice] (null follows the app). [toList] and [fromList] use the declaration order.
 */
data class VoiceState(
    val on: Boolean,
    val spoken: String?,
    val standIn: Boolean,
    val choice: String?,
) {
    fun toList(): List<Any?> = listOf(on, spoken, standIn, choice)

    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != VoiceState::class.java) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as VoiceState
        return EngineApiPigeonUtils.deepEquals(on, that.on) &&
            EngineApiPigeonUtils.deepEquals(spoken, that.spoken) &&
            EngineApiPigeonUtils.deepEquals(standIn, that.standIn) &&
            EngineApiPigeonUtils.deepEquals(choice, that.choice)
    }

    override fun hashCode(): Int {
        var result = VoiceState::class.java.hashCode()
        result = 31 * result + EngineApiPigeonUtils.deepHash(on)
        result = 31 * result + EngineApiPigeonUtils.deepHash(spoken)
        result = 31 * result + EngineApiPigeonUtils.deepHash(standIn)
        result = 31 * result + EngineApiPigeonUtils.deepHash(choice)
        return result
    }

    companion object {
        fun fromList(pigeonVar_list: List<Any?>): VoiceState = VoiceState(
            on = pigeonVar_list[0] as Boolean,
            spoken = pigeonVar_list[1] as String?,
            standIn = pigeonVar_list[2] as Boolean,
            choice = pigeonVar_list[3] as String?,
        )
    }
}
