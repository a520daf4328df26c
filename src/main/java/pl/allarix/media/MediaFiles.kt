/*
 * Files of the camera. next hands out a new, timestamped file in the app's own media folder, where
 * photos and videos are finished. combine muxes the encoded video track and the recorded audio
 * track into one MP4 without re-encoding. publish copies a finished file into the public
 * Download/mojeMediaPPG folder (MediaStore on Android 10 and later, the public folder plus a media
 * scan before that) and then removes the working copy. diagnosticFile places the JSON report of a
 * recording. Every failure throws; the callers turn it into the message shown to the user.
 */
package pl.allarix.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.allarix.recording.FlightRecordingWriter

object MediaFiles {
    const val DIRECTORY = "mojeMediaPPG"
    private const val MIN_BUFFER_SIZE = 1024 * 1024

    @Synchronized
    fun next(context: Context, extension: String): File {
        val folder = folder(context, "media")
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(Date())
        // A name already taken in the same millisecond gets a counter: PPG_..._SSS_2.jpg.
        var file = File(folder, "PPG_$stamp.$extension")
        var index = 2
        while (file.exists()) file = File(folder, "PPG_${stamp}_${index++}.$extension")
        return file
    }

    fun diagnosticFile(context: Context, mediaName: String): File =
        File(folder(context, "diagnostics"), "$mediaName.json")

    fun publish(context: Context, file: File): SavedMedia {
        val mimeType = if (file.extension.equals("mp4", ignoreCase = true)) "video/mp4" else "image/jpeg"
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toDownloads(context, file, mimeType)
        } else {
            toPublicFolder(context, file, mimeType)
        }
        // The working copy goes only after the public copy is complete.
        file.delete()
        return SavedMedia(uri, "${Environment.DIRECTORY_DOWNLOADS}/$DIRECTORY/${file.name}")
    }

    /** Copies the video samples of [video] and the audio samples of [audio] into [output]. */
    fun combine(video: File, audio: File, output: File, rotationDegrees: Int) {
        val videoSource = MediaExtractor()
        val audioSource = MediaExtractor()
        var muxer: MediaMuxer? = null
        var started = false
        try {
            videoSource.setDataSource(video.absolutePath)
            audioSource.setDataSource(audio.absolutePath)
            val videoTrack = track(videoSource, "video/") ?: throw IOException("Nagranie nie zawiera obrazu")
            val audioTrack = track(audioSource, "audio/") ?: throw IOException("Nagranie nie zawiera dźwięku")
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // The muxer does not take the rotation from the source, so it is set again here.
            muxer.setOrientationHint(rotationDegrees)
            val videoOut = muxer.addTrack(videoSource.getTrackFormat(videoTrack))
            val audioOut = muxer.addTrack(audioSource.getTrackFormat(audioTrack))
            muxer.start()
            started = true
            val buffer = ByteBuffer.allocateDirect(
                maxOf(bufferSize(videoSource.getTrackFormat(videoTrack)), bufferSize(audioSource.getTrackFormat(audioTrack)))
            )
            val videoEndUs = copy(videoSource, videoTrack, muxer, videoOut, buffer, Long.MAX_VALUE)
            // Audio that outlasts the picture is cut at the last video frame.
            copy(audioSource, audioTrack, muxer, audioOut, buffer, videoEndUs)
            muxer.stop()
            started = false
        } catch (error: Throwable) {
            output.delete()
            throw error
        } finally {
            videoSource.release()
            audioSource.release()
            if (started) runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
        }
    }

    private fun track(extractor: MediaExtractor, prefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
        }

    private fun bufferSize(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceAtLeast(MIN_BUFFER_SIZE)
        } else MIN_BUFFER_SIZE

    /** Returns the time of the last sample written, or -1 when none was. */
    private fun copy(
        extractor: MediaExtractor,
        track: Int,
        muxer: MediaMuxer,
        outputTrack: Int,
        buffer: ByteBuffer,
        endUs: Long,
    ): Long {
        extractor.selectTrack(track)
        val info = MediaCodec.BufferInfo()
        var lastUs = -1L
        while (true) {
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0 || extractor.sampleTime > endUs) break
            info.offset = 0
            info.size = size
            info.presentationTimeUs = extractor.sampleTime
            info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                MediaCodec.BUFFER_FLAG_KEY_FRAME
            } else 0
            muxer.writeSampleData(outputTrack, buffer, info)
            lastUs = maxOf(lastUs, info.presentationTimeUs)
            extractor.advance()
        }
        return lastUs
    }

    private fun toDownloads(context: Context, file: File, mimeType: String): Uri =
        FlightRecordingWriter.writeToDownloads(context, file.name, mimeType, DIRECTORY, "pliku ${file.name}") { output ->
            file.inputStream().use { it.copyTo(output) }
        }

    private fun toPublicFolder(context: Context, file: File, mimeType: String): Uri {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DIRECTORY)
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Nie udało się utworzyć katalogu $DIRECTORY")
        val target = file.copyTo(File(folder, file.name), overwrite = true)
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeType), null)
        return Uri.fromFile(target)
    }

    private fun folder(context: Context, name: String): File {
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, name)
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Nie udało się utworzyć katalogu $name")
        return folder
    }
}
