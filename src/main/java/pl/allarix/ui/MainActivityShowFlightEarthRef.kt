/*
 * Turns a MainActivity into a no-argument callback that calls showFlightEarthSelection each time
 * the reference is invoked.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityShowFlightEarthRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "showFlightEarthSelection",
    "showFlightEarthSelection()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).showFlightEarthSelection()
    }
}
