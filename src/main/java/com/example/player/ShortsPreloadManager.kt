package com.example.player

import android.content.Context
import com.example.model.ShortReel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Warms DramaMediaCache with the first bytes of the first shorts of the feed.
 */
object ShortsPreloadManager {
    private const val INITIAL_BATCH_SIZE = 3

    fun initAndPreloadInitialBatch(context: Context, shorts: List<ShortReel>) {
        val appContext = context.applicationContext
        val urls = shorts.take(INITIAL_BATCH_SIZE).map { it.videoUrl }
        CoroutineScope(Dispatchers.IO).launch {
            urls.forEach { DramaMediaCache.preloadChunk(appContext, it) }
        }
    }
}
