/*
 * Shapes the sound of an audio session with an Equalizer and a Virtualizer bound to its session
 * id. applyPreset discards the previous pair, builds new effects, sets band levels and strength
 * for the preset, then publishes it through currentPreset. release drops the pair, and the
 * singleton holds one pair shared by all callers.
 */
package com.example.blackecho.audio

import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VoiceChanger {
    private var equalizer: Equalizer? = null
    private var virtualizer: Virtualizer? = null
    /**
     * Starts at HACKER, though no effect exists until applyPreset runs.
     */
    private val _currentPreset = MutableStateFlow(VoicePreset.HACKER)
    val currentPreset: StateFlow<VoicePreset> = _currentPreset.asStateFlow()

    enum class VoicePreset {
        NORMAL, HACKER, ROBOTIC, DEEP, HIGH, DISTORTED
    }

    fun applyPreset(audioSessionId: Int, preset: VoicePreset) {
        try {
            // Re-initialize for the current session
            equalizer?.release()
            virtualizer?.release()
            
            // Integer.MAX_VALUE is the priority argument, the highest possible, so this instance
            // asks for control of the effect.
            equalizer = Equalizer(Integer.MAX_VALUE, audioSessionId).apply { enabled = true }
            virtualizer = Virtualizer(Integer.MAX_VALUE, audioSessionId).apply { enabled = true }

            val eq = equalizer ?: return
            val virt = virtualizer ?: return

            when (preset) {
                VoicePreset.HACKER -> {
                    // Each band is sorted by the value getCenterFreq reports: under 200 gets +1000
                    // millibels, under 2000 gets -500, and the rest get +500.
                    for (i in 0 until eq.numberOfBands) {
                        val freq = eq.getCenterFreq(i.toShort())
                        if (freq < 200) eq.setBandLevel(i.toShort(), 1000) // Boost Bass
                        else if (freq < 2000) eq.setBandLevel(i.toShort(), -500) // Cut Mids
                        else eq.setBandLevel(i.toShort(), 500) // Boost Treble
                    }
                    virt.setStrength(5000)
                }
                VoicePreset.ROBOTIC -> {
                    // Extreme cuts for robotic sound
                    for (i in 0 until eq.numberOfBands) {
                        val freq = eq.getCenterFreq(i.toShort())
                        if (freq < 500) eq.setBandLevel(i.toShort(), 2000)
                        else if (freq < 3000) eq.setBandLevel(i.toShort(), -1000)
                        else eq.setBandLevel(i.toShort(), 1500)
                    }
                    virt.setStrength(8000)
                }
                VoicePreset.DEEP -> {
                    for (i in 0 until eq.numberOfBands) {
                        if (eq.getCenterFreq(i.toShort()) < 500) eq.setBandLevel(i.toShort(), 1500)
                    }
                    virt.setStrength(3000)
                }
                VoicePreset.HIGH -> {
                    for (i in 0 until eq.numberOfBands) {
                        if (eq.getCenterFreq(i.toShort()) > 2000) eq.setBandLevel(i.toShort(), 1500)
                    }
                    virt.setStrength(2000)
                }
                VoicePreset.NORMAL -> {
                    for (i in 0 until eq.numberOfBands) eq.setBandLevel(i.toShort(), 0)
                    virt.setStrength(0)
                }
                VoicePreset.DISTORTED -> {
                    // The bands alternate by index: on a five-band equalizer, bands 0, 2 and 4 get
                    // +2000 and bands 1 and 3 get -2000.
                    for (i in 0 until eq.numberOfBands) eq.setBandLevel(i.toShort(), (if (i % 2 == 0) 2000 else -2000).toShort())
                    virt.setStrength(10000)
                }
            }
            // Reached only if every call above succeeded; a thrown exception leaves the published
            // preset unchanged.
            _currentPreset.value = preset
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun setPreset(preset: VoicePreset) {
        // Only updates the state; no effect is applied here
        _currentPreset.value = preset
    }

    fun release() {
        equalizer?.release()
        virtualizer?.release()
        // Nulled so that a later applyPreset does not release these effects again.
        equalizer = null
        virtualizer = null
    }
}
