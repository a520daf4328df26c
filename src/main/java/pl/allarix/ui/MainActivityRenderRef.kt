/*
 * Wraps a MainActivity as a one-argument function that passes each FlightSnapshot it receives to
 * render, letting a snapshot source push updates to the activity.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pl.allarix.model.FlightSnapshot

private class MainActivityRenderRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "render",
    "render(Lpl/allarix/model/FlightSnapshot;)V",
    0
), Function1<FlightSnapshot, Unit> {
    override fun invoke(snapshot: FlightSnapshot) {
        (receiver as MainActivity).render(snapshot)
    }
}
