/*
 * Floating card that lists every DramaSection entry as a row with an accent-tinted icon and a
 * title. The row equal to currentSection is drawn with bold accent-coloured text over the tint and
 * is reported as selected. A tap on any row, selected or not, passes its section to
 * onSelectSection.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DramaFloatingNavMenu(currentSection: DramaSection, onSelectSection: (DramaSection) -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFF1A1A22), contentColor = Color.White, shadowElevation = 8.dp) {
        // Fixed at 220 dp wide, so a longer title wraps onto more lines rather than widening the
        // card.
        Column(Modifier.width(220.dp).padding(vertical = 8.dp)) {
            DramaSection.entries.forEach { section ->
                val selected = section == currentSection
                // The current section is marked with a tint of its accent colour.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = selected, onClick = { onSelectSection(section) })
                        .background(if (selected) section.accentColor.copy(alpha = 0.18f) else Color.Transparent)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon keeps its accent tint in every state and carries no description, as
                    // the title beside it labels the row.
                    Icon(section.icon, contentDescription = null, tint = section.accentColor)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        section.title,
                        color = if (selected) section.accentColor else Color.White,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
