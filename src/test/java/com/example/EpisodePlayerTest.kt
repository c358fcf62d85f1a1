package com.example

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.DramaRepository
import com.example.data.WatchHistoryManager
import com.example.player.StreamUrlResolver
import com.example.stubs.StubServer
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The episode player (VerticalPlayerScreen) opened from MainActivity as a user does. Only episode 3
 * is played: the Shorts feed and its preload use episodes 1 and 2, so episode 3 reaches the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class EpisodePlayerTest {
    init {
        StubServer.start()
        StubServer.resetData()
        resetAppState()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun url(slug: String, episode: Int) = "https://streams.example/video/$slug/$episode.mp4"

    // Robolectric's clock moves the MediaPlayer shadow; waitUntil moves the players' polls.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    // Inicio tab, the Dramas section from the menu, the series, then the episode in its detail sheet.
    private fun openEpisode(title: String, episode: Int) {
        compose.onNodeWithText("Inicio").performClick()
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNode(hasText("Dramas") and isSelectable()).performClick()
        compose.onAllNodesWithText(title).onFirst().performClick()
        compose.onNodeWithText("$episode").performClick()
    }

    @Test
    fun episodePlaysThroughNativeFallbackAdvancesAndLogsItsEndOnClose() {
        val id = "la-heredera-oculta"
        // Episode 4 has no URL of its own: getFullEpisodes gives it episode 1's.
        listOf(3, 1).forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(id, it)), ShadowMediaPlayer.MediaInfo(5000, 0)) }
        openEpisode("La Heredera Oculta", 3)

        val path = "/video/$id/3.mp4"
        waitFor { StubServer.requestsTo("streams.example").any { it.path == path } }
        val request = StubServer.requestsTo("streams.example").first { it.path == path }
        assertEquals(StreamUrlResolver.getRefererForUrl(url(id, 3)), request.getHeader("Referer"))
        assertEquals(StreamUrlResolver.getOriginForUrl(url(id, 3)), request.getHeader("Origin"))

        // ExoPlayer can't parse the stand-in's clip, so the native engine plays the same URL.
        waitFor { WatchHistoryManager.historyList.value.firstOrNull().let { it?.seriesId == id && it.episodeNumber == 3 && it.currentPositionMs > 0 } }
        assertEquals(3, DramaRepository.historyProgress.value[id])
        assertTrue(ShadowLog.getLogsForTag("NativeMediaPlayerView").any { it.msg.endsWith(url(id, 3)) })

        waitFor { DramaRepository.historyProgress.value[id] == 4 }
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.waitForIdle()
        assertTrue(ShadowLog.getLogsForTag("DramaAnalytics").any { it.msg.startsWith("video_end series=$id episode=4 ") })
    }

    @Test
    fun forbiddenStreamIsResolvedAfreshOnceThenReportsTheError() {
        val id = "el-precio-del-amor"
        StubServer.statusOverrides["/video/$id/3.mp4"] = 403
        // The native engine, which ExoPlayer falls back to, is refused as well.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(id, 3)), IOException("HTTP 403"))
        openEpisode("El Precio del Amor", 3)

        waitFor { compose.onAllNodesWithText("Error de reproducción", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, ShadowLog.getLogsForTag("VerticalPlayerScreen").count { it.msg.startsWith("Auto-Heal") })
    }
}
