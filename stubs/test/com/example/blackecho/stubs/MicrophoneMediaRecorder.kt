package com.example.blackecho.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Stand-in for the device's microphone (test side only): Robolectric's MediaRecorder records
 * nothing, so this shadow writes what a quiet room gives, 8 kHz 8-bit silence for as long as the
 * recording ran, to the output file when it stops.
 */
@Implements(MediaRecorder::class)
class MicrophoneMediaRecorder : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val samples = (SystemClock.uptimeMillis() - startedAt) * 8
        File(outputPath).writeBytes(ByteArray(samples.toInt()) { 0x80.toByte() })
    }
}
