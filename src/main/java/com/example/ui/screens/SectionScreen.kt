/*
 * Shows the series of one section as a three-column grid under a header with the section's icon
 * and title in its accent colour. The series list comes from DramaRepository. It is recomputed
 * whenever the section or the repository's catalog flow changes. Tapping a card hands the whole
 * DramaSeries object, not just its id, to onSelectSeries.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DramaRepository
import com.example.model.DramaSeries
import com.example.ui.components.DramaSection

@Composable
fun SectionScreen(section: DramaSection, onSelectSeries: (DramaSeries) -> Unit) {
    // Collecting the catalog refreshes the list when a remote sync publishes a new one.
    val catalog by DramaRepository.catalogStateFlow.collectAsState()
    // catalog is only a remember key and is never read inside. A new catalog value or a different
    // section invalidates the cached list; otherwise getSeriesForSection is not called again.
    val series = remember(section, catalog) { DramaRepository.getSeriesForSection(section) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(section.icon, contentDescription = null, tint = section.accentColor)
            Spacer(Modifier.width(8.dp))
            Text(section.title, color = section.accentColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // GridCells.Fixed(3) keeps three columns at any screen width. The top has no content
        // padding because the header row above already supplies 16 dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Cells are keyed by series id, so ids must be unique within the section's list.
            items(series, key = { it.id }) { s ->
                SeriesCard(s) { onSelectSeries(s) }
            }
        }
    }
}
