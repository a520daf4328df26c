/*
 * Holds fixed string keys used for notification grouping, kept as constants so every use matches
 * exactly.
 */
package pl.allarix.service

object AppNotificationGroups {
    const val GPS_SERVICE = "pl.allarix.notifications.GPS_SERVICE"
    const val GROUP_VOICE = "pl.allarix.notifications.GROUP_VOICE"
    const val VOICE_NAVIGATION = "pl.allarix.notifications.VOICE_NAVIGATION"
}
