/*
 * Checks how stream requests reach StubServer's streams host: the startup preload into
 * DramaMediaCache, a media source built for ExoPlayer, DramaEpisodeResolver's URL choice and its
 * cached results, and analytics logging. The init block empties the persistent video cache before
 * the rule launches MainActivity, so the first short's bytes must be fetched again. streamRequest
 * waits for the recorded request with a given path, and assertHostHeaders checks the headers it
 * carried.
 */
package com.example

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.data.DramaRepository
import com.example.player.DramaEpisodeResolver
import com.example.player.DramaMediaCache
import com.example.security.ContentProtectionEngine
import com.example.stubs.StubServer
import com.example.ui.screens.VideoEndDisposable
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StreamResolvingTest {
    /**
     * Runs at construction, before the rule below launches MainActivity and its preload.
     */
    init {
        StubServer.start()
        StubServer.resetData()
        resetAppState()
        // The video cache outlives a test; empty it so this start's preload has to fetch again.
        DramaMediaCache.getCache(ApplicationProvider.getApplicationContext()).run { keys.forEach(::removeResource) }
    }

    /**
     * Launches MainActivity for each test, after init has cleared the cache.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 15 s for a request with this exact path, query included, then returns the first
     * such request.
     */
    private fun streamRequest(path: String): RecordedRequest {
        compose.waitUntil(15_000) { StubServer.requestsTo("streams.example").any { it.path == path } }
        return StubServer.requestsTo("streams.example").first { it.path == path }
    }

    /**
     * User-Agent must equal the engine's nonblank value; Referer is the host root with a trailing
     * slash, Origin the same without it.
     */
    private fun assertHostHeaders(request: RecordedRequest) {
        assertTrue(ContentProtectionEngine.getSecureUserAgent().isNotBlank())
        assertTrue(ContentProtectionEngine.getSecureUserAgent() == request.getHeader("User-Agent"))
        assertEquals("https://streams.example/", request.getHeader("Referer"))
        assertEquals("https://streams.example", request.getHeader("Origin"))
    }

    @Test
    fun startPreloadsFirstShortIntoCacheWithHostHeaders() {
        val url = DramaRepository.currentShortsFeed.value.first().videoUrl
        val cache = DramaMediaCache.getCache(compose.activity)
        // The preload caches exactly the first 1024 bytes of the first short's URL.
        compose.waitUntil(15_000) { cache.isCached(url, 0, 1024) }
        assertEquals(1024L, cache.getCachedBytes(url, 0, 1024))
        assertHostHeaders(streamRequest(URI(url).path))

        // An HLS playlist (case and query aside) is only requested, never cached.
        val playlist = "https://streams.example/video/preload/Master.M3U8?token=1"
        // Uppercase extension and a query string still count as a playlist, so it is fetched but
        // nothing is stored.
        DramaMediaCache.preloadChunk(compose.activity, playlist)
        assertHostHeaders(streamRequest("/video/preload/Master.M3U8?token=1"))
        assertFalse(cache.isCached(playlist, 0, 1))
    }

    @Test
    fun playerSourceRequestCarriesHostHeaders() {
        val player = ExoPlayer.Builder(compose.activity).build()
        player.setMediaSource(DramaMediaCache.createMediaSource(compose.activity, "https://streams.example/video/player/1.mp4"))
        // Preparing starts the load, which is enough to record the request; the player is released
        // afterwards.
        player.prepare()
        assertHostHeaders(streamRequest("/video/player/1.mp4"))
        player.release()
    }

    @Test
    fun resolvePlayerUrlCachesRefreshesAndFallsBack() = runBlocking {
        val a = "https://streams.example/video/a/1.mp4"
        val b = "https://streams.example/video/b/1.mp4"
        // The catalog's URL wins over the fallback.
        assertEquals("https://streams.example/video/el-precio-del-amor/1.mp4", DramaEpisodeResolver.resolvePlayerUrl("el-precio-del-amor", 1, a, true))
        // Not in the catalog: the fallback URL, kept until forceRefresh or invalidate.
        assertEquals(a, DramaEpisodeResolver.resolvePlayerUrl("zz-fuera-del-catalogo", 1, a, true))
        // Without the flag the cached a comes back even though b is passed.
        assertEquals(a, DramaEpisodeResolver.resolvePlayerUrl("zz-fuera-del-catalogo", 1, b))
        // Forcing a refresh replaces a with b.
        assertEquals(b, DramaEpisodeResolver.resolvePlayerUrl("zz-fuera-del-catalogo", 1, b, true))
        DramaEpisodeResolver.invalidate("zz-fuera-del-catalogo", 1)
        // After invalidate, an empty fallback yields ContentProtectionEngine's fallback stream
        // URL.
        assertTrue(ContentProtectionEngine.getFallbackStreamUrl() == DramaEpisodeResolver.resolvePlayerUrl("zz-fuera-del-catalogo", 1, ""))
    }

    @Test
    fun pageViewsAndVideoEndsAreLogged() {
        compose.waitForIdle()
        val logs = { ShadowLog.getLogsForTag("DramaAnalytics").map { it.msg } }
        // The Shorts start screen logs a page view with its path and name.
        assertTrue(logs().any { "/app/shorts" in it && "Shorts" in it })
        val series = DramaRepository.getAllSeries().first()
        // Disposing logs a video end; 95,700 ms appears as watched_seconds=95, truncated rather
        // than rounded.
        VideoEndDisposable(series, mutableIntStateOf(3), mutableLongStateOf(95_700)).dispose()
        assertTrue(logs().any { "series=${series.id}" in it && "episode=3" in it && "watched_seconds=95" in it && series.title in it })
    }
}
