/*
 * Lets the user type a query and pick a section chip, then lists the matching series in two
 * groups: those in the chosen section and those found in other sections. The query and the chosen
 * section are local remembered state. Each recomposition passes them to
 * DramaRepository.searchSeries and renders both returned lists in one LazyColumn. Tapping any
 * result row passes the series id up through onSelectSeries.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DramaRepository
import com.example.model.DramaSeries
import com.example.ui.components.DramaSection

@Composable
fun SearchScreen(onSelectSeries: (String) -> Unit) {
    // Every keystroke writes this state, which recomposes the screen and runs the search again.
    var query by remember { mutableStateOf("") }
    // INICIO searches the whole catalog, so its results are never split.
    var section by remember { mutableStateOf(DramaSection.INICIO) }
    // This call is not remembered, so the search runs on every recomposition and each typed
    // character or chip change gives a fresh result.
    val result = DramaRepository.searchSeries(query, section)

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Buscar dramas") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            DramaSection.entries.forEach { s ->
                FilterChip(
                    selected = s == section,
                    onClick = { section = s },
                    label = { Text(if (s == DramaSection.INICIO) "Todo" else s.title) },
                    leadingIcon = { Icon(s.icon, contentDescription = null, tint = s.accentColor) }
                )
            }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // The empty message appears only when both lists are empty. If just one list is empty,
            // the other still renders without the message.
            if (result.inSection.isEmpty() && result.inOtherSections.isEmpty()) {
                item { Text("Sin resultados", color = Color.Gray) }
            }
            // Item keys are series ids, and both lists share one LazyColumn. An id therefore must
            // not appear in both lists or twice in one list.
            items(result.inSection, key = { it.id }) { s ->
                SearchResultRow(s, null, onSelectSeries)
            }
            // The header and its rows are emitted only when that list has entries, so an empty
            // header never shows.
            if (result.inOtherSections.isNotEmpty()) {
                item {
                    Text(
                        "En otras secciones",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
                    )
                }
                // Each row here looks up its own section so it can show where the series lives. A
                // null lookup simply leaves out the label.
                items(result.inOtherSections, key = { it.id }) { s ->
                    SearchResultRow(s, DramaRepository.getSectionForSeries(s), onSelectSeries)
                }
            }
        }
    }
}

// sectionLabel is given for results outside the chosen section.
@Composable
private fun SearchResultRow(series: DramaSeries, sectionLabel: DramaSection?, onSelectSeries: (String) -> Unit) {
    // clickable comes before padding, so the 6 dp vertical padding is inside the tappable area.
    Row(
        Modifier.fillMaxWidth().clickable { onSelectSeries(series.id) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 60 by 90 dp poster gives a 2:3 frame.
        Poster(series.coverUrl, Modifier.width(60.dp).height(90.dp))
        Column(Modifier.padding(start = 12.dp)) {
            Text(series.title, fontWeight = FontWeight.Bold)
            // The label is tinted with the section's accent colour, matching that section's chip.
            sectionLabel?.let { Text(it.title, color = it.accentColor, fontSize = 12.sp) }
        }
    }
}
