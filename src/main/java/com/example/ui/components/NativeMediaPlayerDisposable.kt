/*
 * Releases a native MediaPlayer when its Compose effect is disposed, then clears the shared player
 * and prepared states so that readers no longer see a usable player.
 */
package com.example.ui.components

import android.media.MediaPlayer
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class NativeMediaPlayerDisposable(
    private val mp: MediaPlayer,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
    private val isPreparedState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("NativeMediaPlayerView", "Releasing Native MediaPlayer")
        // stop() has its own try, so if it throws in a state where stopping is not allowed, reset
        // and release still run.
        try {
            mp.stop()
        } catch (e: Exception) {
            // ignore
        }
        try {
            mp.reset()
            mp.release()
        } catch (e: Exception) {
            // ignore
        }
        // The states are cleared even when reset or release threw.
        mediaPlayerState.value = null
        isPreparedState.value = false
    }
}
