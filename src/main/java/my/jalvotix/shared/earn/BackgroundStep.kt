package my.jalvotix.shared.earn

/** What a background run looked at first, which decides how the job ends. */
enum class BackgroundStep {
    /** Nothing waiting at all. */
    Drained,

    /** Items are waiting but there is no bearer to send them with. */
    NoAccess,

    /** Something waiting that the current gate holds back; without the gate it could go. */
    Blocked,

    /** Something waiting, but nothing is eligible to send yet, gate or not. */
    Backoff,

    /** Something is eligible to send now. */
    Sending,
}
