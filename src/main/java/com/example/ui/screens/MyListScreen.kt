/*
 * My List tab with three blocks: saved series, liked shorts and watch history. Each is read from a
 * state flow and shows a grey message when empty. Every entry leads to onSelectSeries with a
 * series id, a liked short giving its own series, and history rows can also be removed.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DramaRepository
import com.example.data.WatchHistoryManager

@Composable
private fun EmptyText(text: String) {
    Text(text, color = Color.Gray, modifier = Modifier.padding(horizontal = 16.dp))
}

@Composable
fun MyListScreen(onSelectSeries: (String) -> Unit) {
    val myListIds by DramaRepository.myListSeriesIds.collectAsState()
    val likedIds by DramaRepository.likedShortsIds.collectAsState()
    val history by WatchHistoryManager.historyList.collectAsState()
    // Ids no longer in the catalog are dropped by mapNotNull, and the rest keep myListIds order.
    val saved = remember(myListIds) { myListIds.mapNotNull { DramaRepository.getSeriesById(it) } }
    // likedIds only serves as the key: the shorts come from the repository each time the liked set
    // emits.
    val likedShorts = remember(likedIds) { DramaRepository.getLikedShorts() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        // Saved and liked each fit in one item holding a LazyRow, while history rows below are
        // separate items.
        item {
            RowTitle("Guardados")
            if (saved.isEmpty()) {
                EmptyText("Aún no has guardado ningún drama")
            } else {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(saved, key = { it.id }) { s ->
                        SeriesCard(s, Modifier.width(110.dp)) { onSelectSeries(s.id) }
                    }
                }
            }
        }
        item {
            RowTitle("Shorts que te gustan")
            if (likedShorts.isEmpty()) {
                EmptyText("Aún no te gusta ningún short")
            } else {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(likedShorts, key = { it.id }) { short ->
                        // A liked short opens the series it comes from.
                        Column(Modifier.width(110.dp).clickable { onSelectSeries(short.seriesId) }) {
                            // Liked shorts use the same 2:3 poster as series cards, with the
                            // episode number under the title.
                            Poster(short.coverUrl, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
                            Text(short.title, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("Episodio ${short.episodeNumber}", fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                }
            }
        }
        // The heading is always shown. Below it comes either the empty message or one row per
        // entry.
        item { RowTitle("Historial") }
        if (history.isEmpty()) {
            item { EmptyText("Tu historial está vacío") }
        }
        // Keyed by seriesId, which must be unique, so history is expected to hold one entry per
        // series.
        items(history, key = { it.seriesId }) { item ->
            Row(
                Modifier.fillMaxWidth().clickable { onSelectSeries(item.seriesId) }.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The poster is 60 by 90 dp, the same 2:3 shape as the cards above.
                Poster(item.posterUrl, Modifier.width(60.dp).height(90.dp))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(item.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(item.getSubtitleLabel(), fontSize = 12.sp, color = Color.Gray)
                    // With a percentage of 45, this reads 45% and the bar below is 0.45 full.
                    Text("${item.percentage}%", fontSize = 12.sp, color = Color.Gray)
                    LinearProgressIndicator(
                        progress = { item.percentage / 100f },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                    )
                }
                // Removes the entry by series id. This button consumes its own tap, so it does not
                // also trigger the row's onSelectSeries.
                IconButton(onClick = { WatchHistoryManager.removeFromHistory(item.seriesId) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Quitar del historial")
                }
            }
        }
    }
}
