/*
 * Declares a named background colour for the UI code to share.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val DramaDarkBg = Color(0xFF0B0B10)
