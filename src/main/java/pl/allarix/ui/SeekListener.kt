/*
 * Reduces the SeekBar listener interface to a single progress callback.
 */
package pl.allarix.ui

import android.widget.SeekBar

/** SeekBar listener that forwards every progress change to a callback. */
class SeekListener(
    private val onChanged: (progress: Int) -> Unit,
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Fires for user drags and programmatic setProgress alike, because fromUser is not checked.
     */
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) = onChanged(progress)
    override fun onStartTrackingTouch(bar: SeekBar?) = Unit
    override fun onStopTrackingTouch(bar: SeekBar?) = Unit
}
