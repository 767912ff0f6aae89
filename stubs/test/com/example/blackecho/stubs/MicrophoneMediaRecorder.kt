/*
 * Writes raw 8-bit samples with no container, where a real MediaRecorder encodes audio in the
 * configured output format.
 */
package com.example.blackecho.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Stand-in for the device's microphone (test side only): Robolectric's MediaRecorder records
 * nothing, so this shadow writes what a quiet room gives, 8 kHz 8-bit silence for as long as the
 * recording ran, to the output file when it stops. Like a device, it fails prepare when the output
 * file can't be opened, and stop when no audio was captured yet.
 */
@Implements(MediaRecorder::class)
class MicrophoneMediaRecorder : ShadowMediaRecorder() {
    private var startedAt = 0L

    companion object {
        /** The recorder prepared last, so a test can see whether it was released. */
        var last: MicrophoneMediaRecorder? = null
    }

    @Implementation
    override fun prepare() {
        last = this
        if (File(outputPath).parentFile?.isDirectory != true) throw IOException("cannot open $outputPath")
        super.prepare()
    }

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        if (SystemClock.uptimeMillis() == startedAt) throw RuntimeException("stop failed: no audio captured")
        super.stop()
        val samples = (SystemClock.uptimeMillis() - startedAt) * 8
        File(outputPath).writeBytes(ByteArray(samples.toInt()) { 0x80.toByte() })
    }
}
