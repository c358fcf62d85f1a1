package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.model.DramaSeries
import com.example.ui.components.DramaSection
import com.example.ui.components.DramaTab
import com.example.ui.components.PlayerEngine

// Placeholder until its issue lands.
@Composable
fun DramaFloatingNavMenu(currentSection: DramaSection, onSelectSection: (DramaSection) -> Unit) {
}
