/*
 * Snaps rotations to quadrants and picks capture, output and control angles from sensor and device
 * rotation. captureAngle uses quantize and a circular distance, and its result can be passed back
 * as previous on the next call.
 */
package pl.allarix.media

import kotlin.math.min

object CameraOrientationPolicy {
    private fun normalize(degrees: Int): Int = ((degrees % 360) + 360) % 360

    /**
     * Rounds to the nearest multiple of 90, with halves going up: 44 gives 0, 45 gives 90, 315
     * gives 0.
     */
    fun quantize(degrees: Int): Int = (((normalize(degrees) + 45) / 90) * 90) % 360

    private fun distance(a: Int, b: Int): Int {
        val forward = normalize(a - b)
        return min(forward, normalize(b - a))
    }

    fun captureAngle(
        mode: CameraOrientation,
        sensor: Int,
        physical: Int,
        previous: Int? = null,
    ): Int {
        val quantized = quantize(physical)
        if (mode == CameraOrientation.AUTO) return quantized

        val desiredParity = if (mode == CameraOrientation.PORTRAIT) 90 else 0
        // With sensor 90 in PORTRAIT, pivot is 0 and candidates are 0 and 180. A quantized 90 ties
        // both, so previous is kept if it is one of them, else 0.
        val pivot = if (sensor % 180 == desiredParity) 0 else 90
        val candidates = listOf(pivot, pivot + 180)
        val minimum = candidates.minOf { distance(it, quantized) }
        val nearest = candidates.filter { distance(it, quantized) == minimum }
        return previous?.takeIf(nearest::contains) ?: nearest.first()
    }

    fun outputRotation(sensor: Int, front: Boolean, device: Int): Int {
        // Front cameras subtract the device rotation and back cameras add it: sensor 270 with
        // device 90 gives 180 for front and 0 for back.
        return normalize(sensor + if (front) -device else device)
    }

    /**
     * Negated sum of physical and display rotation in exact degrees; unlike [quantize],
     * no snapping to quadrants is applied.
     */
    fun controlsRotation(physical: Int, displayDegrees: Int): Float =
        -(normalize(physical + displayDegrees).toFloat())
}
