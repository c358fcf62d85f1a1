/*
 * Describes one episode, tied to its series through seriesId.
 */
package com.example.model

data class DramaEpisode(
    val id: String,
    val seriesId: String,
    val episodeNumber: Int,
    val title: String,
    val videoUrl: String,
    val durationSeconds: Int = 90,
    val thumbnailUrl: String = "",
    val isFree: Boolean = true,
    val views: String = "150K"
)
