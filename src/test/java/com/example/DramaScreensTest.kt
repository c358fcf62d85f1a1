/*
 * Drives MainActivity's Compose UI through Robolectric on a fixed 411x891dp screen: bottom tabs,
 * the side menu of sections, search, My List, the series detail sheet and the player overlay. The
 * init block prepares StubServer and app state before the rule launches the activity, and most
 * tests block on synced() before asserting. Small finders such as tab, menuItem and sheet pick
 * nodes by text together with role or selectability, because the same titles appear as tabs, menu
 * entries and cards. Assertions compare what is drawn with what DramaRepository reports, so the
 * tests do not depend on fixed catalog contents.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.data.DramaRepository
import com.example.data.WatchHistoryManager
import com.example.stubs.StubServer
import com.example.ui.components.DramaSection
import com.example.ui.components.DramaTab
import com.example.util.ShareHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Navigation, home, sections, search, My List and the detail sheet, driven from MainActivity.
 * Every test starts from fresh state and waits for the remote sync against the stand-in, so the
 * catalog is the same whatever ran before in this JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DramaScreensTest {
    /**
     * Runs at construction, before JUnit applies the rule below and so before MainActivity is
     * launched; the activity's first load therefore sees whatever StubServer.resetData and
     * resetAppState leave.
     */
    init {
        StubServer.start()
        StubServer.resetData()
        resetAppState()
    }

    /**
     * The get: target puts the annotation on the getter, where JUnit looks for rules on a Kotlin
     * property; the rule launches MainActivity for each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Used for conditions that depend on background work, such as the sync landing or the share
     * intent being started.
     */
    private fun await(condition: () -> Boolean) = compose.awaitOnMainLooper(condition)

    // el-jefe-millonario comes only from the stand-in, so its presence means the sync landed.
    private fun synced() = await { DramaRepository.getAllSeries().any { it.id == "el-jefe-millonario" } }

    /**
     * All nodes with role Tab, which are the bottom bar's entries; a count of 0 means the bar is
     * hidden, as it is while the player overlay is on top.
     */
    private val tabs get() = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    /**
     * Matching title and role together keeps a tab apart from a menu entry or card with the same
     * text.
     */
    private fun tab(t: DramaTab) =
        compose.onNode(hasText(t.title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    /**
     * Menu entries are selectable but carry no role, which excludes the tabs that share titles
     * with sections; this only matches while the menu is open.
     */
    private fun menuItem(s: DramaSection) =
        compose.onNode(hasText(s.title) and isSelectable() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role))
    /**
     * Found by content description, so it exists only on screens that show the top bar; Shorts has
     * none.
     */
    private fun openMenu() = compose.onNodeWithContentDescription("Menú").performClick()
    /**
     * The sheet is recognized by its add button, which reads Quitar de Mi Lista once the series is
     * saved, so this finds an open sheet only for an unsaved series.
     */
    private fun sheet() = compose.onNodeWithText("Añadir a Mi Lista")
    /**
     * Sends back through the activity's OnBackPressedDispatcher on the UI thread, as the system
     * back key would, then waits for idle so the next assertion sees the result.
     */
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
    /**
     * Top edge in root coordinates, compared between nodes to check their vertical order.
     */
    private fun top(n: SemanticsNodeInteraction) = n.fetchSemanticsNode().boundsInRoot.top

    /**
     * Checks that the screen shows each series of the section exactly once and no series of any
     * other section, matched by title across the whole catalog: a series in the section must have
     * 1 node with its title, any other series 0. The nonempty check keeps an empty section from
     * passing with nothing shown.
     */
    private fun assertShows(section: DramaSection) {
        val ids = DramaRepository.getSeriesForSection(section).map { it.id }
        assertTrue(ids.isNotEmpty())
        DramaRepository.getAllSeries().forEach {
            compose.onAllNodesWithText(it.title).assertCountEquals(if (it.id in ids) 1 else 0)
        }
    }

    /**
     * Walks every top-level destination in one activity session, so each step starts from the tab,
     * menu selection and section the previous step left.
     */
    @Test
    fun tabsTopBarAndMenuOpenTheirScreens() {
        // Home is shown before the sync lands; a series only the sync brings must appear on it.
        tab(DramaTab.INICIO).performClick()
        // Waiting only after Home is on screen means the list must update when the sync lands, not
        // only on first composition.
        synced()
        DramaRepository.getSeriesForSection(DramaSection.HOT_DRAMA).forEach {
            compose.onNodeWithText(it.title).assertExists()
        }
        // Contrato de Amor is listed under HotDrama and serves again below as the marker that Home
        // is showing.
        compose.onNodeWithText("Contrato de Amor").assertExists()

        tab(DramaTab.DRAMA_VIBE).performClick()
        assertShows(DramaSection.DRAMA_VIBE)
        // With fresh state both the saved list and the watch history are empty, so both
        // empty-state messages show.
        tab(DramaTab.MI_LISTA).performClick()
        compose.onNodeWithText("Aún no has guardado ningún drama").assertExists()
        compose.onNodeWithText("Tu historial está vacío").assertExists()
        tab(DramaTab.SHORTS).performClick()
        // Shorts has no top bar, hence no menu button.
        compose.onNodeWithContentDescription("Menú").assertDoesNotExist()

        tab(DramaTab.BUSCAR).performClick()
        // Buscar shows a text field; the section loop below starts from here.
        compose.onNode(hasSetTextAction()).assertExists()
        // drop(1) skips the first DramaSection entry; every other section is opened from the menu
        // in turn.
        DramaSection.entries.drop(1).forEach {
            openMenu()
            menuItem(it).performClick()
            // Picking an entry closes the menu, so its item is gone before the section's contents
            // are checked.
            menuItem(it).assertDoesNotExist()
            assertShows(it)
        }
        openMenu()
        // The menu marks the last section picked as selected, independent of the Buscar tab.
        menuItem(DramaSection.DRAMA_SHORTS).assertIsSelected()
        menuItem(DramaSection.INICIO).assertIsNotSelected()
        // A tap on the scrim, right of the menu, closes it and reaches nothing beneath
        compose.onRoot().performTouchInput { click(Offset(width - 20f, centerY)) }
        menuItem(DramaSection.INICIO).assertDoesNotExist()
        sheet().assertDoesNotExist()

        // Volver a Inicio leaves the section for Home and exists only inside a section.
        compose.onNodeWithContentDescription("Volver a Inicio").performClick()
        compose.onNodeWithText("Contrato de Amor").assertExists()
        compose.onNodeWithContentDescription("Volver a Inicio").assertDoesNotExist()
        // The top bar's search button switches to the Buscar tab and selects it in the bottom bar.
        compose.onNodeWithContentDescription("Buscar").performClick()
        tab(DramaTab.BUSCAR).assertIsSelected()
    }

    @Test
    fun searchMatchesUnaccentedWordsAndSplitsOtherSections() {
        synced()
        tab(DramaTab.BUSCAR).performClick()
        // HotDrama is picked as a selectable node, which restricts the search to that section.
        compose.onNode(hasText("HotDrama") and isSelectable()).performClick()
        // A blank query lists the whole section
        compose.onNodeWithText("Contrato de Amor").assertExists()

        // The query is lowercase and unaccented while titles carry accents and capitals, as
        // espanol against español.
        compose.onNode(hasSetTextAction()).performTextInput("amor espanol")
        // El Precio del Amor sits in another section; its row is found because it shows both its
        // title and that section's title.
        val precio = DramaRepository.getSeriesById("el-precio-del-amor")!!
        val inSection = compose.onNodeWithText("Pasión Prohibida")
        val header = compose.onNodeWithText("En otras secciones")
        val other = compose.onNode(hasText(precio.title) and hasText(DramaRepository.getSectionForSeries(precio).title))
        // Results of the chosen section come first, then the En otras secciones header, then
        // matches from other sections.
        assertTrue(top(inSection) < top(header) && top(header) < top(other))
        // Every word must match: "Contrato de Amor" has no "español"
        compose.onNodeWithText("Contrato de Amor").assertDoesNotExist()

        // Tapping a cross-section result opens that series' sheet, recognized by its synopsis.
        other.performClick()
        compose.onNodeWithText(precio.synopsis).assertExists()
    }

    @Test
    fun myListTogglePersistsAcrossRestartAndLikedShortsOpenTheirSeries() {
        synced()
        tab(DramaTab.DRAMA_VIBE).performClick()
        compose.onNodeWithText("Noches de Luna").performClick()
        sheet().performClick()
        // Saving flips the button label, which is why sheet() no longer finds it.
        compose.onNodeWithText("Quitar de Mi Lista").assertExists()

        // A fresh start loads My List from the prefs
        resetAppState()
        // Because the reset runs first, Noches de Luna can only come back through the stored list,
        // not from memory.
        compose.activityRule.scenario.recreate()
        synced()
        // A short of another series, so the liked short's row and the saved series' row are
        // different entries that open different series.
        val short = DramaRepository.getAllShorts().first { it.seriesId != "dv-noches-de-luna" }
        // Liked through the repository rather than the Shorts UI.
        DramaRepository.toggleLikeShort(short.id)
        tab(DramaTab.MI_LISTA).performClick()
        compose.onNodeWithText("Noches de Luna").assertExists()
        // A liked short in My List opens its series' sheet, checked by that series' synopsis.
        compose.onNodeWithText(short.title).performClick()
        compose.onNodeWithText(DramaRepository.getSeriesById(short.seriesId)!!.synopsis).assertExists()
        compose.onNodeWithContentDescription("Cerrar").performClick()

        // Removing from the sheet turns the button back into Añadir, and My List empties since it
        // held only this series.
        compose.onNodeWithText("Noches de Luna").performClick()
        compose.onNodeWithText("Quitar de Mi Lista").performClick()
        sheet().assertExists()
        compose.onNodeWithText("Aún no has guardado ningún drama").assertExists()
    }

    @Test
    fun quickPlayEpisodeTapAndHistoryRemoval() {
        synced()
        val series = DramaRepository.getSeriesById("hd-pasion-prohibida")!!
        tab(DramaTab.INICIO).performClick()
        // What the player records while an episode plays; back on Home the new row is at its top
        compose.onNodeWithText(series.title).performClick()
        sheet().assertExists()
        // Records episode 3 at 45 s of a 180 s episode, which later shows as CAP. 3 • 0:45 and as
        // 25% (45000 / 180000).
        WatchHistoryManager.recordWatchProgress(series, 3, 45_000, 180_000)
        DramaRepository.updateHistoryProgress(series.id, 3)
        back()
        sheet().assertDoesNotExist()
        // Checked as displayed, not just present, so the new row must be on screen at Home's top.
        compose.onNodeWithText("Continuar viendo").assertIsDisplayed()
        // Both survive a restart: the reload reads them back from the prefs.
        resetAppState()
        // Re-initializing the repository with the activity rereads storage: the history holds one
        // row for episode 3 and historyProgress maps the series to 3.
        DramaRepository.initializeWithContext(compose.activity)
        assertEquals(3, WatchHistoryManager.historyList.value.single().episodeNumber)
        assertEquals(mapOf(series.id to 3), DramaRepository.historyProgress.value)

        // The player overlay replaces the bars and the sheet
        compose.onNodeWithText("CAP. 3 • 0:45").performClick()
        tabs.assertCountEquals(0)
        sheet().assertDoesNotExist()
        back()
        // Quick play opened the sheet under the player; it shows the last episode marked
        compose.onNodeWithText(series.synopsis).assertExists()
        // Episode buttons are labelled by number; 3 is marked from historyProgress, and tapping 2
        // starts the player again.
        compose.onNodeWithText("3").assertIsSelected()
        compose.onNodeWithText("2").assertIsNotSelected().performClick()
        tabs.assertCountEquals(0)
        sheet().assertDoesNotExist()
        // The first back leaves the player, the second closes the sheet under it.
        back()
        back()
        sheet().assertDoesNotExist()

        tab(DramaTab.MI_LISTA).performClick()
        // My List shows the same position as Cap. 3 • 0:45 with its percentage, 45 of 180 s being
        // 25%.
        compose.onNodeWithText("Cap. 3 • 0:45").assertExists()
        compose.onNodeWithText("25%").assertExists()
        // Removal must clear both the UI row and WatchHistoryManager's list.
        compose.onNodeWithContentDescription("Quitar del historial").performClick()
        compose.onNodeWithText("Tu historial está vacío").assertExists()
        assertTrue(WatchHistoryManager.historyList.value.isEmpty())
    }

    /**
     * Back unwinds in layers: sheet first, then menu, then the section itself.
     */
    @Test
    fun backClosesSheetThenMenuThenSection() {
        synced()
        tab(DramaTab.INICIO).performClick()
        openMenu()
        menuItem(DramaSection.HOT_DRAMA).performClick()
        compose.onNodeWithText("Pasión Prohibida").performClick()
        back()
        sheet().assertDoesNotExist()
        // After the sheet closes the section stays, shown by its Volver a Inicio button.
        compose.onNodeWithContentDescription("Volver a Inicio").assertExists()
        openMenu()
        back()
        // Back with the menu open closes only the menu; the section remains.
        menuItem(DramaSection.HOT_DRAMA).assertDoesNotExist()
        compose.onNodeWithContentDescription("Volver a Inicio").assertExists()
        back()
        // The last back leaves the section for Home.
        compose.onNodeWithContentDescription("Volver a Inicio").assertDoesNotExist()
    }

    @Test
    fun sheetShowsTheSeriesAndSharesItsLink() {
        synced()
        tab(DramaTab.DRAMA_VIBE).performClick()
        val s = DramaRepository.getSeriesById("dv-noches-de-luna")!!
        compose.onNodeWithText(s.title).performClick()
        // Each detail field as the sheet formats it: views followed by vistas, genres joined by a
        // bullet, the rating with one decimal after a star, and the episode count.
        listOf(s.synopsis, "${s.viewsCount} vistas", s.genres.joinToString(" • "), String.format("★ %.1f", s.rating), "${s.totalEpisodes}")
            .forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithText("Compartir").performClick()
        val app = shadowOf(compose.activity.application)
        // Awaited because the chooser is started after background work, not within the click.
        await { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps the share intent, whose text must contain the link ShareHelper builds
        // from the series id.
        assertTrue(inner.getStringExtra(Intent.EXTRA_TEXT)!!.contains(ShareHelper.buildSeriesUrl(s.id)))
        // The stand-in's poster loads, so it goes along through the FileProvider.
        assertEquals("com.example.fileprovider", inner.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)?.authority)

        // Cerrar dismisses the sheet without going back through the dispatcher.
        compose.onNodeWithContentDescription("Cerrar").performClick()
        sheet().assertDoesNotExist()
    }
}
