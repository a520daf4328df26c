/*
 * Exposes saveStartFromCurrentPosition of a MainActivity as a no-argument function and hands its
 * Boolean result back unchanged to the caller.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivitySaveStartRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "saveStartFromCurrentPosition",
    "saveStartFromCurrentPosition()Z",
    0
), Function0<Boolean> {
    override fun invoke(): Boolean = (receiver as MainActivity).saveStartFromCurrentPosition()
}
