/*
 * Lists the six app sections, each with a display title, an icon and an accent color.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each constant fixes all three properties, and every color is an ARGB literal whose 0xFF prefix
 * makes it fully opaque.
 */
enum class DramaSection(
    val title: String,
    val icon: ImageVector,
    val accentColor: Color
) {
    /**
     * Declaration order sets each ordinal and the order of entries, so reordering the constants
     * changes both.
     */
    INICIO("Inicio", Icons.Default.Home, Color(0xFF3B82F6)),
    DRAMA_VIBE("DramaVibe", Icons.Default.NightsStay, Color(0xFFA855F7)),
    HOT_DRAMA("HotDrama", Icons.Default.LocalFireDepartment, Color(0xFFF97316)),
    DRAMA_TUBE("DramaTube", Icons.Default.SmartDisplay, Color(0xFFEF4444)),
    DRAMAS("Dramas", Icons.Default.Tv, Color(0xFFFB7185)),
    DRAMA_SHORTS("DramaShorts", Icons.Default.Bolt, Color(0xFF06B6D4));
}
