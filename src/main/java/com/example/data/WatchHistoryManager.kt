/*
 * Keeps a watch history in memory as a StateFlow and mirrors it to SharedPreferences as a JSON
 * array string. initialize must run first: until prefs is set, loading reads nothing and
 * persistHistory skips the write, though the in-memory list still changes. recordWatchProgress and
 * removeFromHistory each copy the current list, edit it, publish it, then write it back. Recording
 * a series replaces its earlier entry and puts it first, and only the first 30 entries are saved.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.model.DramaSeries
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object WatchHistoryManager {

    private const val PREFS_NAME = "dramape_watch_history"
    private const val KEY_HISTORY_JSON = "history_json"

    /**
     * Null until initialize runs; every use goes through safe calls, so before that nothing is
     * loaded or saved.
     */
    private var prefs: SharedPreferences? = null

    private val _historyList = MutableStateFlow<List<WatchHistoryItem>>(emptyList())
    val historyList: StateFlow<List<WatchHistoryItem>> = _historyList.asStateFlow()

    fun initialize(context: Context) {
        // Repeat calls return early, so stored history is read only on the first call.
        if (prefs != null) return
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadHistory()
    }

    private fun loadHistory() {
        val jsonStr = prefs?.getString(KEY_HISTORY_JSON, null)
        if (jsonStr.isNullOrBlank()) {
            _historyList.value = emptyList()
            return
        }

        // A malformed array or an entry lacking seriesId throws, and the catch leaves the previous
        // list value in place.
        try {
            val arr = JSONArray(jsonStr)
            val list = mutableListOf<WatchHistoryItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val item = WatchHistoryItem(
                    seriesId = obj.getString("seriesId"),
                    title = obj.optString("title", "Drama"),
                    posterUrl = obj.optString("posterUrl", ""),
                    episodeNumber = obj.optInt("episodeNumber", 1),
                    currentPositionMs = obj.optLong("currentPositionMs", 0L),
                    durationMs = obj.optLong("durationMs", 180000L),
                    percentage = obj.optInt("percentage", 10),
                    timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                )
                list.add(item)
            }
            // Purge known dummy items from the stored history
            val dummyIds = setOf("renaci-elegi-al-rey-cuervo-oscuro", "if-i-leave-no-return", "dt-craving-the-wrong-brother-2", "la-duena-del-karma")
            val cleanList = list.filter { it.seriesId !in dummyIds }
            _historyList.value = cleanList

            // Rewrites storage only when the filter dropped entries, so the removed ids stay gone
            // after the next load.
            if (cleanList.size != list.size) {
                persistHistory(cleanList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordWatchProgress(
        series: DramaSeries,
        episodeNumber: Int,
        currentPosMs: Long,
        durationMs: Long
    ) {
        // A zero or negative duration falls back to 180000 ms, so the percentage always has a
        // positive divisor.
        val safeDuration = if (durationMs > 0L) durationMs else 180000L
        val rawPercent = (currentPosMs.toFloat() / safeDuration.toFloat()) * 100f
        // Example: 45000 ms of 180000 ms gives 25; a position of 0 still yields 1, and any
        // position past the end caps at 100.
        val cappedPercent = rawPercent.toInt().coerceIn(1, 100)

        val currentList = _historyList.value.toMutableList()
        // Remove old entry of this series
        currentList.removeAll { it.seriesId == series.id }

        // Insert fresh item at top
        val newItem = WatchHistoryItem(
            seriesId = series.id,
            title = series.title,
            posterUrl = series.coverUrl,
            episodeNumber = episodeNumber,
            currentPositionMs = currentPosMs,
            durationMs = safeDuration,
            percentage = cappedPercent,
            timestamp = System.currentTimeMillis()
        )

        // Index 0 keeps the list newest first, so the 30-item cut in persistHistory keeps the most
        // recent entries.
        currentList.add(0, newItem)
        _historyList.value = currentList
        persistHistory(currentList)
    }

    fun removeFromHistory(seriesId: String) {
        val currentList = _historyList.value.toMutableList()
        currentList.removeAll { it.seriesId == seriesId }
        _historyList.value = currentList
        persistHistory(currentList)
    }

    private fun persistHistory(items: List<WatchHistoryItem>) {
        val arr = JSONArray()
        // The in-memory list is not trimmed, so it can hold more than 30 entries until the next
        // load.
        items.take(30).forEach { item ->
            arr.put(JSONObject().apply {
                put("seriesId", item.seriesId)
                put("title", item.title)
                put("posterUrl", item.posterUrl)
                put("episodeNumber", item.episodeNumber)
                put("currentPositionMs", item.currentPositionMs)
                put("durationMs", item.durationMs)
                put("percentage", item.percentage)
                put("timestamp", item.timestamp)
            })
        }
        // apply queues the write asynchronously; while prefs is null the whole chain does nothing.
        prefs?.edit()?.putString(KEY_HISTORY_JSON, arr.toString())?.apply()
    }
}
