package com.example.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Process-wide singleton. It tracks at most one AudioTrack at a time in currentAudioTrack and one
 * playback job, and every play path replaces both.
 */
object SoundEffectManager {

    private const val TAG = "SoundEffectManager"
    private const val PREFS_NAME = "dramape_audio_prefs"
    private const val KEY_STARTUP_SOUND = "selected_startup_sound_id"

    private const val SAMPLE_RATE = 44100

    /**
     * Held only in memory, so it resets when the process restarts rather than when an activity is
     * recreated.
     */
    private var hasPlayedThisSession = false
    private var activePlaybackJob: Job? = null
    private var currentAudioTrack: AudioTrack? = null

    // Catalog of pre-defined epic cinematic sounds
    val AVAILABLE_SOUNDS = listOf(
        StartupSoundOption(
            id = "tadum",
            title = "Ta-dum Clásico",
            description = "Doble golpe cinematográfico con acordes orquestales y brillo armónico",
            category = "Cinematográfico",
            iconName = "movie"
        ),
        StartupSoundOption(
            id = "zen",
            title = "Campana Zen Suave",
            description = "Resonancia cálida y relajante estilo cuenco tibetano",
            category = "Relajante",
            iconName = "spa"
        ),
        StartupSoundOption(
            id = "pop",
            title = "Pop Chime Moderno",
            description = "Arpegio ascendente cristalino, dinámico y alegre",
            category = "Moderno",
            iconName = "notifications"
        ),
        StartupSoundOption(
            id = "swoosh",
            title = "Swoosh Épico",
            description = "Transición envolvente de acción dramática con barrido subgrave",
            category = "Acción",
            iconName = "bolt"
        ),
        StartupSoundOption(
            id = "harp",
            title = "Arpa Mágica",
            description = "Floreo pentatónico brillante de miniserie romántica",
            category = "Romance / Fantasía",
            iconName = "auto_awesome"
        ),
        StartupSoundOption(
            id = "droplet",
            title = "Gota de Agua",
            description = "Toque orgánico, sutil y minimalista de gota cristalina",
            category = "Minimalista",
            iconName = "water_drop"
        ),
        StartupSoundOption(
            id = "silent",
            title = "Silencio (Desactivado)",
            description = "Iniciar la aplicación sin reproducir ningún sonido",
            category = "Silencioso",
            iconName = "volume_off"
        )
    )

    /**
     * Retrieves selected startup sound preference from SharedPreferences.
     * Defaults to "pop" (Cristal pop chime) if none configured.
     */
    fun getSelectedSoundId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An absent key yields "pop". The elvis only satisfies getString's nullable return type.
        return prefs.getString(KEY_STARTUP_SOUND, "pop") ?: "pop"
    }

    /**
     * Stores the selected startup sound preference.
     */
    fun setSelectedSoundId(context: Context, soundId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_STARTUP_SOUND, soundId).apply()
        Log.d(TAG, "Selected startup sound set to: $soundId")
    }

    /**
     * Checks if startup sound should play (not yet played in this app session) and plays it using
     * dynamic, procedural PCM sample synthesis.
     */
    fun playStartupSound(context: Context) {
        if (hasPlayedThisSession) return
        // Set before reading the preference, so "silent" still uses up the one startup attempt,
        // and so does a playback failure.
        hasPlayedThisSession = true

        val soundId = getSelectedSoundId(context)
        // Returns without calling stopCurrentSound, so a preview that is already playing keeps
        // going.
        if (soundId == "silent") {
            Log.d(TAG, "Startup sound is set to silent.")
            return
        }

        playPcmSound(soundId)
    }

    /**
     * Plays preview sample of any specified sound option on demand.
     */
    fun previewSound(soundId: String) {
        if (soundId == "silent") {
            // Choosing "silent" as a preview stops whatever is playing, since there is nothing to
            // start.
            stopCurrentSound()
            return
        }
        playPcmSound(soundId)
    }

    /**
     * Stops and releases active AudioTrack. It holds the lock that a playback job publishes and
     * clears its track under.
     */
    private fun stopCurrentSound() = synchronized(this) {
        activePlaybackJob?.cancel()
        // stop() throws IllegalStateException on an uninitialized or already released track.
        // Swallowing it lets the new sound start anyway.
        try {
            currentAudioTrack?.stop()
            currentAudioTrack?.release()
        } catch (e: Exception) {
            // Ignore
        }
        currentAudioTrack = null
    }

    /**
     * Synthesize PCM short samples cinematically and play via native AudioTrack.
     */
    private fun playPcmSound(soundId: String) {
        // Releases the previous track before synthesizing, so two clips never overlap through this
        // object.
        stopCurrentSound()

        activePlaybackJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // 1. Synthesize PCM buffer
                val pcmData = synthesizePcmData(soundId)
                // Only "silent" produces an empty buffer, and a zero-length static track is never
                // built.
                if (pcmData.isEmpty()) return@launch

                // 2. Build and configure Android AudioTrack (static mode, whole clip written at once)
                val minBufferSize = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                // Two bytes per 16-bit sample, and static mode needs the whole clip to fit. For
                // example, pop has 50715 samples, which gives 101430 bytes.
                val bufferSize = maxOf(minBufferSize, pcmData.size * 2)

                val audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                // Published before play() so a later stopCurrentSound call can stop this clip
                // mid-playback. A job that a newer playback cancelled while it was synthesizing
                // releases its track and plays nothing.
                synchronized(this@SoundEffectManager) {
                    if (!isActive) {
                        audioTrack.release()
                        return@launch
                    }
                    currentAudioTrack = audioTrack
                    // In MODE_STATIC the data must be written before play().
                    audioTrack.write(pcmData, 0, pcmData.size)
                    audioTrack.play()
                }

                // Wait till samples finish playing (plus small safety buffer delay)
                val durationMs = (pcmData.size.toDouble() / SAMPLE_RATE.toDouble() * 1000.0).toLong() + 100
                // Blocks this IO thread for the clip length plus 100 ms. For example, tadum's
                // 81585 samples / 44100 = 1850 ms, so the wait is 1950 ms.
                Thread.sleep(durationMs)

                // Stop & release 
                try {
                    // The track may already have been stopped and released by a newer playback, so
                    // errors here are ignored.
                    audioTrack.stop()
                    audioTrack.release()
                } catch (e: Exception) {}

                // Clears the field only if no newer playback has replaced it meanwhile.
                synchronized(this@SoundEffectManager) {
                    if (currentAudioTrack == audioTrack) {
                        currentAudioTrack = null
                    }
                }

            } catch (e: Exception) {
                // Failures are logged only. Callers never see them.
                Log.w(TAG, "Error synthesizing/playing sound '$soundId': ${e.message}")
            }
        }
    }

    /**
     * Synthesizes short (16-bit PCM) audio arrays dynamically based on combinations of sine curves.
     */
    private fun synthesizePcmData(soundId: String): ShortArray {
        // Unrecognized ids fall back to tadum, while a missing preference defaults to pop.
        return when (soundId) {
            "tadum" -> synthesizeTadum()
            "zen" -> synthesizeZenBell()
            "pop" -> synthesizeModernPop()
            "swoosh" -> synthesizeEpicSwoosh()
            "harp" -> synthesizeMagicHarp()
            "droplet" -> synthesizeDroplet()
            "silent" -> ShortArray(0)
            else -> synthesizeTadum()
        }
    }

    // --- SYNTHESIS ROUTINES ---

    private fun synthesizeTadum(): ShortArray {
        val durationSec = 1.85
        // 1.85 s × 44100 = 81585 samples.
        val numSamples = (durationSec * SAMPLE_RATE).toInt()
        val samples = ShortArray(numSamples)

        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE

            // Punchy Low Sub Base (first "tum" beat)
            val subBass = sin(2.0 * PI * 82.0 * t) * 0.40 * exp(-t * 9.0)

            // Mid Hit Punchy Accent (second "dum" beat at 0.095s)
            val t2 = t - 0.095
            // The (1 − e^(−80·t2)) factor ramps from 0 at the second hit, so the layer fades in
            // instead of starting at full level. The chord and chime below use the same kind of
            // ramp.
            val punchBass = if (t2 >= 0) sin(2.0 * PI * 110.0 * t2) * 0.44 * exp(-t2 * 4.5) * (1.0 - exp(-t2 * 80.0)) else 0.0

            // Orchestral Chord (D major: D, A, D, F#)
            val chord = if (t2 >= 0) {
                val env = exp(-t2 * 1.6) * (1.0 - exp(-t2 * 10.0))
                (sin(2.0 * PI * 146.83 * t) * 0.22 +   // D
                sin(2.0 * PI * 220.00 * t) * 0.20 +   // A
                sin(2.0 * PI * 293.66 * t) * 0.18 +   // High D
                sin(2.0 * PI * 369.99 * t) * 0.15) * env   // F#
            } else 0.0

            // Crystal Harmonics Bright Shine
            val chime = if (t2 >= 0) {
                val env = exp(-t2 * 2.1) * (1.0 - exp(-t2 * 20.0))
                (sin(2.0 * PI * 880.0 * t) * 0.06 +
                 sin(2.0 * PI * 1174.66 * t) * 0.05 +
                 sin(2.0 * PI * 1760.0 * t) * 0.03) * env
            } else 0.0

            // Final cinematic logo fade out
            val masterEnv = if (t > 1.45) {
                // Linear fade from 1.45 s that reaches 0 exactly at the 1.85 s end. At t = 1.65 it
                // is 0.5.
                val fadeOut = 1.0 - (t - 1.45) / 0.40
                fadeOut.coerceIn(0.0, 1.0)
            } else {
                1.0
            }

            val mixedVal = (subBass + punchBass + chord + chime) * masterEnv
            // Layer peaks can add up to 0.40 + 0.44 + 0.75 + 0.14 = 1.73. Clamping to ±0.95 keeps
            // the scaled value within Short range, giving a maximum of 31128.
            val clipped = mixedVal.coerceIn(-0.95, 0.95)

            // toInt truncates toward zero before narrowing to Short.
            samples[i] = (clipped * Short.MAX_VALUE).toInt().toShort()
        }
        return samples
    }

    private fun synthesizeZenBell(): ShortArray {
        val durationSec = 2.10
        val numSamples = (durationSec * SAMPLE_RATE).toInt()
        val samples = ShortArray(numSamples)

        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            
            // About 12 ms to rise toward full level, then a slow decay for the ring.
            val envelope = (1.0 - exp(-t * 80.0)) * exp(-t * 1.7)

            // Simulate bell harmonics acoustics
            val base = sin(2.0 * PI * 396.0 * t) * 0.48
            val mid1 = sin(2.0 * PI * 528.0 * t) * 0.30 * exp(-t * 2.2)
            val mid2 = sin(2.0 * PI * 792.0 * t) * 0.14 * exp(-t * 3.0)
            val top = sin(2.0 * PI * 1056.0 * t) * 0.08 * exp(-t * 3.8)

            val bell = (base + mid1 + mid2 + top) * envelope

            val masterEnv = if (t > 1.70) {
                // The fade runs from 1.70 s to 0 at the 2.10 s end, so the 92610-sample clip ends
                // silent.
                val fadeOut = 1.0 - (t - 1.70) / 0.40
                fadeOut.coerceIn(0.0, 1.0)
            } else {
                1.0
            }

            val mixed = (bell * masterEnv).coerceIn(-0.95, 0.95)
            samples[i] = (mixed * Short.MAX_VALUE).toInt().toShort()
        }
        return samples
    }

    private fun synthesizeModernPop(): ShortArray {
        val durationSec = 1.15
        val numSamples = (durationSec * SAMPLE_RATE).toInt()
        val samples = ShortArray(numSamples)

        // Musical chime notes: C5, E5, G5, C6 (Major Chord/arpeggio)
        val notes = listOf(
            0.00 to 523.25, // C5
            0.08 to 659.25, // E5
            0.16 to 783.99, // G5
            0.24 to 1046.50 // C6
        )

        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            var mixed = 0.0

            for ((startTime, freq) in notes) {
                if (t >= startTime) {
                    // Phase is taken from each note's own onset, so every note starts at sin(0) =
                    // 0.
                    val dt = t - startTime
                    // Short sustain + fast decay envelope giving clear polished pop feel
                    val env = exp(-dt * 4.2) * (1.0 - exp(-dt * 120.0))
                    
                    val compNote = sin(2.0 * PI * freq * dt) * 0.28 * env
                    val compOvertone = sin(2.0 * PI * (freq * 2.0) * dt) * 0.08 * exp(-dt * 7.0)
                    
                    mixed += compNote + compOvertone
                }
            }

            // Apply final master cinematic convergence fade
            val masterEnv = if (t > 0.85) {
                // The fade from 0.85 s hits 0 exactly at the 1.15 s end.
                val fadeOut = 1.0 - (t - 0.85) / 0.30
                fadeOut.coerceIn(0.0, 1.0)
            } else {
                1.0
            }

            val clipped = (mixed * masterEnv).coerceIn(-0.95, 0.95)
            samples[i] = (clipped * Short.MAX_VALUE).toInt().toShort()
        }
        return samples
    }

    private fun synthesizeEpicSwoosh(): ShortArray {
        val durationSec = 1.25
        val numSamples = (durationSec * SAMPLE_RATE).toInt()
        val samples = ShortArray(numSamples)

        // The phase adds up each sample's frequency, so the pitch follows the sweep.
        var phase = 0.0
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            // Runs from 0 up to just under 1 across the clip.
            val progress = t / durationSec

            // Frequency sweep curve from a bass drop (75 Hz -> 395 Hz -> 75 Hz)
            val freq = 75.0 + sin(progress * PI) * 320.0
            phase += 2.0 * PI * freq / SAMPLE_RATE
            // Amplitude arc
            val envelope = sin(progress.coerceIn(0.0, 1.0) * PI) * 0.85

            val bass = sin(phase) * 0.55
            // Fades linearly to nothing by the end of the clip.
            val sub = sin(phase * 2.4) * 0.25 * (1.0 - progress)
            
            // Hiss glimmer component. Simulated as high frequency oscillations
            val hiss = sin(2.0 * PI * 850.0 * t) * 0.12 * sin(PI * progress)

            val mixed = (bass + sub + hiss) * envelope
            val clipped = mixed.coerceIn(-0.95, 0.95)
            samples[i] = (clipped * Short.MAX_VALUE).toInt().toShort()
        }
        return samples
    }

    private fun synthesizeMagicHarp(): ShortArray {
        val durationSec = 1.65
        val numSamples = (durationSec * SAMPLE_RATE).toInt()
        val samples = ShortArray(numSamples)

        // Pentatonic Scale notes (D4, F#4, A4, B4, D5, F#5, A5)
        val notes = listOf(
            0.00 to 293.66,   // D4
            0.06 to 369.99,   // F#4
            0.12 to 440.00,   // A4
            0.18 to 493.88,   // B4
            0.24 to 587.33,   // D5
            0.30 to 739.99,   // F#5
            0.36 to 880.00    // A5
        )

        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            var mixed = 0.0

            for ((onset, freq) in notes) {
                if (t >= onset) {
                    // Onsets are 0.06 s apart, so the last note starts at 0.36 s.
                    val dt = t - onset
                    // Gentle plucked string attack/decay profile
                    val env = exp(-dt * 2.8) * (1.0 - exp(-dt * 150.0))
                    
                    val fundamental = sin(2.0 * PI * freq * dt) * 0.22
                    val upperHarmonic = sin(2.0 * PI * (freq * 2.0) * dt) * 0.08 * exp(-dt * 5.0)
                    mixed += fundamental * env + upperHarmonic
                }
            }

            val masterEnv = if (t > 1.25) {
                // The fade from 1.25 s reaches 0 at the 1.65 s end.
                val fadeOut = 1.0 - (t - 1.25) / 0.40
                fadeOut.coerceIn(0.0, 1.0)
            } else {
                1.0
            }

            val clipped = (mixed * masterEnv).coerceIn(-0.95, 0.95)
            samples[i] = (clipped * Short.MAX_VALUE).toInt().toShort()
        }
        return samples
    }

    private fun synthesizeDroplet(): ShortArray {
        val durationSec = 0.75
        val numSamples = (durationSec * SAMPLE_RATE).toInt()
        val samples = ShortArray(numSamples)

        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            
            // Simulated freq-chirp of a water drop striking a liquid surface
            val chirpFreq = if (t < 0.04) {
                // Drop impact near FM decay sweep
                val progress = t / 0.04
                // Rises linearly from 420 Hz to 1600 Hz over the first 40 ms.
                420.0 + progress * 1180.0
            } else {
                // The floor applies to the exp factor, so the pitch never drops below 960 Hz. It
                // reaches that floor near t ≈ 0.142 s, and at 0.04 s it continues smoothly from
                // the 1600 Hz end of the ramp.
                1600.0 * exp(-(t - 0.04) * 5.0).coerceAtLeast(0.6)
            }

            // Envelope profile shape (fast attack, gentle high tone decay tail)
            val envelope = if (t < 0.01) {
                // A 10 ms linear attack that meets the decay at 1.0.
                t / 0.01
            } else {
                // No master fade is applied. By 0.75 s this gives e^(−5.92) ≈ 0.0027.
                exp(-(t - 0.01) * 8.0)
            }

            val dropSound = sin(2.0 * PI * chirpFreq * t) * 0.75 * envelope
            val highPass = sin(2.0 * PI * (chirpFreq * 2.1) * t) * 0.20 * exp(-t * 18.0)

            val mixed = (dropSound + highPass).coerceIn(-0.95, 0.95)
            samples[i] = (mixed * Short.MAX_VALUE).toInt().toShort()
        }
        return samples
    }
}
