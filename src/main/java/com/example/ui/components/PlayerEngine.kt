/*
 * The two playback engines, ExoPlayer and the native MediaPlayer.
 */
package com.example.ui.components

enum class PlayerEngine {
    EXOPLAYER,
    NATIVE
}
