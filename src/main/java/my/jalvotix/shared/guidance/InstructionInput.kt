package my.jalvotix.shared.guidance

/** Inputs for composing one turn instruction. */
public data class InstructionInput(
    public val type: Int,
    public val streetNames: List<String> = emptyList(),
    public val roundaboutExit: Int? = null,
    public val transit: TransitInfo? = null,
    public val junction: JunctionCount? = null,
)
