package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.data.DramaRepository
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startLoadsBundledCatalog() {
        compose.waitForIdle()
        assertTrue(DramaRepository.getAllSeries().isNotEmpty())
    }
}
