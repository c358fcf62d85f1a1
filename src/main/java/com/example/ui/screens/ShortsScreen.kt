/*
 * Plays a vertically paged feed of short reels from DramaRepository, one reel per page, with like,
 * share and open-series actions. ShortsScreen owns the pager and mirrors its current page into the
 * repository's current index. It also records how long each short was viewed once the user pages
 * away. Each ShortReelPage resolves its own video URL and plays only while it is the current page
 * and nothing covers the feed. Playback errors and buffering timeouts call one autoSkip function;
 * its in-progress flag lets only one skip run at a time, and its message is drawn above the pager.
 */
package com.example.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.example.data.DramaRepository
import com.example.model.ShortReel
import com.example.player.DramaEpisodeResolver
import com.example.ui.components.Media3PlayerView
import com.example.util.ShareHelper

import kotlinx.coroutines.launch

@Composable
fun ShortsScreen(onSelectSeries: (String) -> Unit, bottomInset: Dp, isPlayerOrModalActive: Boolean) {
    // Kept as a State rather than a delegate, so the pager's count and key lambdas read .value
    // when they run and always see the latest feed.
    val shortsFeed = DramaRepository.currentShortsFeed.collectAsState()
    val likedIds by DramaRepository.likedShortsIds.collectAsState()
    // Starts on the repository's saved index, so reopening the screen returns to the last short
    // viewed. The page count lambda is evaluated by the pager each time, not captured once.
    val pagerState = rememberPagerState(initialPage = DramaRepository.currentShortIndex.value) { shortsFeed.value.size }
    val autoSkipMessage = remember { mutableStateOf<String?>(null) }
    val isSkippingInProgress = remember { mutableStateOf(false) }
    // Skips run in the screen's scope, so leaving the failed page does not cancel them.
    val scope = rememberCoroutineScope()

    // Each page change becomes the current index; the short left gets its engagement recorded.
    LaunchedEffect(pagerState) {
        // Starts as null, so the first emission (the initial page) records no engagement.
        var previous: ShortReel? = null
        var enteredAtMs = SystemClock.elapsedRealtime()
        // snapshotFlow emits the starting page at once, then each distinct new page. Time on the
        // page just left is truncated to whole seconds, so 4,900 ms gives 4. The liked flag is
        // read from the repository at the moment of leaving, so a like made while watching counts.
        snapshotFlow { pagerState.currentPage }.collect { page ->
            previous?.let { left ->
                val seconds = ((SystemClock.elapsedRealtime() - enteredAtMs) / 1000).toInt()
                DramaRepository.recordUserShortEngagement(left.id, seconds, left.id in DramaRepository.likedShortsIds.value)
            }
            DramaRepository.setCurrentShortIndex(page)
            // getOrNull gives null when the feed is shorter than the page index; the next page
            // change then records nothing for this page.
            previous = shortsFeed.value.getOrNull(page)
            enteredAtMs = SystemClock.elapsedRealtime()
        }
    }

    // The flag is set before the coroutine starts. A second error or timeout from the same page
    // therefore returns early instead of launching another skip. The flag, the pager and the
    // message state all go to runAutoSkip.
    fun autoSkip(reason: String) {
        if (isSkippingInProgress.value) return
        isSkippingInProgress.value = true
        scope.launch { runAutoSkip(reason, pagerState, autoSkipMessage, shortsFeed, isSkippingInProgress) }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // An empty feed shows a message instead of a pager with zero pages.
        if (shortsFeed.value.isEmpty()) {
            Text(
                "No hay shorts disponibles por ahora",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            // Pages are keyed by reel id, so a page's remembered state follows its reel if the
            // feed changes order.
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "Shorts" },
                key = { shortsFeed.value[it].id }
            ) { page ->
                val reel = shortsFeed.value[page]
                // isCurrent compares against the pager's currentPage. Neighbouring pages composed
                // during a swipe therefore show only their cover.
                ShortReelPage(
                    reel = reel,
                    isCurrent = page == pagerState.currentPage,
                    isPlayerOrModalActive = isPlayerOrModalActive,
                    isLiked = reel.id in likedIds,
                    bottomInset = bottomInset,
                    onSelectSeries = onSelectSeries,
                    onAutoSkip = ::autoSkip
                )
            }
        }

        // Declared after the pager inside the Box, so the skip message draws on top of the video.
        autoSkipMessage.value?.let { message ->
            Text(
                message,
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 16.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }
    }
}

@Composable
private fun ShortReelPage(
    reel: ShortReel,
    isCurrent: Boolean,
    isPlayerOrModalActive: Boolean,
    isLiked: Boolean,
    bottomInset: Dp,
    onSelectSeries: (String) -> Unit,
    onAutoSkip: (String) -> Unit
) {
    val context = LocalContext.current
    // This scope belongs to the page, so a URL refresh started here is cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on reel.id: a different reel starts from an empty URL, which keeps the player off
    // until the resolver answers.
    val dynamicVideoUrl = remember(reel.id) { mutableStateOf("") }
    val isPlaying = remember(reel.id) { mutableStateOf(true) }
    val showPauseOverlay = remember(reel.id) { mutableStateOf(false) }

    // Resolves the playable URL once per reel, from the series id, the episode number and the
    // reel's own URL.
    LaunchedEffect(reel.id) {
        dynamicVideoUrl.value = DramaEpisodeResolver.resolvePlayerUrl(reel.seriesId, reel.episodeNumber, reel.videoUrl)
    }
    // Keyed on both flags, so each tap that changes either one cancels the running delay and
    // starts it again.
    LaunchedEffect(showPauseOverlay.value, isPlaying.value) {
        hidePauseOverlayAfterDelay(showPauseOverlay, isPlaying)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The cover stays underneath, so pages that don't play still show the short.
        AsyncImage(
            model = reel.coverUrl,
            contentDescription = reel.seriesTitle,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )

        // Only the current page plays; an overlay above the feed pauses it.
        if (isCurrent && dynamicVideoUrl.value.isNotBlank()) {
            // The player runs only while the user has not paused and no outer player or modal is
            // active. isLooping repeats the short until the user swipes away. Errors and buffering
            // timeouts both go to the screen's autoSkip, each with its own message; while one skip
            // runs, further calls are dropped. Auto-heal launches refreshPlayerUrl in the page
            // scope with the URL holder the player reads.
            Media3PlayerView(
                videoUrl = dynamicVideoUrl.value,
                isPlaying = isPlaying.value && !isPlayerOrModalActive,
                modifier = Modifier.semantics { contentDescription = "Pausar o reanudar" },
                isLooping = true,
                onPlaybackError = { _, _, _ -> onAutoSkip("No se pudo reproducir, pasando al siguiente") },
                onAutoHeal = { scope.launch { refreshPlayerUrl(reel, dynamicVideoUrl) } },
                onBufferingTimeout = { onAutoSkip("Carga lenta, pasando al siguiente") },
                onTap = {
                    isPlaying.value = !isPlaying.value
                    showPauseOverlay.value = true
                }
            )
        }

        // The icon shows the state after the tap: Pause while playing, PlayArrow while paused.
        if (showPauseOverlay.value) {
            Icon(
                if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying.value) "Reproduciendo" else "En pausa",
                tint = Color.White,
                modifier = Modifier.align(Alignment.Center).size(72.dp)
            )
        }

        // Controls stay above the bottom bar.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp, end = 8.dp, bottom = bottomInset + 16.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // weight(1f) gives the text column all the width the action column does not use, so
            // the like and share buttons keep their natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(reel.seriesTitle, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(reel.episodeTitle, color = Color.White, fontSize = 14.sp)
                Text("${reel.viewsCount} vistas", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                Button(onClick = { onSelectSeries(reel.seriesId) }, modifier = Modifier.padding(top = 8.dp)) {
                    Text("Ver serie")
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // This only notifies the repository. The heart changes when likedIds, collected by
                // ShortsScreen, updates and isLiked arrives as true.
                IconButton(onClick = { DramaRepository.toggleLikeShort(reel.id) }) {
                    Icon(
                        if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (isLiked) "Quitar me gusta" else "Me gusta",
                        tint = if (isLiked) Color.Red else Color.White
                    )
                }
                // The shown count adds the user's own like: a likesCount of 120 shows 121 once
                // liked.
                Text("${reel.likesCount + if (isLiked) 1 else 0}", color = Color.White, fontSize = 12.sp)
                // Shares the reel's series and episode, together with its cover image, through
                // ShareHelper.
                IconButton(onClick = {
                    ShareHelper.shareShortOrEpisode(context, reel.seriesTitle, reel.seriesId, reel.episodeNumber, reel.coverUrl)
                }) {
                    Icon(Icons.Filled.Share, contentDescription = "Compartir", tint = Color.White)
                }
            }
        }
    }
}
