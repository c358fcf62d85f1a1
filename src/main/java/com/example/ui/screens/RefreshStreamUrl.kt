/*
 * Replaces the current stream with a newly resolved URL and resumes at the present position. The
 * resolver's entry for this series and episode is invalidated, the URL is resolved again, and the
 * result and a seek target are written to shared state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.model.DramaEpisode
import com.example.model.DramaSeries
import com.example.player.DramaEpisodeResolver

internal suspend fun refreshStreamUrl(
    series: DramaSeries,
    currentEpisode: DramaEpisode?,
    currentEpNumber: MutableIntState,
    dynamicStreamUrl: MutableState<String?>,
    currentPositionMs: MutableLongState,
    scrubSeekPositionMs: MutableState<Long>,
    isPlaying: MutableState<Boolean>
) {
    DramaEpisodeResolver.invalidate(series.id, currentEpNumber.intValue)
    val fresh = DramaEpisodeResolver.resolvePlayerUrl(
        series.id,
        currentEpNumber.intValue,
        currentEpisode?.videoUrl.orEmpty(),
        true
    )
    dynamicStreamUrl.value = fresh
    // The seek target is the position at call time, so 42000 ms stays 42000 ms.
    scrubSeekPositionMs.value = currentPositionMs.longValue
    isPlaying.value = true
}
