/*
 * Camera orientation choice, persisted by constant name, so renaming a constant changes what
 * stored values mean.
 */
package pl.allarix.media

enum class CameraOrientation { PORTRAIT, LANDSCAPE, AUTO }
