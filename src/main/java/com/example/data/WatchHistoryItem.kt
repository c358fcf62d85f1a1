/*
 * Holds one series' saved playback point and formats it as an episode number followed by minutes
 * and seconds.
 */
package com.example.data

data class WatchHistoryItem(
    val seriesId: String,
    val title: String,
    val posterUrl: String,
    val episodeNumber: Int,
    val currentPositionMs: Long,
    val durationMs: Long,
    val percentage: Int,     // 1 to 100
    val timestamp: Long
) {
    fun getCapLabel(): String {
        // Truncates to whole seconds, e.g. 125900 ms gives 125 s, shown as 2:05 with seconds
        // zero-padded.
        val sec = (currentPositionMs / 1000).toInt()
        val min = sec / 60
        val remSec = sec % 60
        return String.format("CAP. %d • %d:%02d", episodeNumber, min, remSec)
    }

    /**
     * Same text as getCapLabel except the prefix casing.
     */
    fun getSubtitleLabel(): String {
        val sec = (currentPositionMs / 1000).toInt()
        val min = sec / 60
        val remSec = sec % 60
        return String.format("Cap. %d • %d:%02d", episodeNumber, min, remSec)
    }
}
