package my.jalvotix.shared.guidance

/** The composed instruction: the sentence, and its turn icon. */
public data class Instruction(
    public val text: String,
    public val icon: TurnIcon,
)
