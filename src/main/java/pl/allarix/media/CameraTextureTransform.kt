/*
 * Builds a column-major 4x4 texture matrix that undoes sensor rotation and front-camera mirroring
 * in unit-square texture coordinates.
 */
package pl.allarix.media

import android.opengl.Matrix

object CameraTextureTransform {
    /**
     * Applies the sensor rotation (mirrored for front cameras) on top of a Y flip, inverts the
     * result and multiplies the inverse by a Y flip.
     */
    fun rawSensorCorrection(sensorOrientation: Int, front: Boolean): FloatArray {
        val correction = flipY().also {
            // Rotating about (0.5, 0.5) maps the unit square onto itself.
            Matrix.translateM(it, 0, 0.5f, 0.5f, 0f)
            Matrix.rotateM(it, 0, sensorOrientation.toFloat(), 0f, 0f, 1f)
            Matrix.translateM(it, 0, -0.5f, -0.5f, 0f)
            if (front) {
                // Translating by 1 and then negating x maps x to 1 - x.
                Matrix.translateM(it, 0, 1f, 0f, 0f)
                Matrix.scaleM(it, 0, -1f, 1f, 1f)
            }
        }
        val inverse = FloatArray(16)
        check(Matrix.invertM(inverse, 0, correction, 0))
        val surfaceTextureYFlip = flipY()
        Matrix.multiplyMM(correction, 0, inverse, 0, surfaceTextureYFlip, 0)
        return correction
    }

    /**
     * Maps y to 1 - y.
     */
    private fun flipY(): FloatArray = FloatArray(16).also {
        Matrix.setIdentityM(it, 0)
        Matrix.translateM(it, 0, 0f, 1f, 0f)
        Matrix.scaleM(it, 0, 1f, -1f, 1f)
    }
}
