package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.data.DramaRepository
import com.example.stubs.StubServer
import org.junit.Assert.assertNotSame
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Every short fails here: ExoPlayer can't decode the stand-in clip, and the native player it falls
 * back to has no media info for the URL.
 */
@RunWith(RobolectricTestRunner::class)
class ShortsAutoSkipTest {
    init {
        StubServer.start()
        resetAppState()
        DramaRepository.setCurrentShortIndex(0)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun index() = DramaRepository.currentShortIndex.value

    private fun advanceUntil(condition: () -> Boolean) {
        repeat(5_000) {
            if (condition()) return
            compose.mainClock.advanceTimeBy(200)
            compose.waitForIdle()
        }
        fail("condition not met")
    }

    @Test
    fun playbackErrorSkipsToNextShortAndFeedRotatesAtTheEnd() {
        compose.mainClock.autoAdvance = false
        // The sync appends shorts to the feed; wait for it so the feed's end stays put.
        advanceUntil { ShadowLog.getLogsForTag("DramaRepository").any { it.msg.startsWith("Intelligent Sync: Reconciled") } }
        advanceUntil {
            compose.onAllNodesWithText("No se pudo reproducir, pasando al siguiente").fetchSemanticsNodes().isNotEmpty()
        }
        val failed = index()
        advanceUntil { index() == failed + 1 }

        val feed = DramaRepository.currentShortsFeed.value
        advanceUntil { index() == feed.size - 1 }
        advanceUntil { index() == 0 }
        assertNotSame(feed, DramaRepository.currentShortsFeed.value)
    }
}
