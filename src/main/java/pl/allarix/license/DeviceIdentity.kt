/*
 * Derives a stable, hashed device identifier. The source is the platform ANDROID_ID prefixed with
 * the package name, or, when no ANDROID_ID is available, a random UUID kept in private
 * preferences.
 */
package pl.allarix.license

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

object DeviceIdentity {
    private const val PREFS = "allarix_device_identity"
    private const val KEY_FALLBACK_ID = "fallback_id"

    fun id(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
            ?.trim()
            .orEmpty()
        val source = if (androidId.isNotBlank()) {
            "${context.packageName}:$androidId"
        } else {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The UUID is generated and saved only when none is stored yet, so later calls hash
            // the same string.
            preferences.getString(KEY_FALLBACK_ID, null) ?: UUID.randomUUID().toString().also { value ->
                preferences.edit().putString(KEY_FALLBACK_ID, value).apply()
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        // Keeps the first 32 hex characters, which is 128 of the 256 digest bits.
        return "fmpg-${digest.take(32)}"
    }
}
