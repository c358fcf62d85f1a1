/*
 * Drives the Shorts pager that MainActivity opens on. The init block starts StubServer, resets
 * state, pins the feed to index 0 and makes every ShadowMediaPlayer report a 60 s clip, while
 * recording each created player into players so tests can check playback on the latest one.
 * current() reads the short at the repository's current index, which is what the pager shows, and
 * the assertions match its titles and counts on screen.
 */
package com.example

import android.media.MediaPlayer
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.example.data.DramaRepository
import com.example.stubs.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/** The Shorts feed the app opens on, with shorts that play (the native player gets media info). */
@RunWith(RobolectricTestRunner::class)
class ShortsFeedTest {
    init {
        StubServer.start()
        resetAppState()
        DramaRepository.setCurrentShortIndex(0)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // The listener runs only when a player is created, after construction, so it may refer to
        // players although that field is declared below init.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    // The native players the shorts play in (ExoPlayer can't decode the stand-in clip here).
    private val players = mutableListOf<MediaPlayer>()

    /**
     * Launches MainActivity for each test after the init setup above.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Pages the pager keeps around off screen stay in the tree with empty bounds.
    private fun assertShown(vararg texts: String) = texts.forEach { text ->
        assertTrue(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().any { it.boundsInRoot.height > 0f })
    }

    // ExoPlayer fails on its own threads first; the looper has to run for the native player to start.
    private fun awaitPlaying() {
        // Polls up to 100 times, 50 ms apart, about 5 s in all; the sleep lets the player threads
        // progress and waitForIdle runs the main looper.
        repeat(100) {
            if (players.lastOrNull()?.isPlaying == true) return
            Thread.sleep(50)
            compose.waitForIdle()
        }
        fail("no short plays")
    }

    private fun current() = DramaRepository.currentShortsFeed.value[DramaRepository.currentShortIndex.value]

    @Test
    fun feedShowsCurrentShortAndSwipeMovesToNext() {
        compose.waitForIdle()
        val first = current()
        assertShown(first.seriesTitle, first.episodeTitle, "${first.viewsCount} vistas")

        // From the middle: the pager's bottom lies under the bottom bar.
        compose.onNodeWithContentDescription("Shorts").performTouchInput { swipeUp(startY = centerY, endY = top) }
        // The pager reports its page to the repository, so index 1 means the swipe reached the
        // next short.
        compose.waitUntil(5_000) { DramaRepository.currentShortIndex.value == 1 }
        compose.waitForIdle()
        val next = current()
        assertShown(next.seriesTitle, next.episodeTitle, "${next.viewsCount} vistas")
    }

    @Test
    fun likePersistsAcrossReloadAndShowsInMyList() {
        compose.waitForIdle()
        val reel = current()
        compose.onNodeWithContentDescription("Me gusta").performClick()
        compose.onNodeWithContentDescription("Quitar me gusta").assertIsDisplayed()
        // Liking adds one to the shown count, so 120 likes would show 121.
        compose.onNodeWithText("${reel.likesCount + 1}").assertIsDisplayed()

        resetAppState()
        // After the reset, re-initializing reads the liked id back from storage, and
        // getLikedShorts resolves it to the short itself.
        DramaRepository.initializeWithContext(compose.activity)
        assertTrue(reel.id in DramaRepository.likedShortsIds.value)
        assertTrue(DramaRepository.getLikedShorts().any { it.id == reel.id })
    }

    @Test
    fun tapPausesAndResumes() {
        awaitPlaying()
        compose.onNodeWithContentDescription("Pausar o reanudar").performClick()
        compose.onNodeWithContentDescription("En pausa").assertIsDisplayed()
        // The tap pauses the underlying native player, not only the icon.
        assertFalse(players.last().isPlaying)

        compose.onNodeWithContentDescription("Pausar o reanudar").performClick()
        compose.onNodeWithContentDescription("Reproduciendo").assertIsDisplayed()
        assertTrue(players.last().isPlaying)
        // The main clock is advanced by hand so the Reproduciendo indicator's timeout passes
        // within 800 ms.
        compose.mainClock.advanceTimeBy(800)
        compose.onNodeWithContentDescription("Reproduciendo").assertDoesNotExist()
    }

    @Test
    fun verSerieOpensThatSeriesAndPausesTheFeed() {
        awaitPlaying()
        val reel = current()
        compose.onNodeWithText("Ver serie").performClick()
        compose.waitForIdle()
        // Ver serie logs a page view for that series' path and pauses the feed's last created
        // player.
        assertTrue(ShadowLog.getLogsForTag("DramaAnalytics").any { it.msg.startsWith("page_view path=/dorama/${reel.seriesId} ") })
        assertFalse(players.last().isPlaying)
    }
}
