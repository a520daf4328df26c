/*
 * Binds a FlightRepository to a one-argument Boolean callback, so a toggle can switch the radar
 * grid setting by invoking it with the new state.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pl.allarix.data.FlightRepository

private class FlightRepositorySetRadarGridRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    FlightRepository::class.java,
    "setRadarGridEnabled",
    "setRadarGridEnabled(Z)V",
    0
), Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        (receiver as FlightRepository).setRadarGridEnabled(enabled)
    }
}
