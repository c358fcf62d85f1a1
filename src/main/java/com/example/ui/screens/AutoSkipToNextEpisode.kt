/*
 * Shows the skip reason and waits 600 ms. It then opens the next episode, or sets a
 * no-more-episodes error on the last one, and after another 1800 ms clears the message and the
 * skip flag.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.model.DramaSeries

import kotlinx.coroutines.delay

internal suspend fun autoSkipToNextEpisode(
    reason: String,
    series: DramaSeries,
    navigateToEpisode: (Int) -> Unit,
    autoSkipMessage: MutableState<String?>,
    currentEpNumber: MutableIntState,
    activePlaybackError: MutableState<String?>,
    isSkippingInProgress: MutableState<Boolean>
) {
    autoSkipMessage.value = reason
    delay(600)
    // With 10 total episodes, episode 9 moves to 10, while episode 10 gets the error.
    if (currentEpNumber.intValue < series.totalEpisodes) {
        navigateToEpisode(currentEpNumber.intValue + 1)
    } else {
        activePlaybackError.value = "Este drama no tiene más episodios disponibles."
    }
    delay(1800)
    autoSkipMessage.value = null
    isSkippingInProgress.value = false
}
