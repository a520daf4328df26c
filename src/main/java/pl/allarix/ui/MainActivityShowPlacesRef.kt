/*
 * Packs a MainActivity into a no-argument callback that calls showPlacesManagementDialog, for code
 * that accepts a plain Function0.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityShowPlacesRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "showPlacesManagementDialog",
    "showPlacesManagementDialog()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).showPlacesManagementDialog()
    }
}
