package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.model.DramaSeries
import com.example.ui.components.DramaSection
import com.example.ui.components.DramaTab
import com.example.ui.components.PlayerEngine

// Placeholder until its issue lands.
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
}
