/*
 * Binds updateTransparencyLabel to one TextView as an (Int) -> Unit percent callback.
 */
package pl.allarix.ui

import android.widget.TextView

internal class TransparencyLabelUpdater(
    private val transparencyText: TextView,
) : (Int) -> Unit {
    override fun invoke(percent: Int) { updateTransparencyLabel(transparencyText, percent) }
}
