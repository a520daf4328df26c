/*
 * Adapts SeekBar's three-callback listener to one lambda, which runs on every progress change
 * whether or not the user made it.
 */
package pl.allarix.ui

import android.widget.SeekBar

class SimpleSeekListener(private val onChange: () -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = onChange()

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // No action is required before a seek gesture begins.
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // No action is required after a seek gesture finishes.
    }
}
