/*
 * Keeps a next button enabled only while the pilot name field holds non-blank text, and clears any
 * error on that field as soon as the text changes.
 */
package pl.allarix.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

internal class PilotNameTextWatcher(
    private val nextButton: Button,
    private val pilotNameInput: EditText
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // Whitespace-only input counts as blank, so a name of three spaces keeps the button
        // disabled.
        nextButton.isEnabled = !text.isNullOrBlank()
        pilotNameInput.error = null
    }

    override fun afterTextChanged(text: Editable?) = Unit
}
