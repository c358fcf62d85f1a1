package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.model.ShortReel
import com.example.player.DramaEpisodeResolver

// Drops the cached player URL for the episode and resolves a fresh one
internal suspend fun refreshPlayerUrl(
    reel: ShortReel,
    dynamicVideoUrl: MutableState<String>
) {
    // The cached entry is dropped before the resolve call, not after.
    DramaEpisodeResolver.invalidate(reel.seriesId, reel.episodeNumber)
    val fresh = DramaEpisodeResolver.resolvePlayerUrl(
        reel.seriesId,
        reel.episodeNumber,
        reel.videoUrl,
        true
    )
    // A blank result keeps the previous URL instead of overwriting it.
    if (fresh.isNotBlank()) dynamicVideoUrl.value = fresh
}
