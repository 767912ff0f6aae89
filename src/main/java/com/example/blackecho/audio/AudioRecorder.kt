/*
 * Records microphone audio to an MPEG-4 file with AAC encoding. start configures a new
 * MediaRecorder and keeps it only if it starts, and stop ends, frees and clears it.
 */
package com.example.blackecho.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null

    /**
     * API 31 and above take a Context; older releases only offer the deprecated no-argument
     * constructor.
     */
    private fun createRecorder(): MediaRecorder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
    }

    /** Whether the recording started. */
    fun start(outputFile: File): Boolean {
        val r = createRecorder()
        // MediaRecorder needs this order: audio source, then output format, then encoder and file,
        // then prepare and start.
        r.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(outputFile.absolutePath)
            try {
                prepare()
                start()
                recorder = this
            } catch (e: IOException) {
                e.printStackTrace()
                // A recorder that failed to prepare lets the microphone go.
                release()
            }
        }
        // True only when this call's recorder was stored; on failure recorder keeps its earlier
        // value, so the identity check fails.
        return recorder === r
    }

    fun stop() {
        recorder?.apply {
            try {
                stop()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Released even when stop throws, as it does when no audio was captured yet.
                reset()
                release()
            }
        }
        // Cleared after release so that a second stop does nothing.
        recorder = null
    }
}
