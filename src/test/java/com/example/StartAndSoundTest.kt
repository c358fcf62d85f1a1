/*
 * Tests the startup sound and the sound choice by counting 16-bit writes to AudioTrack.
 * RecordingAudioTrack replaces Robolectric's AudioTrack shadow and records the sample count of
 * each native_write_short call into a shared list. Before each test the list is cleared, app state
 * is reset and SoundEffectManager's once-per-process flag is cleared by reflection, and the test
 * thread then polls the list.
 */
package com.example

import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import com.example.data.DramaRepository
import com.example.util.SoundEffectManager
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's AudioTrack shadow takes byte writes only; this one also records 16-bit clips. */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        // Records the sample count and reports it all written, so the caller sees a complete
        // write.
        writtenClips.add(size)
        return size
    }

    companion object {
        /**
         * Synchronized because the test thread reads the list while writes arrive from playback.
         */
        val writtenClips: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class StartAndSoundTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before
    fun freshProcess() {
        resetAppState()
        // hasPlayedThisSession is private, so it is cleared by reflection; otherwise a sound
        // played by an earlier test in this process would suppress the one here.
        SoundEffectManager::class.java.getDeclaredField("hasPlayedThisSession").apply { isAccessible = true }.set(SoundEffectManager, false)
        RecordingAudioTrack.writtenClips.clear()
    }

    /**
     * Waits until count writes arrive or the timeout passes, then 300 ms more so a surplus write
     * is still caught by the exact-list assertions.
     */
    private fun awaitClips(count: Int, timeoutMs: Long = 10_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (RecordingAudioTrack.writtenClips.size < count && System.currentTimeMillis() < deadline) Thread.sleep(50)
        Thread.sleep(300)
    }

    @Test
    fun startLoadsCatalogAndPlaysStartupSoundOncePerProcess() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(DramaRepository.getAllSeries().any { it.id == "el-precio-del-amor" })
        assertTrue(DramaRepository.currentShortsFeed.value.isNotEmpty())
        awaitClips(1)
        // Recreating and building a second activity stay in the same process, so waiting for 2
        // clips times out with still only 1 written.
        activity.recreate()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitClips(2)
        // The default choice "pop" is 1.15 s of 44.1 kHz samples, written once.
        assertEquals(listOf((1.15 * 44100).toInt()), RecordingAudioTrack.writtenClips.toList())
    }

    @Test
    fun soundChoicePersistsSilentPlaysNothingAndPreviewWritesItsClip() {
        SoundEffectManager.setSelectedSoundId(context, "silent")
        assertEquals("silent", SoundEffectManager.getSelectedSoundId(context))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With silent chosen, a 1.5 s wait is enough to show that no clip is written.
        awaitClips(1, timeoutMs = 1_500)
        assertEquals(emptyList<Int>(), RecordingAudioTrack.writtenClips.toList())

        // A second preview while the first is still synthesizing: only the second one plays.
        SoundEffectManager.previewSound("tadum")
        SoundEffectManager.previewSound("harp")
        awaitClips(1)
        // Only the harp clip, 1.65 s at 44.1 kHz, reaches AudioTrack.
        assertEquals(listOf((1.65 * 44100).toInt()), RecordingAudioTrack.writtenClips.toList())
        // Restores the stored default so the choice does not carry into later tests.
        SoundEffectManager.setSelectedSoundId(context, "pop")
    }
}
