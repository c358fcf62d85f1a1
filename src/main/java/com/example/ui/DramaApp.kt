/*
 * Builds the app's single-screen shell from a small set of remembered state values: the active
 * tab, the section under the home tab, whether the navigation menu is open, the series in the
 * detail modal, and the series id and episode being played. Screens change that state only through
 * the callbacks passed to them. Picking a series sets the modal series, picking an episode in the
 * modal sets the play state, and closing the player clears it. Top bar, bottom bar, menu and modal
 * are each hidden while a play state exists. Two effects log page views whenever the relevant
 * state changes.
 */
package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.analytics.DramaAnalyticsManager
import com.example.data.DramaRepository
import com.example.model.DramaSeries
import com.example.ui.components.DramaBottomNav
import com.example.ui.components.DramaDetailModal
import com.example.ui.components.DramaFloatingNavMenu
import com.example.ui.components.DramaSection
import com.example.ui.components.DramaTab
import com.example.ui.components.DramaTopBar
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.MyListScreen
import com.example.ui.screens.SearchScreen
import com.example.ui.screens.SectionScreen
import com.example.ui.screens.ShortsScreen
import com.example.ui.screens.VerticalPlayerScreen
import com.example.ui.theme.DramaDarkBg

@Composable
fun DramaApp() {
    // The app opens on the Shorts tab, where the top bar and the scaffold padding are both left
    // out. These values use plain remember, so they reset if the composition is recreated.
    var currentTab by remember { mutableStateOf(DramaTab.SHORTS) }
    // Only read while the tab is INICIO. Other tabs keep whatever section was last chosen.
    var currentSection by remember { mutableStateOf(DramaSection.INICIO) }
    var isSandwichMenuOpen by remember { mutableStateOf(false) }
    
    // A non-null value shows the detail modal, unless a play state is also set.
    var selectedSeriesForModal by remember { mutableStateOf<DramaSeries?>(null) }
    
    // Holds a series id and an episode number. The modal series is not cleared when this is set,
    // so clearing it again uncovers the modal that was open underneath.
    var playingSeriesState by remember { mutableStateOf<Pair<String, Int>?>(null) }

    // Log a page view whenever the tab or section changes
    LaunchedEffect(currentTab, currentSection) {
        // For example, tab INICIO with section DRAMA_VIBE gives "/app/seccion/drama_vibe" from the
        // lowercased enum name, while the DRAMA_VIBE tab itself gives "/app/drama-vibe".
        val targetPath = when (currentTab) {
            DramaTab.INICIO -> if (currentSection == DramaSection.INICIO) "/app/home" else "/app/seccion/${currentSection.name.lowercase()}"
            DramaTab.DRAMA_VIBE -> "/app/drama-vibe"
            DramaTab.SHORTS -> "/app/shorts"
            DramaTab.MI_LISTA -> "/app/mi-lista"
            DramaTab.BUSCAR -> "/app/buscar"
        }
        val displayTitle = when (currentTab) {
            DramaTab.INICIO -> if (currentSection == DramaSection.INICIO) "Inicio" else currentSection.title
            DramaTab.DRAMA_VIBE -> "DramaVibe"
            DramaTab.SHORTS -> "Shorts"
            DramaTab.MI_LISTA -> "Mi Lista"
            DramaTab.BUSCAR -> "Buscar"
        }
        DramaAnalyticsManager.logPageView(targetPath, displayTitle)
    }

    // Re-runs only when the value changes. Dismissing sets null, which logs nothing, so reopening
    // the same series later logs it again.
    LaunchedEffect(selectedSeriesForModal) {
        selectedSeriesForModal?.let {
            DramaAnalyticsManager.logPageView("/dorama/${it.id}", it.title)
        }
    }

    // Back closes one layer per press, topmost first: player, then detail modal, then menu, then a
    // non-home section shown under the home tab. With none of these open the handler is disabled,
    // so the system back action runs.
    val isMenuOrModalOpen = playingSeriesState != null || selectedSeriesForModal != null || isSandwichMenuOpen || (currentTab == DramaTab.INICIO && currentSection != DramaSection.INICIO)
    // The branch order sets the priority. After a quick play both the play state and the modal
    // series are set, so the first press returns to the modal and the second closes it.
    BackHandler(enabled = isMenuOrModalOpen) {
        when {
            playingSeriesState != null -> {
                playingSeriesState = null
            }
            selectedSeriesForModal != null -> {
                selectedSeriesForModal = null
            }
            isSandwichMenuOpen -> {
                isSandwichMenuOpen = false
            }
            currentTab == DramaTab.INICIO && currentSection != DramaSection.INICIO -> {
                currentSection = DramaSection.INICIO
            }
        }
    }

    // Children are drawn in order, so the scaffold is at the bottom, then the scrim and menu, then
    // the modal, then the player on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DramaDarkBg)
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                if (currentTab != DramaTab.SHORTS && playingSeriesState == null) {
                    // Choosing a section also switches the tab to INICIO, because a section is
                    // only displayed under that tab.
                    DramaTopBar(
                        currentSection = currentSection,
                        isSandwichMenuOpen = isSandwichMenuOpen,
                        onToggleSandwich = { isSandwichMenuOpen = !isSandwichMenuOpen },
                        onNavigateSection = { section ->
                            currentSection = section
                            isSandwichMenuOpen = false
                            currentTab = DramaTab.INICIO
                        },
                        onOpenSearch = {
                            currentTab = DramaTab.BUSCAR
                            isSandwichMenuOpen = false
                        }
                    )
                }
            },
            bottomBar = {
                if (playingSeriesState == null) {
                    // Switching tabs always closes the menu.
                    DramaBottomNav(
                        currentTab = currentTab,
                        onSelectTab = { tab ->
                            currentTab = tab
                            isSandwichMenuOpen = false
                            if (tab == DramaTab.INICIO) {
                                // Tapping the home tab while a section is shown goes back to the
                                // home screen, instead of keeping the section.
                                currentSection = DramaSection.INICIO
                            } else if (tab == DramaTab.SHORTS) {
                                // The Shorts feed is rotated only when it is empty, so returning
                                // to the tab keeps the feed that is already loaded.
                                if (DramaRepository.currentShortsFeed.value.isEmpty()) {
                                    DramaRepository.rotatePersonalizedShorts()
                                }
                            }
                        }
                    )
                }
            },
            containerColor = DramaDarkBg
        ) { innerPadding ->
            // Edge-to-edge Shorts and custom Shorts bottom insets
            val finalTopPadding = if (currentTab != DramaTab.SHORTS && playingSeriesState == null) innerPadding.calculateTopPadding() else 0.dp
            // On Shorts the content fills the space under the bars, and the bottom inset is passed
            // to ShortsScreen separately through bottomInset.
            val finalBottomPadding = if (currentTab != DramaTab.SHORTS && playingSeriesState == null) innerPadding.calculateBottomPadding() else 0.dp
            
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = finalTopPadding, bottom = finalBottomPadding)
            ) {
                // Only the INICIO tab reads currentSection to pick its screen.
                when (currentTab) {
                    DramaTab.INICIO -> {
                        if (currentSection != DramaSection.INICIO) {
                            // SectionScreen and HomeScreen hand back a series object. The other
                            // screens hand back an id that is looked up in DramaRepository.
                            SectionScreen(
                                section = currentSection,
                                onSelectSeries = { selectedSeriesForModal = it }
                            )
                        } else {
                            // Quick play sets both the modal series and the play state, so closing
                            // the player leaves the series detail open.
                            HomeScreen(
                                onSelectSeries = { selectedSeriesForModal = it },
                                onQuickPlayEpisode = { series, epNum ->
                                    selectedSeriesForModal = series
                                    playingSeriesState = Pair(series.id, epNum)
                                }
                            )
                        }
                    }
                    DramaTab.DRAMA_VIBE -> {
                        // Always shows the DRAMA_VIBE section, whatever currentSection holds.
                        SectionScreen(
                            section = DramaSection.DRAMA_VIBE,
                            onSelectSeries = { selectedSeriesForModal = it }
                        )
                    }
                    DramaTab.SHORTS -> {
                        // isPlayerOrModalActive tells Shorts when an overlay covers it.
                        // bottomInset is forced to zero during playback, when the bottom bar is
                        // not shown.
                        ShortsScreen(
                            onSelectSeries = { id ->
                                selectedSeriesForModal = DramaRepository.getSeriesById(id)
                            },
                            bottomInset = if (playingSeriesState != null) 0.dp else innerPadding.calculateBottomPadding(),
                            isPlayerOrModalActive = playingSeriesState != null || selectedSeriesForModal != null
                        )
                    }
                    DramaTab.BUSCAR -> {
                        SearchScreen(
                            onSelectSeries = { id ->
                                selectedSeriesForModal = DramaRepository.getSeriesById(id)
                            }
                        )
                    }
                    DramaTab.MI_LISTA -> {
                        MyListScreen(
                            onSelectSeries = { id ->
                                selectedSeriesForModal = DramaRepository.getSeriesById(id)
                            }
                        )
                    }
                }
            }
        }

        // Navigation menu drop-down as an overlay above a clickable scrim
        if (isSandwichMenuOpen && playingSeriesState == null) {
            // Remembered so the same source is kept across recompositions. With indication null,
            // taps on the scrim show no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            // The dimmed scrim covers the whole screen, bars included, so a tap anywhere outside
            // the menu closes it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { isSandwichMenuOpen = false }
                    )
            )
            
            // Render the navigation dropdown below the status bar
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 14.dp, top = 56.dp)
            ) {
                // Behaves like the top bar's section navigation: it sets the section, closes the
                // menu and switches to INICIO.
                DramaFloatingNavMenu(
                    currentSection = currentSection,
                    onSelectSection = { section ->
                        currentSection = section
                        isSandwichMenuOpen = false
                        currentTab = DramaTab.INICIO
                    }
                )
            }
        }

        // Draw Info Modal Overlay above bottom navigation bar
        selectedSeriesForModal?.let { series ->
            if (playingSeriesState == null) {
                // Hidden while the player is showing, but selectedSeriesForModal is kept so the
                // modal comes back when the player closes.
                DramaDetailModal(
                    series = series,
                    onDismiss = { selectedSeriesForModal = null },
                    onSelectEpisode = { epNum ->
                        playingSeriesState = Pair(series.id, epNum)
                    }
                )
            }
        }

        // Vertical player overlay
        playingSeriesState?.let { (seriesId, ep) ->
            VerticalPlayerScreen(
                seriesId = seriesId,
                startEpisodeNumber = ep,
                onClose = { playingSeriesState = null }
            )
        }
    }
}
