/*
 * Hides a visible pause overlay after 700 ms while playback is running.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun hidePauseOverlayAfterDelay(
    showPauseOverlay: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>
) {
    if (showPauseOverlay.value && isPlaying.value) {
        delay(700)
        // Both flags are checked only before the wait, not after it.
        showPauseOverlay.value = false
    }
}
