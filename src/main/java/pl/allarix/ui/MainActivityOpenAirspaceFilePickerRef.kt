/*
 * Wraps a MainActivity as a no-argument callback that calls openAirspaceFilePicker, so a button
 * handler can open the picker without knowing the activity.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityOpenAirspaceFilePickerRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "openAirspaceFilePicker",
    "openAirspaceFilePicker()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).openAirspaceFilePicker()
    }
}
