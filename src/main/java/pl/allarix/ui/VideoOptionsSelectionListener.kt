/*
 * Ties the orientation spinner to the camera-dynamics label and seek bar by calling
 * refreshCameraDynamicsControl with all three on every selection change.
 */
package pl.allarix.ui

import android.view.View
import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

class VideoOptionsSelectionListener(
    private val orientation: Spinner,
    private val cameraDynamicsLabel: TextView,
    private val cameraDynamics: SeekBar
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
        refreshCameraDynamicsControl(orientation, cameraDynamicsLabel, cameraDynamics)

    /**
     * A cleared selection triggers the same refresh as a new choice.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) =
        refreshCameraDynamicsControl(orientation, cameraDynamicsLabel, cameraDynamics)
}
