/*
 * Handles ExoPlayer events for one video URL. It reports when playback ends, and on an error it
 * walks the exception's cause chain to classify it, then either requests auto-heal, switches to
 * the native engine or reports the error. Callbacks are read through State holders, so the latest
 * lambdas run. This class only ever sets the shared isProxyRetrying flag to true, so within a
 * flag's lifetime it triggers auto-heal at most once.
 */
package com.example.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import com.example.player.StreamUrlResolver

internal class Media3PlayerListener(
    private val currentOnPlaybackEnded: State<() -> Unit>,
    private val currentOnAutoHeal: State<(() -> Unit)?>,
    private val videoUrl: String,
    private val forcedEngine: PlayerEngine?,
    private val currentOnEngineChanged: State<((PlayerEngine) -> Unit)?>,
    private val currentOnPlaybackError: State<(String, Int?, String?) -> Unit>,
    private val isProxyRetrying: MutableState<Boolean>,
    private val activeEngine: MutableState<PlayerEngine>
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) currentOnPlaybackEnded.value()
    }

    override fun onPlayerError(error: PlaybackException) {
        // The loop stops at the first cause that is an HTTP data source exception.
        // InvalidResponseCodeException is tested first because it is a subclass of
        // HttpDataSourceException. For example, a 403 response gives statusCode 403 and errorType
        // HTTP_403. If no cause matches, errorType stays EXOPLAYER_ERROR and statusCode stays
        // null.
        var statusCode: Int? = null
        var errorType = "EXOPLAYER_ERROR"

        var cause: Throwable? = error
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                statusCode = cause.responseCode
                errorType = "HTTP_${cause.responseCode}"
                break
            } else if (cause is HttpDataSource.HttpDataSourceException) {
                errorType = "NETWORK_ERROR"
                break
            }
            cause = cause.cause
        }

        // On 401/403, trigger auto-heal once to request a fresh stream token
        if ((statusCode == 403 || statusCode == 401) && currentOnAutoHeal.value != null && !isProxyRetrying.value) {
            // The flag is set before the callback so that a later 401 or 403 does not start a
            // second heal. The return skips the engine fallback below.
            isProxyRetrying.value = true
            Log.w("Media3PlayerView", "HTTP $statusCode encountered. Requesting fresh stream token from backend.")
            currentOnAutoHeal.value?.invoke()
            return
        }

        // AUTO-FALLBACK TO NATIVE MEDIAPLAYER:
        // Non-HLS streams (e.g. direct MP4) switch to the native MediaPlayer unless ExoPlayer is forced
        val isHls = StreamUrlResolver.isHlsStream(videoUrl)
        // Example: an MP4 URL that fails with NETWORK_ERROR while forcedEngine is null sets
        // activeEngine to NATIVE. A forced EXOPLAYER skips this branch even for MP4.
        if (!isHls && (forcedEngine == null || forcedEngine == PlayerEngine.NATIVE)) {
            Log.w("Media3PlayerView", "ExoPlayer failed with $errorType (HTTP $statusCode) on MP4. Switching to Native MediaPlayer.")
            activeEngine.value = PlayerEngine.NATIVE
            currentOnEngineChanged.value?.invoke(PlayerEngine.NATIVE)
        } else if (currentOnAutoHeal.value != null && !isProxyRetrying.value) {
            isProxyRetrying.value = true
            Log.w("Media3PlayerView", "ExoPlayer error on HLS stream ($errorType). Triggering auto-heal.")
            currentOnAutoHeal.value?.invoke()
        } else {
            // This is the last resort when there is no heal callback or the flag is already set.
            // If error.message is null, the fixed message is passed instead.
            currentOnPlaybackError.value(errorType, statusCode, error.message ?: "Error al reproducir transmisión HLS")
        }
    }
}
