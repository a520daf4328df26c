/*
 * Turns a MainActivity into a no-argument callback that calls closeApplicationCompletely, so code
 * that only accepts a Function0 can trigger it.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityCloseApplicationRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "closeApplicationCompletely",
    "closeApplicationCompletely()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).closeApplicationCompletely()
    }
}
