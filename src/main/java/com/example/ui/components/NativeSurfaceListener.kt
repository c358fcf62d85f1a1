/*
 * Links a TextureView's surface to a native MediaPlayer held in shared state. When the texture
 * becomes available, it wraps it in a Surface and stores it, and it attaches the Surface at once
 * only if the player exists, is prepared and the Surface is valid. Otherwise the Surface just
 * waits in surfaceState. On creation and on resize, the view transform is recomputed from the
 * stored video width and height. On destroy, the Surface is released and detached from the player.
 */
package com.example.ui.components

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import android.media.MediaPlayer

internal class NativeSurfaceListener(
    private val textureView: TextureView,
    private val isVerticalFill: Boolean,
    private val surfaceState: MutableState<Surface?>,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
    private val isPreparedState: MutableState<Boolean>,
    private val videoWidthState: MutableFloatState,
    private val videoHeightState: MutableFloatState
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val s = Surface(surface)
        surfaceState.value = s
        // If the player is null or not yet prepared, only the Surface is stored here.
        mediaPlayerState.value?.let { mp ->
            if (isPreparedState.value && s.isValid) {
                try {
                    mp.setSurface(s)
                } catch (e: Exception) {
                    Log.w("NativeMediaPlayerView", "Error setting surface in onSurfaceTextureAvailable: ${e.message}")
                }
            }
        }
        updateTextureViewTransform(textureView, videoWidthState.floatValue, videoHeightState.floatValue, isVerticalFill)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateTextureViewTransform(textureView, videoWidthState.floatValue, videoHeightState.floatValue, isVerticalFill)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The wrapper Surface is released before the state is nulled, so its reference is not
        // lost. The player is then detached with setSurface(null), and any error is ignored.
        surfaceState.value?.release()
        surfaceState.value = null
        mediaPlayerState.value?.let { 
            try {
                it.setSurface(null)
            } catch (e: Exception) {
                // ignore
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture itself, since this
        // listener no longer uses it.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // ignored
    }
}
