/*
 * Records in a separate SharedPreferences file whether onboarding has been completed. The flag
 * reads false until markOnboardingCompleted sets it to true, and nothing here resets it.
 */
package pl.allarix.persistence

import android.content.Context

class WelcomeMessageStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun isOnboardingCompleted(): Boolean = preferences.getBoolean(KEY_ONBOARDING_COMPLETED, false)

    fun markOnboardingCompleted() {
        preferences.edit().putBoolean(KEY_ONBOARDING_COMPLETED, true).apply()
    }

    companion object {
        private const val PREFERENCES = "allarix_welcome_message"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
    }
}
