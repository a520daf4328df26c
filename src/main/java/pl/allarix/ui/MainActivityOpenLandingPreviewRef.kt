/*
 * Wraps a MainActivity as a no-argument callback that calls openLandingPreview whenever the
 * reference is invoked.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityOpenLandingPreviewRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "openLandingPreview",
    "openLandingPreview()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).openLandingPreview()
    }
}
