/*
 * Declares a fixed set of five reason values, including NONE.
 */
package my.jalvotix.shared.guidance

enum class RejectReason {
    NONE,
    UNREADABLE,
    ELSEWHERE,
    UTURN,
    DETOUR,
}
