package com.example

import com.example.data.DramaRepository
import com.example.data.WatchHistoryManager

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
