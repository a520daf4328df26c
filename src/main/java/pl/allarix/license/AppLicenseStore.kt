/*
 * Persists the last license check in private shared preferences and decides from it whether the
 * app may keep running without a fresh check. save records the allowed flag, status, expiry and
 * check time, and canUseOffline reads the allowed flag, check time and expiry back.
 */
package pl.allarix.license

import android.content.Context

class AppLicenseStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(result: AppLicenseResult, checkedAtMillis: Long = System.currentTimeMillis()) {
        preferences.edit()
            .putBoolean(KEY_ALLOWED, result.allowed)
            .putString(KEY_STATUS, result.status)
            .putLong(KEY_EXPIRES_AT, result.expiresAtMillis)
            .putLong(KEY_CHECKED_AT, checkedAtMillis)
            .apply()
    }

    fun canUseOffline(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (!preferences.getBoolean(KEY_ALLOWED, false)) return false
        val checkedAt = preferences.getLong(KEY_CHECKED_AT, 0L)
        // Example: a check at time 0 read back 73 hours later is past the 72-hour grace window, so
        // offline use is refused. A missing check time also refuses.
        if (checkedAt <= 0L || nowMillis - checkedAt > OFFLINE_GRACE_MILLIS) return false
        val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
        // An expiry of zero or less counts as no expiry.
        return expiresAt <= 0L || nowMillis < expiresAt
    }

    companion object {
        private const val PREFS = "allarix_license"
        private const val KEY_ALLOWED = "allowed"
        private const val KEY_STATUS = "status"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_CHECKED_AT = "checked_at"
        private const val OFFLINE_GRACE_MILLIS = 72L * 60L * 60L * 1000L
    }
}
