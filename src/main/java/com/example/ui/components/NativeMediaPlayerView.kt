/*
 * Plays a video URL through Android's MediaPlayer inside Compose, drawing frames on a TextureView.
 * A DisposableEffect keyed on the URL resolves the stream, turns away blank and HLS results,
 * builds a player with request headers, registers its listeners and prepares it asynchronously.
 * Separate LaunchedEffects then push play/pause, volume, speed, seek, looping and the surface onto
 * the player whenever those inputs change, but only once the shared prepared flag is true. A
 * polling loop reports progress every 500 ms and counts stuck ticks to fire the timeout and stall
 * callbacks, while updateTextureViewTransform keeps the video's aspect ratio.
 */
package com.example.ui.components

import android.graphics.Matrix
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.example.player.StreamUrlResolver
import com.example.security.ContentProtectionEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val TAG = "NativeMediaPlayerView"

/**
 * Video player backed by Android's [MediaPlayer], rendering into a [TextureView].
 * HLS streams are not played here; they are reported through [onPlaybackError].
 */
@Composable
fun NativeMediaPlayerView(
    videoUrl: String,
    isPlaying: Boolean,
    isMuted: Boolean,
    modifier: Modifier = Modifier,
    isVerticalFill: Boolean = true,
    isLooping: Boolean = false,
    seekToPositionMs: Long? = null, // When non-null, seeks to this position in milliseconds
    playbackSpeed: Float = 1.0f,
    onProgressUpdate: (currentMs: Long, durationMs: Long) -> Unit = { _, _ -> },
    onPlaybackEnded: () -> Unit = {},
    onPlaybackError: (type: String, code: Int?, message: String) -> Unit = { _, _, _ -> },
    onBufferingTimeout: () -> Unit = {},
    onLagOrStallDetected: ((totalBufferingCount: Int, totalBufferingTimeMs: Long, isSlow: Boolean) -> Unit)? = null,
    onTap: () -> Unit = {}
) {
    val context = LocalContext.current
    
    // Keep up-to-date callback references without restarting effects
    val currentOnPlaybackEnded by rememberUpdatedState(onPlaybackEnded)
    // The MediaPlayer listeners are registered once per URL and the polling loop runs for long
    // stretches, so both read these delegates to reach whatever lambda the caller passed most
    // recently.
    val currentOnPlaybackError by rememberUpdatedState(onPlaybackError)
    val currentOnBufferingTimeout by rememberUpdatedState(onBufferingTimeout)
    val currentOnProgressUpdate by rememberUpdatedState(onProgressUpdate)
    val currentOnLagOrStall by rememberUpdatedState(onLagOrStallDetected)

    // Player and surface state
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    // The holder itself is also handed to the disposable and the surface listener, so they share
    // the exact state object the effects are keyed on.
    var mediaPlayer by mediaPlayerState
    val surfaceState = remember { mutableStateOf<Surface?>(null) }
    val surface by surfaceState
    val isPreparedState = remember { mutableStateOf(false) }
    // This is the gate for every sync effect. It is reset to false for each new player and set
    // true only in the prepared listener, so no effect touches a player that is still preparing.
    var isPrepared by isPreparedState

    // This stays null until the AndroidView factory runs. It lets the video-size listener reach a
    // view created after the player.
    val textureViewRef = remember { mutableStateOf<TextureView?>(null) }
    // Both dimensions stay 0 until the size listener reports positive values, and the transform
    // function returns early on 0, so no scaling happens before then.
    val videoWidthState = remember { mutableFloatStateOf(0f) }
    var videoWidth by videoWidthState
    val videoHeightState = remember { mutableFloatStateOf(0f) }
    var videoHeight by videoHeightState

    // Initialize MediaPlayer engine
    DisposableEffect(videoUrl) {
        val resolvedUrl = ContentProtectionEngine.resolveSecureStreamUrl(videoUrl)
        if (resolvedUrl.isBlank()) {
            // A blank resolved URL creates no player and reports no error.
            return@DisposableEffect NoOpDisposable()
        }

        // HLS streams are reported back as an error so the caller can switch to ExoPlayer.
        if (StreamUrlResolver.isHlsStream(resolvedUrl)) {
            Log.w(TAG, "Native MediaPlayer received an HLS proxy stream ($resolvedUrl). Directing to ExoPlayer.")
            // The caller matches on the type string, and the code is always null here.
            currentOnPlaybackError("HLS_NOT_SUPPORTED_IN_NATIVE", null, "Este formato requiere ExoPlayer")
            return@DisposableEffect NoOpDisposable()
        }

        Log.i(TAG, "Initializing Native MediaPlayer engine with URL: $resolvedUrl")

        val mp = MediaPlayer()
        // The player is published before preparation so the effects can key on it, while
        // isPrepared = false keeps them from acting on it yet.
        mediaPlayer = mp
        isPrepared = false

        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            
            // Set headers & data source
            val headers = mutableMapOf<String, String>()
            headers["User-Agent"] = StreamUrlResolver.getStandardUserAgent()
            headers["Referer"] = StreamUrlResolver.getRefererForUrl(resolvedUrl)
            headers["Origin"] = StreamUrlResolver.getOriginForUrl(resolvedUrl)
            
            // Any exception from this call or from the listener setup below is caught and reported
            // as an init error.
            mp.setDataSource(context, Uri.parse(resolvedUrl), headers)

            // This applies looping, volume and speed from the values captured when the effect
            // started. Because setting isPrepared restarts the keyed sync effects, they reapply
            // the current values right afterwards.
            mp.setOnPreparedListener { preparedPlayer ->
                Log.i(TAG, "Native MediaPlayer prepared successfully (duration: ${preparedPlayer.duration}ms)")
                isPrepared = true
                preparedPlayer.isLooping = isLooping
                val targetVolume = if (isMuted) 0f else 1f
                preparedPlayer.setVolume(targetVolume, targetVolume)
                
                // Apply a non-default playback speed
                if (playbackSpeed != 1.0f) {
                    try {
                        // An exception here is only logged, and preparation carries on at the
                        // default speed.
                        preparedPlayer.setPlaybackParams(PlaybackParams().setSpeed(playbackSpeed))
                    } catch (e: Exception) {
                        Log.w(TAG, "Unable to set playback speed on Native MediaPlayer: ${e.message}")
                    }
                }
                
                if (isPlaying) {
                    preparedPlayer.start()
                }
                
                // Bind surface if available
                surface?.let { currentSurface ->
                    if (currentSurface.isValid) {
                        // This covers a surface that arrived before preparation finished. Surfaces
                        // that arrive later are bound by the surface effect below.
                        preparedPlayer.setSurface(currentSurface)
                    }
                }
            }

            // Zero sizes are ignored. For example, a 1920x1080 report stores 1920f and 1080f and
            // rescales the view at once if it already exists.
            mp.setOnVideoSizeChangedListener { _, width, height ->
                if (width > 0 && height > 0) {
                    videoWidth = width.toFloat()
                    videoHeight = height.toFloat()
                    textureViewRef.value?.let { tv ->
                        updateTextureViewTransform(tv, videoWidth, videoHeight, isVerticalFill)
                    }
                }
            }

            mp.setOnCompletionListener {
                Log.d(TAG, "Native MediaPlayer playback completed")
                currentOnPlaybackEnded()
            }

            mp.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "Native MediaPlayer error: what=$what, extra=$extra")
                val errMsg = "Fallo en motor de reproducción nativo (error $what, code $extra)"
                currentOnPlaybackError("NATIVE_PLAYER_ERROR", null, errMsg)
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for it.
                true
            }

            // This returns immediately. The outcome arrives later through the prepared listener or
            // the error listener.
            mp.prepareAsync()

        } catch (e: Exception) {
            Log.e(TAG, "Exception initializing Native MediaPlayer: ${e.message}", e)
            currentOnPlaybackError("NATIVE_PLAYER_INIT_ERROR", null, e.message ?: "Error al iniciar reproductor nativo")
        }

        // This is returned even when setup threw, so the player created above is still passed on
        // for disposal.
        NativeMediaPlayerDisposable(mp, mediaPlayerState, isPreparedState)
    }

    // Bind surface
    LaunchedEffect(surface, mediaPlayer, isPrepared) {
        val mp = mediaPlayer
        val currentSurface = surface
        // Keyed on all three values, so binding happens whichever of surface, player or
        // preparation comes last, and only for a surface that is still valid.
        if (currentSurface != null && currentSurface.isValid && mp != null && isPrepared) {
            try {
                mp.setSurface(currentSurface)
            } catch (e: Exception) {
                Log.w(TAG, "Error attaching surface to Native MediaPlayer: ${e.message}")
            }
        }
    }

    // Sync isPlaying state
    LaunchedEffect(isPlaying, isPrepared, mediaPlayer) {
        val mp = mediaPlayer
        if (mp != null && isPrepared) {
            try {
                // Comparing with the player's own isPlaying avoids calling start on a running
                // player or pause on a paused one.
                if (isPlaying && !mp.isPlaying) {
                    mp.start()
                } else if (!isPlaying && mp.isPlaying) {
                    mp.pause()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error toggling play/pause on Native MediaPlayer: ${e.message}")
            }
        }
    }

    // Sync isMuted state
    LaunchedEffect(isMuted, mediaPlayer, isPrepared) {
        val mp = mediaPlayer
        if (mp != null && isPrepared) {
            // Muting is done by volume only: 0 or 1 on both channels.
            val targetVolume = if (isMuted) 0f else 1f
            try {
                mp.setVolume(targetVolume, targetVolume)
            } catch (e: Exception) {
                // Silently ignore
            }
        }
    }

    // Sync playback speed
    LaunchedEffect(playbackSpeed, mediaPlayer, isPrepared) {
        val mp = mediaPlayer
        // Because isPrepared is a key, this also runs right after preparation with the current
        // speed, even when it is 1.0.
        if (mp != null && isPrepared) {
            try {
                mp.setPlaybackParams(PlaybackParams().setSpeed(playbackSpeed))
                // A non-zero speed starts a prepared player, so a paused one is paused again.
                if (!isPlaying && mp.isPlaying) mp.pause()
            } catch (e: Exception) {
                Log.w(TAG, "Failed setting speed $playbackSpeed: ${e.message}")
            }
        }
    }

    // Sync seeking position
    LaunchedEffect(seekToPositionMs, mediaPlayer, isPrepared) {
        val mp = mediaPlayer
        // Null and negative positions are ignored. Since the value is a key, passing the same
        // position twice seeks only once, so a repeated seek needs the value to change in between.
        if (mp != null && isPrepared && seekToPositionMs != null && seekToPositionMs >= 0) {
            try {
                // SEEK_CLOSEST (API 26+) seeks to the nearest frame. Older devices get the
                // position truncated to Int milliseconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mp.seekTo(seekToPositionMs, MediaPlayer.SEEK_CLOSEST)
                } else {
                    mp.seekTo(seekToPositionMs.toInt())
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed seeking: ${e.message}")
            }
        }
    }

    // Sync looping state
    LaunchedEffect(isLooping, mediaPlayer, isPrepared) {
        val mp = mediaPlayer
        if (mp != null && isPrepared) {
            try {
                mp.isLooping = isLooping
            } catch (e: Exception) {
                // Silently ignore
            }
        }
    }

    // Stall/buffering monitor & progress updater
    LaunchedEffect(mediaPlayer, isPrepared, isPlaying) {
        // All counters start fresh whenever the player, the prepared flag or isPlaying changes, so
        // pausing and resuming clears any stall count in progress.
        var continuousBufferingCounter = 0
        var midPlaybackStallCounter = 0
        var hasReportedMidStallEvent = false
        // Starting at -1 means the first tick never matches a real position.
        var lastPolledPos = -1L

        while (isActive) {
            delay(500) // poll every 500ms
            val mp = mediaPlayer
            // Each read is guarded and falls back to 0, 1 or false when the player throws.
            // Duration is coerced to at least 1, so it is never zero.
            val currentPos = try { mp?.currentPosition?.toLong() ?: 0L } catch (e: Exception) { 0L }
            val duration = try { mp?.duration?.toLong()?.coerceAtLeast(1L) ?: 1L } catch (e: Exception) { 1L }
            val isReallyPlaying = try { mp?.isPlaying ?: false } catch (e: Exception) { false }

            // Emit progress update
            try {
                if (mp != null && isPrepared) {
                    // Progress is sent only for a prepared player, so callers never get the
                    // placeholder values from the reads above.
                    currentOnProgressUpdate(currentPos, duration)
                }
            } catch (e: Exception) {
                // Silently ignore
            }

            // Perform lag / stall detection logic
            // Case 1: stuck near the start (not prepared yet, or not playing within the first 5 seconds)
            val isStuckAtStart = isPlaying && (!isPrepared || (mp != null && !isReallyPlaying && currentPos <= 5000L))
            
            // Case 2: Mid-playback buffering stall (not playing or position not advancing)
            val isStuckMidPlay = isPlaying && isPrepared && currentPos > 5000L && currentPos < duration - 800L && (!isReallyPlaying || currentPos == lastPolledPos)

            // Example: with isPlaying true and the player still unprepared, each tick adds 1. At
            // tick 32 the timeout fires and the counter resets, so it fires again every 16 s while
            // the player stays stuck.
            if (isStuckAtStart) {
                continuousBufferingCounter++
                if (continuousBufferingCounter >= 32) { // 32 * 500ms = 16 seconds
                    Log.e(TAG, "Native MediaPlayer stall reached 16s. Triggering onBufferingTimeout.")
                    currentOnBufferingTimeout()
                    continuousBufferingCounter = 0 // reset counter
                }
            } else if (isStuckMidPlay) {
                // Mid-play covers positions from 5000 ms up to duration minus 800 ms. For a 60000
                // ms video, a position frozen at 30000 across ticks counts, while a stop at 59500
                // is treated as the end and does not.
                midPlaybackStallCounter++
                if (midPlaybackStallCounter >= 8 && !hasReportedMidStallEvent) { // 8 * 500ms = 4 seconds stuck mid-play
                    // Only one report is made per stall. The flag clears only after the position
                    // advances while the player is actually playing.
                    hasReportedMidStallEvent = true
                    Log.w(TAG, "Mid-playback stall detected in Native MediaPlayer ($currentPos ms). Reporting to Supabase.")
                    // One stall, lasting 500 ms per tick: 8 ticks -> 4000 ms.
                    currentOnLagOrStall?.invoke(1, midPlaybackStallCounter * 500L, false)
                }
            } else {
                // Playing smoothly, reset counts
                if (isReallyPlaying && currentPos != lastPolledPos) {
                    // Resetting requires real progress, so ticks where the player is idle leave
                    // the counts as they are.
                    continuousBufferingCounter = 0
                    midPlaybackStallCounter = 0
                    hasReportedMidStallEvent = false
                }
            }
            // Each tick compares with the sample taken 500 ms earlier.
            lastPolledPos = currentPos
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Taps anywhere in the box go to onTap, and the TextureView itself does not
                // consume them.
                detectTapGestures {
                    onTap()
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The factory runs once, so isVerticalFill is captured at creation. Later
                    // changes reach the transform only through the update block.
                    surfaceTextureListener = NativeSurfaceListener(this, isVerticalFill, surfaceState, mediaPlayerState, isPreparedState, videoWidthState, videoHeightState)
                    // This makes the view reachable from the video-size listener before any
                    // recomposition runs update.
                    textureViewRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { tv ->
                textureViewRef.value = tv
                updateTextureViewTransform(tv, videoWidth, videoHeight, isVerticalFill)
            }
        )
    }
}

/**
 * Scales the [TextureView] content around its center so the video keeps its aspect ratio,
 * cropping the overflow when [fill] is true and letterboxing otherwise.
 */
internal fun updateTextureViewTransform(tv: TextureView, vWidth: Float, vHeight: Float, fill: Boolean) {
    // Unknown video size: skip, which also avoids dividing by zero.
    if (vWidth <= 0 || vHeight <= 0) return
    // View not laid out yet: there are no bounds to scale against.
    if (tv.width <= 0 || tv.height <= 0) return

    val viewWidth = tv.width.toFloat()
    val viewHeight = tv.height.toFloat()
    val viewRatio = viewWidth / viewHeight
    val videoRatio = vWidth / vHeight

    val scaleX: Float
    val scaleY: Float

    // A TextureView stretches content to its bounds, and these factors undo that stretch. Example:
    // a 1080x1920 view (ratio 0.5625) showing 16:9 video (ratio 1.778) in fill mode gets scaleX ≈
    // 3.16, so the sides are cropped. In fit mode it gets scaleY ≈ 0.316 instead, giving a band
    // about 607 px tall.
    if (fill) {
        // Cover the view bounds, cropping whatever overflows
        if (videoRatio > viewRatio) {
            // Video is wider than view -> crop horizontal width
            scaleX = videoRatio / viewRatio
            scaleY = 1f
        } else {
            // Video is taller than view -> crop vertical height
            scaleX = 1f
            scaleY = viewRatio / videoRatio
        }
    } else {
        // Fit inside the view bounds without cropping
        if (videoRatio > viewRatio) {
            // Video is wider than view -> add letterbox padding
            scaleX = 1f
            scaleY = viewRatio / videoRatio
        } else {
            // Video is taller than view -> add pillarbox padding
            scaleX = videoRatio / viewRatio
            scaleY = 1f
        }
    }

    val matrix = Matrix()
    // Scale around the view center
    matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f)
    // The matrix replaces any earlier transform, so each call sets the full scale from scratch.
    tv.setTransform(matrix)
}
