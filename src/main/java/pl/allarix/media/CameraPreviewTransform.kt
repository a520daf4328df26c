/*
 * Builds a view matrix that fits the camera buffer inside a width-by-height view, centered and
 * rotated against the display rotation.
 */
package pl.allarix.media

import android.graphics.Matrix
import android.util.Size
import kotlin.math.min

object CameraPreviewTransform {
    fun matrix(
        width: Int,
        height: Int,
        buffer: Size,
        sensor: Int,
        displayDegrees: Int,
    ): Matrix {
        val sourceWidth = if (sensor % 180 == 0) buffer.width else buffer.height
        val sourceHeight = if (sensor % 180 == 0) buffer.height else buffer.width
        val scaledWidth = if (displayDegrees % 180 == 0) sourceWidth else sourceHeight
        val scaledHeight = if (displayDegrees % 180 == 0) sourceHeight else sourceWidth
        // Taking the smaller ratio keeps the whole image visible. For a 1080x1920 view and a
        // 1920x1080 buffer with sensor 90 and display 0, the source is 1080x1920 and the scale is
        // 1.
        val scale = min(width.toFloat() / scaledWidth, height.toFloat() / scaledHeight)

        return Matrix().apply {
            setScale(sourceWidth.toFloat() / width, sourceHeight.toFloat() / height)
            postTranslate(-sourceWidth / 2f, -sourceHeight / 2f)
            postRotate(-displayDegrees.toFloat())
            postScale(scale, scale)
            postTranslate(width / 2f, height / 2f)
        }
    }
}
