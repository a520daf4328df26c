/*
 * Refreshes the landing controls once a second while the dialog shows, reposting itself through
 * the content view.
 */
package pl.allarix.ui

import android.app.AlertDialog
import android.widget.LinearLayout

internal class RefreshGpsRunnable(
    private val dialog: AlertDialog,
    private val landing: SettingsDialog.LandingControls,
    private val content: LinearLayout,
) : Runnable {
    override fun run() {
        // Ends the loop once the dialog is closed. Otherwise it would keep reposting.
        if (!dialog.isShowing) return
        landing.refresh(); content.postDelayed(this, 1_000L)
    }
}
