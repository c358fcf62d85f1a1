package com.example.model

/**
 * One short of the Shorts feed: an episode of a series, with its counters.
 */
data class ShortReel(
    val id: String,
    val seriesId: String,
    val seriesTitle: String,
    val episodeNumber: Int,
    val episodeTitle: String,
    val programTitle: String,
    val synopsis: String,
    val videoUrl: String,
    val coverUrl: String,
    val viewsCount: Int,
    val likesCount: Int,
    val commentsCount: Int,
    val category: String
) {
    val title: String get() = seriesTitle
}
