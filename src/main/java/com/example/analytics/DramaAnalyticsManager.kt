/*
 * Writes each analytics event as one info-level Logcat line under the DramaAnalytics tag, with its
 * values as key=value pairs. No other destination is used.
 */
package com.example.analytics

import android.util.Log

/**
 * Records page views and video ends to Logcat.
 */
object DramaAnalyticsManager {
    private const val TAG = "DramaAnalytics"

    fun logPageView(path: String, title: String) {
        Log.i(TAG, "page_view path=$path title=$title")
    }

    fun logVideoEnd(seriesId: String, episodeNumber: Int, title: String, watchedSeconds: Long) {
        Log.i(TAG, "video_end series=$seriesId episode=$episodeNumber title=$title watched_seconds=$watchedSeconds")
    }
}
