/*
 * Wraps a MainActivity as a no-argument callback that calls showContactDialog each time the
 * reference is invoked.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityShowContactDialogRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "showContactDialog",
    "showContactDialog()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).showContactDialog()
    }
}
