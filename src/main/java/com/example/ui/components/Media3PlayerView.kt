/*
 * Compose player that renders an ExoPlayer into a TextureView and can hand over to
 * NativeMediaPlayerView. A DisposableEffect builds one player per URL and per cache or direct
 * mode, then publishes it in exoPlayer. LaunchedEffects keyed on that state push play, mute, loop
 * and seek into each new player and poll its progress.
 */
package com.example.ui.components

import android.view.TextureView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.player.DramaMediaCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * ExoPlayer video view. A non-HLS ExoPlayer failure makes Media3PlayerListener switch the engine
 * to NATIVE, and the same URL then plays in [NativeMediaPlayerView].
 */
@Composable
fun Media3PlayerView(
    videoUrl: String,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    isMuted: Boolean = false,
    isLooping: Boolean = false,
    seekToPositionMs: Long? = null,
    forcedEngine: PlayerEngine? = null,
    onProgressUpdate: (currentMs: Long, durationMs: Long) -> Unit = { _, _ -> },
    onPlaybackEnded: () -> Unit = {},
    onPlaybackError: (type: String, code: Int?, message: String?) -> Unit = { _, _, _ -> },
    onAutoHeal: (() -> Unit)? = null,
    onEngineChanged: ((PlayerEngine) -> Unit)? = null,
    onBufferingTimeout: () -> Unit = {},
    onTap: () -> Unit = {}
) {
    val context = LocalContext.current
    // Passed as State holders, so the listener, built once per player, can read the current lambda
    // later without the player being rebuilt.
    val currentOnPlaybackEnded = rememberUpdatedState(onPlaybackEnded)
    val currentOnAutoHeal = rememberUpdatedState(onAutoHeal)
    val currentOnEngineChanged = rememberUpdatedState(onEngineChanged)
    val currentOnPlaybackError = rememberUpdatedState(onPlaybackError)
    // Delegated because only the polling loop below reads them, each time it fires.
    val currentOnProgressUpdate by rememberUpdatedState(onProgressUpdate)
    val currentOnBufferingTimeout by rememberUpdatedState(onBufferingTimeout)

    // Auto-heal runs once per view; a second failure is handled by the listener's other branches.
    val isProxyRetrying = remember { mutableStateOf(false) }
    // Keyed on videoUrl and forcedEngine, so a new URL starts again on ExoPlayer, or on the forced
    // engine, even after a switch to NATIVE.
    val activeEngine = remember(videoUrl, forcedEngine) { mutableStateOf(forcedEngine ?: PlayerEngine.EXOPLAYER) }
    // Held in state so the effects and the view update below re-run with each new player.
    var exoPlayer by remember { mutableStateOf<ExoPlayer?>(null) }

    // Once the engine turns NATIVE, this branch returns before the DisposableEffect. That effect
    // then leaves the composition, and its dispose result runs for the ExoPlayer.
    if (activeEngine.value == PlayerEngine.NATIVE) {
        NativeMediaPlayerView(
            videoUrl = videoUrl,
            isPlaying = isPlaying,
            isMuted = isMuted,
            modifier = modifier,
            isLooping = isLooping,
            seekToPositionMs = seekToPositionMs,
            onProgressUpdate = onProgressUpdate,
            onPlaybackEnded = onPlaybackEnded,
            onPlaybackError = { type, code, message -> currentOnPlaybackError.value(type, code, message) },
            onBufferingTimeout = onBufferingTimeout,
            onTap = onTap
        )
        return
    }

    // Recreated for a new URL, and once more when auto-heal starts: that retry goes straight to
    // the network instead of through the cache.
    DisposableEffect(videoUrl, isProxyRetrying.value) {
        val player = ExoPlayer.Builder(context).build()
        val listener = Media3PlayerListener(
            currentOnPlaybackEnded,
            currentOnAutoHeal,
            videoUrl,
            forcedEngine,
            currentOnEngineChanged,
            currentOnPlaybackError,
            isProxyRetrying,
            activeEngine
        )
        player.addListener(listener)
        val mediaSource = if (isProxyRetrying.value) {
            DramaMediaCache.createDirectHttpMediaSource(videoUrl, context)
        } else {
            DramaMediaCache.createMediaSource(context, videoUrl)
        }
        player.setMediaSource(mediaSource)
        player.prepare()
        // Setting this state restarts every effect keyed on exoPlayer and lets the view attach the
        // new player.
        exoPlayer = player
        ExoPlayerDisposable(player, listener)
    }

    LaunchedEffect(exoPlayer, isPlaying) { exoPlayer?.playWhenReady = isPlaying }
    LaunchedEffect(exoPlayer, isMuted) { exoPlayer?.volume = if (isMuted) 0f else 1f }
    LaunchedEffect(exoPlayer, isLooping) {
        exoPlayer?.repeatMode = if (isLooping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }
    LaunchedEffect(exoPlayer, seekToPositionMs) {
        // Keyed on the value, so the same position is not re-applied on recomposition, but a new
        // player seeks to it again. Negative values are ignored.
        if (seekToPositionMs != null && seekToPositionMs >= 0) exoPlayer?.seekTo(seekToPositionMs)
    }

    // Progress every 500 ms while ready; 16 s stuck before ready reports a buffering timeout, like
    // the native engine.
    LaunchedEffect(exoPlayer, isPlaying) {
        val player = exoPlayer ?: return@LaunchedEffect
        var stuckPolls = 0
        while (isActive) {
            delay(500)
            if (player.playbackState == Player.STATE_READY) {
                stuckPolls = 0
                // An unknown duration, which ExoPlayer reports as a negative value, is sent as 1
                // ms.
                currentOnProgressUpdate(player.currentPosition, player.duration.coerceAtLeast(1L))
            } else if (isPlaying && player.playbackState == Player.STATE_BUFFERING && ++stuckPolls >= 32) {
                // Reset after reporting, so a player that is still stuck reports again after
                // another 16 s.
                stuckPolls = 0
                currentOnBufferingTimeout()
            }
        }
    }

    Box(modifier = modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onTap() } }) {
        AndroidView(
            factory = { ctx -> TextureView(ctx) },
            modifier = Modifier.fillMaxSize(),
            update = { textureView -> exoPlayer?.setVideoTextureView(textureView) }
        )
    }
}
