/*
 * Shuts down an ExoPlayer when its Compose effect is disposed: it removes the listener first, then
 * stops and releases the player.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Media3PlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.release()
    }
}
