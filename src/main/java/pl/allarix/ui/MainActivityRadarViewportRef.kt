/*
 * Binds a MainActivity to a five-argument callback that passes a GeoPosition, a Double and three
 * Float values to onRadarViewportChanged in the same order.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.FunctionReferenceImpl
import pl.allarix.model.GeoPosition

private class MainActivityRadarViewportRef(receiver: Any) : FunctionReferenceImpl(
    5,
    receiver,
    MainActivity::class.java,
    "onRadarViewportChanged",
    "onRadarViewportChanged(Lpl/allarix/model/GeoPosition;DFFF)V",
    0
), Function5<GeoPosition, Double, Float, Float, Float, Unit> {
    /**
     * Arguments go through positionally, so swapping two of the Float values at a call site is not
     * caught by the types.
     */
    override fun invoke(origin: GeoPosition, rangeMeters: Double, topLeftY: Float, bottomRightX: Float, bottomRightY: Float) {
        (receiver as MainActivity).onRadarViewportChanged(origin, rangeMeters, topLeftY, bottomRightX, bottomRightY)
    }
}
