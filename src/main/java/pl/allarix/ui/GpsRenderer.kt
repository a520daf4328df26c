/*
 * Adapts the top-level renderGps into a no-argument function object, bound to a snapshot supplier
 * and the three TextViews it writes.
 */
package pl.allarix.ui

import android.widget.TextView
import pl.allarix.model.FlightSnapshot

internal class GpsRenderer(
    private val snapshotProvider: () -> FlightSnapshot,
    private val currentGps: TextView,
    private val heightAccuracy: TextView,
    private val horizontalAccuracy: TextView,
) : () -> Unit {
    override fun invoke() { renderGps(snapshotProvider, currentGps, heightAccuracy, horizontalAccuracy) }
}
