package my.jalvotix.shared.trips

/** Backup failure carrying a [code]. */
class BackupException(val code: String) : Exception(code)
