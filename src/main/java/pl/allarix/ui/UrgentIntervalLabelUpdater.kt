/*
 * Binds updateUrgentIntervalLabel to one TextView as an (Int) -> Unit seconds callback.
 */
package pl.allarix.ui

import android.widget.TextView

internal class UrgentIntervalLabelUpdater(private val urgentIntervalLabel: TextView) : (Int) -> Unit {
    override fun invoke(seconds: Int) { updateUrgentIntervalLabel(urgentIntervalLabel, seconds) }
}
