/*
 * Home tab, plus shared poster, card and row-title pieces that other screens reuse. The list is a
 * continue-watching row from WatchHistoryManager when history exists, then one horizontal row per
 * non-INICIO DramaSection that has series. Rows are rebuilt from DramaRepository when the catalog
 * flow emits. A history row that appears while the list is at its top is scrolled into view.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.DramaRepository
import com.example.data.WatchHistoryManager
import com.example.model.DramaSeries
import com.example.ui.components.DramaSection

// Shown while a poster loads and when it does not load at all
private val PosterPlaceholder = ColorPainter(Color(0xFF23232D))

/**
 * Coil image cropped to fill its bounds and clipped to 8 dp corners. The same grey painter serves
 * as placeholder, error and fallback image.
 */
@Composable
internal fun Poster(url: String, modifier: Modifier = Modifier) {
    AsyncImage(
        model = url,
        contentDescription = null,
        placeholder = PosterPlaceholder,
        error = PosterPlaceholder,
        fallback = PosterPlaceholder,
        contentScale = ContentScale.Crop,
        modifier = modifier.clip(RoundedCornerShape(8.dp))
    )
}

// A poster with the title under it; the title is what names the card.
@Composable
internal fun SeriesCard(series: DramaSeries, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The whole column, poster and title, is one tap target.
    Column(modifier.clickable(onClick = onClick)) {
        Poster(series.coverUrl, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        Spacer(Modifier.height(4.dp))
        // Long titles stop at two lines with an ellipsis.
        Text(series.title, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun RowTitle(text: String, color: Color = Color.White) {
    // Inset 16 dp at the sides to line up with the 16 dp content padding of the rows below it.
    Text(
        text,
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
    )
}

@Composable
fun HomeScreen(onSelectSeries: (DramaSeries) -> Unit, onQuickPlayEpisode: (DramaSeries, Int) -> Unit) {
    // Collecting the catalog rebuilds the rows when a remote sync publishes a new one.
    val catalog by DramaRepository.catalogStateFlow.collectAsState()
    val history by WatchHistoryManager.historyList.collectAsState()
    // Sections whose list is empty are dropped, so with four non-INICIO sections of which one is
    // empty, three rows show. The lists are read from the repository, and catalog serves only as
    // the key.
    val rows = remember(catalog) {
        DramaSection.entries
            .filter { it != DramaSection.INICIO }
            .map { it to DramaRepository.getSeriesForSection(it) }
            .filter { it.second.isNotEmpty() }
    }

    // The history row goes above the first section; when Home is at its top, it is shown there.
    val listState = rememberLazyListState()
    // derivedStateOf limits recomposition to the moments atTop flips, not every scroll pixel.
    val atTop = remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 } }.value
    val hasHistory = history.isNotEmpty()
    // A LazyColumn keeps its first visible keyed item in place when an item is inserted above it.
    // Without this scroll, the new history row would sit just out of view.
    LaunchedEffect(hasHistory) { if (hasHistory && atTop) listState.scrollToItem(0) }

    LazyColumn(Modifier.fillMaxSize(), listState, contentPadding = PaddingValues(bottom = 16.dp)) {
        if (history.isNotEmpty()) {
            item {
                RowTitle("Continuar viendo")
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Lazy keys must be unique, so history is expected to hold one entry per
                    // series.
                    items(history, key = { it.seriesId }) { item ->
                        // A tap plays the saved episode straight away.
                        Column(
                            Modifier.width(160.dp).clickable {
                                // If the series is missing from the catalog, the tap does nothing.
                                DramaRepository.getSeriesById(item.seriesId)?.let { onQuickPlayEpisode(it, item.episodeNumber) }
                            }
                        ) {
                            Poster(item.posterUrl, Modifier.fillMaxWidth().height(90.dp))
                            // A percentage of 45 draws the bar 45% full.
                            LinearProgressIndicator(
                                progress = { item.percentage / 100f },
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                            )
                            Text(item.title, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(item.getCapLabel(), fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                }
            }
        }
        // Keyed by section name and destructured into the section and its series list.
        items(rows, key = { it.first.name }) { (section, series) ->
            RowTitle(section.title, section.accentColor)
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keyed by series id, which must be unique within a row.
                items(series, key = { it.id }) { s ->
                    SeriesCard(s, Modifier.width(110.dp)) { onSelectSeries(s) }
                }
            }
        }
    }
}
