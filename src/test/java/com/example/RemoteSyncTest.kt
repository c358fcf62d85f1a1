/*
 * Checks DramaRepository's remote merge while one catalog endpoint answers 500. The init block
 * edits StubServer's data before the rule launches MainActivity, so the first sync already sees a
 * removed series and a retitled one. The test waits for the new title to surface in
 * catalogStateFlow, then compares the merged id order, the Shorts feed and the JSON cache file in
 * the cache directory.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.data.DramaRepository
import com.example.stubs.StubServer
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteSyncTest {
    /**
     * A path on the catalog host that StubServer is told to answer with HTTP 500.
     */
    private val failing = "/example-user/catalog-data/main/data/hotdrama.json"

    init {
        StubServer.start()
        StubServer.resetData()
        resetAppState()
        // The authoritative /api/catalog drops a bundled series and retitles another; the first endpoint fails.
        StubServer.series.removeAll { it.getString("slug") == "la-heredera-oculta" }
        StubServer.series.first { it.getString("slug") == "el-precio-del-amor" }.put("title", "El Precio del Amor: Final")
        StubServer.statusOverrides[failing] = 500
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Restores StubServer's data so the removal and the retitle do not carry into other test
     * classes using the same server.
     */
    @After
    fun tearDown() = StubServer.resetData()

    @Test
    fun syncPrunesUpdatesAppendsAndCachesDespiteAFailingEndpoint() {
        // The new title exists only in the server data, so its arrival marks the sync as applied.
        compose.awaitOnMainLooper { DramaRepository.catalogStateFlow.value.any { it.title == "El Precio del Amor: Final" } }
        // Shows the failing endpoint was actually requested, so the merge succeeded despite it.
        assertTrue(StubServer.requests.any { it.path == failing })
        // Pruned from its section, updated in place, new ones appended; the 6-episode ds-boda-express is dropped.
        assertEquals(
            listOf("el-precio-del-amor", "hd-pasion-prohibida", "ds-amor-en-un-minuto", "dt-venganza-de-la-esposa",
                "dv-noches-de-luna", "hd-contrato-de-amor", "el-jefe-millonario"),
            DramaRepository.catalogStateFlow.value.map { it.id })
        val feedSeries = DramaRepository.currentShortsFeed.value.map { it.seriesId }
        // Series brought by the sync feed the Shorts feed too.
        assertTrue("el-jefe-millonario" in feedSeries && "hd-contrato-de-amor" in feedSeries)

        val cached = JSONArray(File(compose.activity.cacheDir, "dramape_live_catalog_cache.json").readText())
        // Maps each cached id to its title; comparing keys as a set checks membership but not
        // order.
        val titles = (0 until cached.length()).associate { cached.getJSONObject(it).let { o -> o.getString("id") to o.getString("title") } }
        assertEquals(
            setOf("hd-pasion-prohibida", "hd-contrato-de-amor", "dt-venganza-de-la-esposa", "ds-amor-en-un-minuto",
                "el-precio-del-amor", "el-jefe-millonario", "dv-noches-de-luna"),
            titles.keys)
        assertEquals("El Precio del Amor: Final", titles["el-precio-del-amor"])
    }
}
