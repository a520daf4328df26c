/*
 * Draws camera frames into a video encoder's input surface and lays a HUD over each one. The
 * constructor binds an EGL context to the encoder surface, builds two shader programs and two
 * textures, and exposes `inputSurface`, a Surface backed by a SurfaceTexture, for the camera to
 * write into. Each camera frame fires `render` on `handler`. It draws the camera texture, redraws
 * the HUD bitmap through `VideoHudPainter` at most every 100 ms, blends the HUD on top, stamps a
 * presentation time and swaps buffers. The first render failure stops further rendering and is
 * reported once through `onFailure`. `close` frees everything and also unwinds a constructor that
 * fails partway.
 */
package pl.allarix.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * `width` and `height` size the encoder window, the camera buffer and the HUD bitmap alike.
 * `rotation` is in degrees and only turns the HUD. `data` is read only when the HUD is redrawn,
 * not on every frame.
 */
internal class VideoHudCompositor(
    encoderSurface: Surface,
    private val width: Int,
    private val height: Int,
    private val rotation: Int,
    private val options: CameraOptions,
    private val handler: Handler,
    private val data: () -> VideoFlightData,
    private val onFailure: (Throwable) -> Unit,
    cameraSensorOrientation: Int? = null,
    frontCamera: Boolean = false,
) {
    /**
     * The EGL handles start as their "no" values so that `close` can tell which ones were actually
     * created when `init` fails partway.
     */
    private var display = EGL14.EGL_NO_DISPLAY
    private var context = EGL14.EGL_NO_CONTEXT
    private var window = EGL14.EGL_NO_SURFACE
    /**
     * `textures[0]` is the external camera texture and `textures[1]` is the 2D HUD texture.
     */
    private val textures = IntArray(2)
    private val painter = VideoHudPainter()
    private val textureMatrix = FloatArray(16)
    /**
     * These are reused every frame so that applying the sensor correction needs no new allocation.
     */
    private val correctedTextureMatrix = FloatArray(16)
    // Korekta orientacji sensora dla macierzy tekstury kamery.
    private val sensorCorrection = cameraSensorOrientation
        ?.let { CameraTextureTransform.rawSensorCorrection(it, frontCamera) }
    /**
     * The HUD coordinates need no transform, so the HUD is drawn with this identity matrix.
     */
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * A full-screen triangle strip in clip space, in the order bottom-left, bottom-right,
     * top-left, top-right.
     */
    private val quad = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val cameraUv = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    /**
     * V is flipped compared with `cameraUv`. Bitmap row 0 is uploaded as texture row 0, so this
     * puts the top of the bitmap at the top of the frame.
     */
    private val hudUv = floats(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
    private var cameraProgram = 0
    private var hudProgram = 0
    private var bitmap: Bitmap? = null
    private var hudCanvas: Canvas? = null
    private var cameraTexture: SurfaceTexture? = null
    private var cameraSurface: Surface? = null
    /**
     * The previous presentation time, kept so that each timestamp can be forced past it.
     */
    private var lastPresentationNs = 0L
    /**
     * Zero means "never drawn" and forces the HUD to be redrawn on the next frame.
     */
    private var lastHudNs = 0L
    /**
     * Gates the frame listener. It is cleared on a render failure and on `close`.
     */
    private var active = false

    var indicatorsEnabled = options.indicatorsEnabled
        set(value) {
            field = value
            // Wyzerowanie zegara wymusza odświeżenie nakładki przy następnej klatce.
            lastHudNs = 0L
        }
    /**
     * Only `render` increments this, and only after a successful swap. While it is zero, the first
     * frame logs its transform once.
     */
    @Volatile var renderedFrames = 0L
        private set
    /**
     * Throws `IllegalStateException` after `close`, because `cameraSurface` is null by then.
     */
    val inputSurface get() = checkNotNull(cameraSurface)

    /**
     * The order is display, config, context, window, make current. Shaders, textures and the
     * bitmap upload need a current context, so they come last; the context is then released.
     */
    init {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            check(display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 0)) {
                "Nie można uruchomić grafiki wideo"
            }
            // `EGL_RECORDABLE_ANDROID` asks for a config that can render into a video encoder
            // surface. The config is 8-bit RGB and requests no alpha channel.
            val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            check(
                EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0,
            ) { "Brak trybu grafiki do nagrywania" }
            val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
            context = EGL14.eglCreateContext(
                display,
                configs[0],
                EGL14.EGL_NO_CONTEXT,
                contextAttributes,
                0,
            )
            window = EGL14.eglCreateWindowSurface(
                display,
                configs[0],
                encoderSurface,
                intArrayOf(EGL14.EGL_NONE),
                0,
            )
            check(
                context != EGL14.EGL_NO_CONTEXT && window != EGL14.EGL_NO_SURFACE &&
                    EGL14.eglMakeCurrent(display, window, window, context),
            ) { "Nie można przygotować nakładki wideo" }
            cameraProgram = program(VERTEX, CAMERA_FRAGMENT)
            hudProgram = program(VERTEX, HUD_FRAGMENT)
            GLES20.glGenTextures(2, textures, 0)
            configureTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
            configureTexture(GLES20.GL_TEXTURE_2D, textures[1])
            // The first full `texImage2D` allocates texture storage at the output size, so that
            // `render` can update it in place with `texSubImage2D`.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { hudBitmap ->
                hudCanvas = Canvas(hudBitmap)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, hudBitmap, 0)
            }
            val texture = SurfaceTexture(textures[0])
            // The camera then delivers buffers at the same size as the encoder output.
            texture.setDefaultBufferSize(width, height)
            // The listener runs on `handler`'s thread, so every render call and every GL call it
            // makes happens there. `active` is cleared before `onFailure` is called, so later
            // frames are ignored.
            texture.setOnFrameAvailableListener({
                if (active) runCatching { render() }.onFailure {
                    active = false
                    onFailure(it)
                }
            }, handler)
            cameraTexture = texture
            cameraSurface = Surface(texture)
            // Released from this thread, so that render can make the context current on the
            // handler's thread.
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            active = true
        } catch (failure: Throwable) {
            close()
            throw failure
        }
    }

    private fun render() {
        // Returns quietly once `close` has nulled the texture.
        val texture = cameraTexture ?: return
        // The constructor released the context, so it is made current on the handler thread
        // before any GL call.
        check(EGL14.eglMakeCurrent(display, window, window, context)) { "Utracono grafikę nagrania" }
        // Pobiera najnowszą klatkę kamery do tekstury używanej przez shader kamery.
        texture.updateTexImage()
        texture.getTransformMatrix(textureMatrix)
        if (renderedFrames == 0L) {
            Log.i(
                "FindMeVideoTransform",
                "sensorCorrection=${sensorCorrection != null} surfaceMatrix=${textureMatrix.contentToString()}",
            )
        }
        // The product is `textureMatrix × rawMatrix`, and the shader computes `uMatrix ×
        // aTexCoord`. So the sensor correction is applied to the coordinates first and the surface
        // transform second.
        val sourceMatrix = sensorCorrection?.let { rawMatrix ->
            Matrix.multiplyMM(correctedTextureMatrix, 0, textureMatrix, 0, rawMatrix, 0)
            correctedTextureMatrix
        } ?: textureMatrix
        GLES20.glViewport(0, 0, width, height)
        // The camera draw is opaque and covers the whole viewport, replacing the previous frame.
        GLES20.glDisable(GLES20.GL_BLEND)
        draw(cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0], cameraUv, sourceMatrix)
        val now = SystemClock.elapsedRealtimeNanos()
        // At 30 fps (about 33 ms a frame), the 100 ms limit means a redraw roughly every third
        // frame. In between, the texture keeps its last content and is only blended again.
        if (lastHudNs == 0L || now - lastHudNs >= HUD_REFRESH_NS) {
            val canvas = checkNotNull(hudCanvas)
            // The clear makes the bitmap fully transparent, so every area the painter leaves
            // untouched shows the camera.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Example with `rotation` 90 and a 1920×1080 output: the upright size is 1080×1920.
            // The canvas moves to (960, 540), turns by −90° and moves by (−540, −960), so the
            // painter lays out a portrait 1080×1920 scene that lands turned inside the landscape
            // bitmap.
            val uprightWidth = if (rotation % 180 == 0) width else height
            val uprightHeight = if (rotation % 180 == 0) height else width
            canvas.save()
            canvas.translate(width / 2f, height / 2f)
            canvas.rotate(-rotation.toFloat())
            canvas.translate(-uprightWidth / 2f, -uprightHeight / 2f)
            painter.draw(
                canvas,
                uprightWidth.toFloat(),
                uprightHeight.toFloat(),
                data(),
                options,
                indicatorsEnabled,
            )
            canvas.restore()
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
            // Overwrites the existing texture storage with the freshly painted bitmap.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap)
            lastHudNs = now
        }
        GLES20.glEnable(GLES20.GL_BLEND)
        // `GL_ONE` with `ONE_MINUS_SRC_ALPHA` is blending for premultiplied alpha, which is how
        // `GLUtils` uploads ARGB_8888 bitmaps.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        draw(hudProgram, GLES20.GL_TEXTURE_2D, textures[1], hudUv, identity)
        GLES20.glDisable(GLES20.GL_BLEND)
        // Any pending GL error throws here, which makes the listener stop rendering and report the
        // failure.
        check(GLES20.glGetError() == GLES20.GL_NO_ERROR) {
            "Błąd rysowania wskaźników wideo"
        }
        // Keeps presentation times strictly increasing. For example, a previous time of 1000 ns
        // and a camera timestamp of 1000 ns give 1001 ns.
        val presentationNs = texture.timestamp.coerceAtLeast(lastPresentationNs + 1L)
        check(
            EGLExt.eglPresentationTimeANDROID(display, window, presentationNs) &&
                EGL14.eglSwapBuffers(display, window),
        ) { "Nie można przekazać klatki do nagrania" }
        lastPresentationNs = presentationNs
        renderedFrames++
    }

    /**
     * Both programs share the vertex shader, so the attribute and uniform names are the same. The
     * texture is always bound on unit 0. The attributes are disabled afterwards so the next draw
     * starts from a clean state.
     */
    private fun draw(
        program: Int,
        target: Int,
        texture: Int,
        uv: FloatBuffer,
        matrix: FloatArray,
    ) {
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val coordinate = GLES20.glGetAttribLocation(program, "aTexCoord")
        quad.position(0)
        uv.position(0)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glEnableVertexAttribArray(coordinate)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, uv)
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(program, "uMatrix"),
            1,
            false,
            matrix,
            0,
        )
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(coordinate)
    }

    /**
     * Safe to call again: the second call finds null or "no" values everywhere. The listener is
     * detached first so no frame renders during teardown. The context is made current to delete GL
     * objects, then unbound before the surface and context are destroyed.
     */
    fun close() {
        active = false
        cameraTexture?.setOnFrameAvailableListener(null)
        cameraSurface?.release()
        cameraSurface = null
        cameraTexture?.release()
        cameraTexture = null
        if (display != EGL14.EGL_NO_DISPLAY) {
            if (context != EGL14.EGL_NO_CONTEXT && window != EGL14.EGL_NO_SURFACE) {
                EGL14.eglMakeCurrent(display, window, window, context)
                GLES20.glDeleteTextures(2, textures, 0)
                if (cameraProgram != 0) GLES20.glDeleteProgram(cameraProgram)
                if (hudProgram != 0) GLES20.glDeleteProgram(hudProgram)
            }
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            if (window != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, window)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        window = EGL14.EGL_NO_SURFACE
        bitmap?.recycle()
        bitmap = null
        hudCanvas = null
    }

    /**
     * Linear filtering with clamp-to-edge and no mipmaps, which suits both the external texture
     * and a 2D texture whose size is not a power of two.
     */
    private fun configureTexture(target: Int, id: Int) {
        GLES20.glBindTexture(target, id)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * The shaders are deleted right after linking. A link failure throws with the program's info
     * log as the message.
     */
    private fun program(vertex: String, fragment: String): Int {
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertex)
        val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment)
        return GLES20.glCreateProgram().also { program ->
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, fragmentShader)
            GLES20.glLinkProgram(program)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
            check(linked[0] != 0) { GLES20.glGetProgramInfoLog(program) }
        }
    }

    companion object {
        /**
         * 100,000,000 ns is 100 ms, so the HUD is repainted at most ten times a second.
         */
        private const val HUD_REFRESH_NS = 100_000_000L
        /**
         * The position passes through unchanged. The texture coordinate is multiplied by `uMatrix`
         * and only its `xy` is kept.
         */
        private const val VERTEX =
            "attribute vec4 aPosition; attribute vec4 aTexCoord; uniform mat4 uMatrix; varying vec2 vTexCoord; void main(){gl_Position=aPosition;vTexCoord=(uMatrix*aTexCoord).xy;}"
        /**
         * Sampling the camera's external texture needs the OES image-external extension and
         * `samplerExternalOES`.
         */
        private const val CAMERA_FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float; uniform samplerExternalOES uTexture; varying vec2 vTexCoord; void main(){gl_FragColor=texture2D(uTexture,vTexCoord);}"
        private const val HUD_FRAGMENT =
            "precision mediump float; uniform sampler2D uTexture; varying vec2 vTexCoord; void main(){gl_FragColor=texture2D(uTexture,vTexCoord);}"

        /**
         * A direct buffer in native byte order, at 4 bytes per float, so GL can read the vertex
         * data. The position is reset to 0 before the buffer is returned.
         */
        private fun floats(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .apply { put(values); position(0) }

        /**
         * On a compile failure, the shader is deleted while the error message is built, and the
         * message includes the compiler log.
         */
        private fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            check(compiled[0] != 0) {
                "Shader wideo: " + GLES20.glGetShaderInfoLog(shader).also { GLES20.glDeleteShader(shader) }
            }
            return shader
        }
    }
}
