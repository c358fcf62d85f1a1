/*
 * Describes one startup sound choice listed in the sound manager's catalog.
 */
package com.example.util

/**
 * The id string is matched against the sound ids that select a synthesis routine, so it must stay
 * in step with them.
 */
data class StartupSoundOption(
    val id: String,
    val title: String,
    val description: String,
    val category: String,
    val iconName: String
)
