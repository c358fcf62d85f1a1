/*
 * Logs a video-end event when the owning effect is disposed. It reads the episode number and
 * position at dispose time, not at creation.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState

import com.example.analytics.DramaAnalyticsManager
import com.example.model.DramaSeries

class VideoEndDisposable(
    private val series: DramaSeries,
    private val currentEpNumber: MutableIntState,
    private val currentPositionMs: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        DramaAnalyticsManager.logVideoEnd(
            series.id,
            currentEpNumber.intValue,
            series.title,
            currentPositionMs.longValue / 1000
        )
    }
}
