/*
 * Binds updateIntervalLabel to one TextView as an (Int) -> Unit seconds callback.
 */
package pl.allarix.ui

import android.widget.TextView

internal class IntervalLabelUpdater(private val intervalLabel: TextView) : (Int) -> Unit {
    override fun invoke(seconds: Int) { updateIntervalLabel(intervalLabel, seconds) }
}
