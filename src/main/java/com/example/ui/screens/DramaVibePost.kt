/*
 * Holds one post's display data for a series clip; only initialLikes is a var, so it can change
 * after construction.
 */
package com.example.ui.screens

data class DramaVibePost(
    val id: String,
    val seriesId: String,
    val seriesTitle: String,
    val userHandle: String,
    val avatarUrl: String,
    val timeAgo: String,
    val clipThumbnail: String,
    val caption: String,
    val tags: List<String>,
    var initialLikes: Int,
    val commentsCount: Int
)
