/*
 * Declares an enum with exactly two constants, Finish and Again.
 */
package my.jalvotix.shared.earn

enum class JobEnd { Finish, Again }
