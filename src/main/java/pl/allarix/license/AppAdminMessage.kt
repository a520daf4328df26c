/*
 * A message from the licence server to show to the user once.
 */
package pl.allarix.license

data class AppAdminMessage(
    val id: String,
    val title: String,
    val text: String,
)
