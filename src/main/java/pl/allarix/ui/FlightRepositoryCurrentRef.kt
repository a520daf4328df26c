/*
 * Adapts a FlightRepository into a no-argument function that returns its current FlightSnapshot,
 * so code holding only a Function0 can read the latest snapshot when needed.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import pl.allarix.data.FlightRepository
import pl.allarix.model.FlightSnapshot

private class FlightRepositoryCurrentRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    FlightRepository::class.java,
    "current",
    "current()Lpl/allarix/model/FlightSnapshot;",
    0
), Function0<FlightSnapshot> {
    override fun invoke(): FlightSnapshot = (receiver as FlightRepository).current()
}
