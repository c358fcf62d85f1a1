/*
 * Logs the request, invalidates the resolver's entry for the current series and episode, resolves
 * the player URL again and stores it. Unlike refreshStreamUrl, it leaves the position and play
 * state untouched.
 */
package com.example.ui.screens

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.model.DramaEpisode
import com.example.model.DramaSeries
import com.example.player.DramaEpisodeResolver

internal suspend fun requestFreshToken(
    series: DramaSeries,
    currentEpisode: DramaEpisode?,
    currentEpNumber: MutableIntState,
    dynamicStreamUrl: MutableState<String?>
) {
    Log.i(
        "VerticalPlayerScreen",
        "Auto-Heal: Re-requesting fresh token for ${series.id} Ep ${currentEpNumber.intValue}"
    )
    DramaEpisodeResolver.invalidate(series.id, currentEpNumber.intValue)
    val fresh = DramaEpisodeResolver.resolvePlayerUrl(
        series.id,
        currentEpNumber.intValue,
        currentEpisode?.videoUrl.orEmpty(),
        true
    )
    dynamicStreamUrl.value = fresh
}
