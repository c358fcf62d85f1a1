package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.data.DramaRepository
import com.example.data.WatchHistoryManager
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps one class loader for every test, so the app's singletons outlive a test.
 * This puts them back to a fresh process's state, so that the next MainActivity start loads again.
 */
fun resetAppState() {
    fun set(target: Any, field: String, value: Any?) =
        target.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(target, value)
    set(DramaRepository, "isInitialized", false)
    set(WatchHistoryManager, "prefs", null)
}

/**
 * The test runs on the main thread, so waitUntil alone never runs what IO work (the sync, a share)
 * posts to Main.
 */
fun ComposeTestRule.awaitOnMainLooper(condition: () -> Boolean) =
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
