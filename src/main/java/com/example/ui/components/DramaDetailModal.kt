/*
 * Bottom sheet over a dimmed scrim that shows one series' details and its episode grid. My List
 * membership and history progress come from DramaRepository state flows, so a toggle or a new
 * history entry recomposes the sheet at once. Everything sits in one five-column lazy grid: a
 * full-width header item with poster, facts, synopsis and buttons, then one square cell per
 * episode. The scrim and the close button both call onDismiss, and an episode cell calls
 * onSelectEpisode with its episode number.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DramaRepository
import com.example.model.DramaSeries
import com.example.ui.screens.Poster
import com.example.util.ShareHelper

@Composable
fun DramaDetailModal(series: DramaSeries, onDismiss: () -> Unit, onSelectEpisode: (Int) -> Unit) {
    val context = LocalContext.current
    val myListIds by DramaRepository.myListSeriesIds.collectAsState()
    val historyProgress by DramaRepository.historyProgress.collectAsState()
    val inMyList = series.id in myListIds
    // The episode last reached in this series, marked in the grid
    val lastEpisode = historyProgress[series.id]
    // Keyed on series, so the episode list is rebuilt for a new series but not on the
    // recompositions caused by the two flows above.
    val episodes = remember(series) { series.getFullEpisodes() }

    Box(Modifier.fillMaxSize()) {
        // The scrim is a sibling of the sheet, so taps on the sheet do not reach it.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
        )
        // Anchored to the bottom and 85% of the height, so on a 2000 px tall screen the sheet is
        // 1700 px and the top 300 px of scrim stays tappable.
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.85f),
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = Color(0xFF16161E),
            contentColor = Color.White
        ) {
            // Five equal columns, so a series with 23 episodes fills four full rows of cells and a
            // fifth row with 3.
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // maxLineSpan makes the header take the whole row, so the first episode cell
                // starts at the left of the next line.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        Row {
                            // At 110 dp wide and a 2:3 ratio, the poster is 165 dp tall.
                            Poster(series.coverUrl, Modifier.width(110.dp).aspectRatio(2f / 3f))
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text(series.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                // Formatted in the default locale with one decimal: 4.56 shows as
                                // ★ 4.6, or ★ 4,6 where the decimal mark is a comma.
                                Text(String.format("★ %.1f", series.rating), color = Color(0xFFFACC15))
                                Text("${series.viewsCount} vistas", fontSize = 13.sp, color = Color.Gray)
                                Text(series.genres.joinToString(" • "), fontSize = 13.sp, color = Color.Gray)
                            }
                            IconButton(onClick = onDismiss) {
                                Icon(Icons.Default.Close, contentDescription = "Cerrar")
                            }
                        }
                        Text(series.synopsis, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
                        Row(Modifier.padding(vertical = 12.dp)) {
                            // The new membership returns through myListIds, which flips the icon
                            // and label below.
                            Button(onClick = { DramaRepository.toggleMyList(series.id) }, modifier = Modifier.weight(1f)) {
                                Icon(if (inMyList) Icons.Default.Check else Icons.Default.Add, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                Text(if (inMyList) "Quitar de Mi Lista" else "Añadir a Mi Lista")
                            }
                            Spacer(Modifier.width(8.dp))
                            // Passes the title, id and cover to ShareHelper with this composable's
                            // context.
                            OutlinedButton(onClick = { ShareHelper.shareSeries(context, series.title, series.id, series.coverUrl) }, modifier = Modifier.weight(1f)) {
                                Icon(Icons.Default.Share, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                Text("Compartir")
                            }
                        }
                        Text("Episodios", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // No item keys: getFullEpisodes may keep repeated episode numbers.
                items(episodes) { ep ->
                    val marked = ep.episodeNumber == lastEpisode
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (marked) Color(0xFFEF4444) else Color(0xFF262630))
                            .selectable(selected = marked, onClick = { onSelectEpisode(ep.episodeNumber) }),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("${ep.episodeNumber}", fontWeight = if (marked) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
    }
}
