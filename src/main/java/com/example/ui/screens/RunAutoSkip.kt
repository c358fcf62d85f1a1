package com.example.ui.screens

import androidx.compose.animation.core.spring
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.DramaRepository
import com.example.model.ShortReel

import kotlinx.coroutines.delay

// Shows the skip reason, moves to the next short and clears the message afterwards
internal suspend fun runAutoSkip(
    reason: String,
    pagerState: PagerState,
    autoSkipMessage: MutableState<String?>,
    shortsFeed: State<List<ShortReel>>,
    isSkippingInProgress: MutableState<Boolean>
) {
    autoSkipMessage.value = reason
    // The message shows for 400 ms before the page moves.
    delay(400)
    // An empty feed makes size - 1 equal -1, so it falls to the else branch.
    if (pagerState.currentPage < shortsFeed.value.size - 1) {
        pagerState.animateScrollToPage(
            pagerState.currentPage + 1,
            animationSpec = spring(dampingRatio = 0.85f, stiffness = 320f)
        )
    } else {
        // At the end of the feed: rotate the personalized shorts and start over
        if (shortsFeed.value.isNotEmpty()) {
            DramaRepository.rotatePersonalizedShorts()
            pagerState.scrollToPage(0)
        }
    }
    delay(1400)
    autoSkipMessage.value = null
    // Cleared last, so the flag stays set through both delays, about 1.8 s.
    isSkippingInProgress.value = false
}
