/*
 * Full-screen playback of one series' episodes, with a top bar, a pause icon, a retry panel and an
 * episode picker. If getSeriesById finds nothing, the screen renders nothing. The current episode
 * number is the central state: changing it through navigateToEpisode clears the URL and position,
 * the keyed LaunchedEffect resolves a new stream URL, and the keyed player is rebuilt for it.
 * Progress callbacks store the position, record watch history and update the repository's
 * per-series episode map. Playback end and errors share one skip path guarded by an in-progress
 * flag, while auto-heal and Retry refresh the URL instead.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.data.DramaRepository
import com.example.data.WatchHistoryManager
import com.example.player.DramaEpisodeResolver
import com.example.ui.components.Media3PlayerView
import com.example.util.ShareHelper
import kotlinx.coroutines.launch

/**
 * Full-screen player for the episodes of one series, opened by DramaApp.
 */
@Composable
fun VerticalPlayerScreen(seriesId: String, startEpisodeNumber: Int, onClose: () -> Unit) {
    // getSeriesById returns the series with its full episode list.
    val series = remember(seriesId) { DramaRepository.getSeriesById(seriesId) } ?: return
    val context = LocalContext.current
    // Skip, token and URL-refresh coroutines run in this scope and stop when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // remember has no key, so startEpisodeNumber only chooses the first episode; later changes to
    // that argument are ignored.
    val currentEpNumber = remember { mutableIntStateOf(startEpisodeNumber) }
    val dynamicStreamUrl = remember { mutableStateOf<String?>(null) }
    // Holds the last position the player reported. The disposable logger and the Retry refresh
    // both receive this holder.
    val currentPositionMs = remember { mutableLongStateOf(0L) }
    // Passed to the player as seekToPositionMs. It is zero for a fresh episode, and the Retry
    // refresh receives this holder too.
    val scrubSeekPositionMs = remember { mutableStateOf(0L) }
    val isPlaying = remember { mutableStateOf(true) }
    val autoSkipMessage = remember { mutableStateOf<String?>(null) }
    // A non-null value shows the centred error panel with its Retry button. autoSkipToNextEpisode
    // receives this holder.
    val activePlaybackError = remember { mutableStateOf<String?>(null) }
    // Set before a skip coroutine starts, so an end and an error callback firing together launch
    // only one skip.
    val isSkippingInProgress = remember { mutableStateOf(false) }
    var showEpisodePicker by remember { mutableStateOf(false) }
    // Recomputed on each composition. It is null when no episode has that number, and the resolver
    // then gets an empty URL.
    val currentEpisode = series.episodes.find { it.episodeNumber == currentEpNumber.intValue }

    // A null URL removes the player, so the next URL starts in a fresh one.
    val navigateToEpisode: (Int) -> Unit = { episodeNumber ->
        dynamicStreamUrl.value = null
        currentEpNumber.intValue = episodeNumber
        currentPositionMs.longValue = 0L
        scrubSeekPositionMs.value = 0L
        activePlaybackError.value = null
        isPlaying.value = true
    }
    // Ignores calls while a skip is already running. Otherwise it launches autoSkipToNextEpisode
    // with the navigation lambda and every state it may change, including this flag.
    val skip: (String) -> Unit = { reason ->
        if (!isSkippingInProgress.value) {
            isSkippingInProgress.value = true
            scope.launch {
                autoSkipToNextEpisode(reason, series, navigateToEpisode, autoSkipMessage, currentEpNumber, activePlaybackError, isSkippingInProgress)
            }
        }
    }

    // Runs again for each new episode number. navigateToEpisode has already set the URL to null,
    // so the spinner shows until this assignment completes.
    LaunchedEffect(currentEpNumber.intValue) {
        dynamicStreamUrl.value = DramaEpisodeResolver.resolvePlayerUrl(series.id, currentEpNumber.intValue, currentEpisode?.videoUrl.orEmpty())
    }

    // Logs the video end with the episode and position current when the player closes.
    DisposableEffect(series.id) {
        VideoEndDisposable(series, currentEpNumber, currentPositionMs)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Read once, so the null check and the player use the same value.
        val url = dynamicStreamUrl.value
        if (url != null) {
            // key on the episode number rebuilds Media3PlayerView for each episode instead of
            // feeding the new URL into the existing instance.
            key(currentEpNumber.intValue) {
                // A normal end goes through skip just like an error does, so finishing an episode
                // also advances to the next one. onAutoHeal hands requestFreshToken the same URL
                // holder this player reads.
                Media3PlayerView(
                    videoUrl = url,
                    isPlaying = isPlaying.value,
                    modifier = Modifier.fillMaxSize(),
                    seekToPositionMs = scrubSeekPositionMs.value,
                    onProgressUpdate = { positionMs, durationMs ->
                        currentPositionMs.longValue = positionMs
                        WatchHistoryManager.recordWatchProgress(series, currentEpNumber.intValue, positionMs, durationMs)
                        // The episode reached changes once per episode, not on every tick.
                        if (DramaRepository.historyProgress.value[series.id] != currentEpNumber.intValue) {
                            DramaRepository.updateHistoryProgress(series.id, currentEpNumber.intValue)
                        }
                    },
                    onPlaybackEnded = { skip("Episodio terminado. Pasando al siguiente...") },
                    onPlaybackError = { _, _, _ -> skip("Error de reproducción. Saltando al siguiente episodio...") },
                    onAutoHeal = {
                        scope.launch { requestFreshToken(series, currentEpisode, currentEpNumber, dynamicStreamUrl) }
                    },
                    onTap = { isPlaying.value = !isPlaying.value }
                )
            }
        } else {
            // Shown whenever no URL is set: before the first resolve, right after navigation, and
            // after Retry.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        }

        // Unlike the shorts overlay, this play icon stays visible for as long as playback is
        // paused.
        if (!isPlaying.value) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "En pausa",
                tint = Color.White,
                modifier = Modifier.align(Alignment.Center).size(72.dp)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = Color.White)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(series.title, color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text("Episodio ${currentEpNumber.intValue}", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
            }
            // Toggles the picker open or closed; picking an episode also closes it.
            IconButton(onClick = { showEpisodePicker = !showEpisodePicker }) {
                Icon(Icons.Filled.Apps, contentDescription = "Episodios", tint = Color.White)
            }
            // Reads the current episode number at tap time, so the share always names the episode
            // on screen.
            IconButton(onClick = {
                ShareHelper.shareShortOrEpisode(context, series.title, series.id, currentEpNumber.intValue, series.coverUrl)
            }) {
                Icon(Icons.Filled.Share, contentDescription = "Compartir", tint = Color.White)
            }
        }

        // The skip message sits near the bottom, apart from the centred error panel.
        autoSkipMessage.value?.let { message ->
            Text(
                message,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        activePlaybackError.value?.let { error ->
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(error, color = Color.White)
                // Clearing the error and the URL first hides both the panel and the player and
                // shows the spinner. refreshStreamUrl then gets the URL holder together with the
                // position, seek and play holders.
                Button(onClick = {
                    activePlaybackError.value = null
                    dynamicStreamUrl.value = null
                    scope.launch {
                        refreshStreamUrl(series, currentEpisode, currentEpNumber, dynamicStreamUrl, currentPositionMs, scrubSeekPositionMs, isPlaying)
                    }
                }) {
                    Text("Reintentar")
                }
            }
        }

        if (showEpisodePicker) {
            // A 320 dp sheet anchored at the bottom. It is drawn last, so it covers the player and
            // the other overlays.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(320.dp)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .padding(16.dp)
            ) {
                Text("Episodios", color = Color.White, style = MaterialTheme.typography.titleMedium)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(5),
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // There is no item key, so cells are tracked by their position in
                    // series.episodes.
                    items(series.episodes) { episode ->
                        val isCurrent = episode.episodeNumber == currentEpNumber.intValue
                        Box(
                            modifier = Modifier
                                .height(44.dp)
                                .background(
                                    if (isCurrent) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.1f),
                                    RoundedCornerShape(8.dp)
                                )
                                .clickable {
                                    // The picker closes first, whichever episode is tapped.
                                    showEpisodePicker = false
                                    // Picking the episode already playing only closes the picker.
                                    if (!isCurrent) navigateToEpisode(episode.episodeNumber)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text("${episode.episodeNumber}", color = Color.White)
                        }
                    }
                }
            }
        }
    }
}
