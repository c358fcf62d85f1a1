package com.example.player

import com.example.data.DramaRepository
import com.example.security.ContentProtectionEngine
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps one resolved stream URL per series and episode.
 */
object DramaEpisodeResolver {
    private val resolvedUrls = ConcurrentHashMap<String, String>()

    private fun key(seriesId: String, episodeNumber: Int) = "$seriesId#$episodeNumber"

    /**
     * On a miss or forceRefresh, the episode's URL comes from the catalog (which a sync may have
     * refreshed), else fallbackUrl, and goes through ContentProtectionEngine.
     */
    suspend fun resolvePlayerUrl(
        seriesId: String,
        episodeNumber: Int,
        fallbackUrl: String,
        forceRefresh: Boolean = false
    ): String = withContext(Dispatchers.IO) {
        val key = key(seriesId, episodeNumber)
        if (!forceRefresh) resolvedUrls[key]?.let { return@withContext it }
        val catalogUrl = DramaRepository.getSeriesById(seriesId)?.episodes
            ?.find { it.episodeNumber == episodeNumber }?.videoUrl
        val url = ContentProtectionEngine.resolveSecureStreamUrl(catalogUrl?.takeIf { it.isNotBlank() } ?: fallbackUrl)
        resolvedUrls[key] = url
        url
    }

    fun invalidate(seriesId: String, episodeNumber: Int) {
        resolvedUrls.remove(key(seriesId, episodeNumber))
    }
}
