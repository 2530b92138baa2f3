/*
 * Lists the three states a guided drive can be in.
 */
package my.jalvotix.shared.guidance

enum class DriveState { NAVIGATING, OFF_ROUTE, ARRIVED }
