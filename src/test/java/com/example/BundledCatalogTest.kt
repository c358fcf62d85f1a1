package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.data.DramaRepository
import com.example.ui.components.DramaSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundledCatalogTest {
    @Test
    fun shippedCatalogParsesEpisodeFormsGenresAndOrder() {
        resetAppState()
        // Checked before the main looper runs, so no remote sync result has landed yet.
        DramaRepository.initializeWithContext(ApplicationProvider.getApplicationContext())
        val series = DramaRepository.getAllSeries().associateBy { it.id }

        val precio = series.getValue("el-precio-del-amor")
        // Episode keys "3", "1", "10", "2" come back in number order, free up to episode 4.
        assertEquals(listOf(1, 2, 3, 10), precio.episodes.map { it.episodeNumber })
        assertEquals(listOf(true, true, true, false), precio.episodes.map { it.isFree })
        // Object form: its stream_url and thumbnail; plain URL string: the URL, with the poster as thumbnail.
        val ep3 = precio.episodes[2]
        assertEquals("https://streams.example/video/el-precio-del-amor/3.mp4", ep3.videoUrl)
        assertEquals("https://catalog.example/posters/el-precio-del-amor_3.png", ep3.thumbnailUrl)
        val ep1 = precio.episodes[0]
        assertEquals("https://streams.example/video/el-precio-del-amor/1.mp4", ep1.videoUrl)
        assertEquals("posters/el-precio-del-amor.png", ep1.thumbnailUrl)
        assertEquals("https://catalog.example/posters/el-precio-del-amor.png", precio.coverUrl)
        // The full list fills the missing numbers up to total_episodes with the first episode's URL.
        val full = precio.getFullEpisodes()
        assertEquals((1..12).toList(), full.map { it.episodeNumber })
        assertEquals(ep1.videoUrl, full[4].videoUrl)

        // Genres: given ones plus the section key; none given gives the section's defaults.
        assertEquals(listOf("Romance", "HotDrama", "hotdrama"), series.getValue("hd-pasion-prohibida").genres)
        assertEquals(listOf("Drama", "Español", "drama"), series.getValue("la-heredera-oculta").genres)

        val dramas = DramaRepository.getSeriesForSection(DramaSection.DRAMAS).map { it.id }
        assertTrue("la-heredera-oculta" in dramas && "el-precio-del-amor" in dramas)
        assertFalse("hd-pasion-prohibida" in dramas)
        assertEquals(listOf("dv-noches-de-luna"), DramaRepository.getSeriesForSection(DramaSection.DRAMA_VIBE).map { it.id })
    }
}
