/*
 * Holds the outcome of one device license check, including an optional admin message.
 */
package pl.allarix.license

data class AppLicenseResult(
    val deviceId: String,
    val allowed: Boolean,
    val status: String,
    val expiresAtMillis: Long,
    val message: String,
    val adminMessage: AppAdminMessage? = null,
)
