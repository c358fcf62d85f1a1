/*
 * Builds a drama catalog by downloading a fixed list of remote JSON feeds in turn, parsing each
 * into DramaSeries objects, and passing the merged result to a caller callback on the main thread.
 * syncRemoteDramas drives the flow: for each endpoint it fetches the body, hands it to
 * parseEndpointResponse, and that method turns every JSON object into a series through
 * parseDramaObject. After the loop the series are deduplicated, written in reduced form to a cache
 * file by cacheToDisk, and delivered together with the slug sets recorded per section by
 * authoritative endpoints.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.model.DramaEpisode
import com.example.model.DramaSeries
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so the endpoint list and the HTTP client are shared by every sync call in the
 * process.
 */
object RemoteDramaSyncManager {
    private const val TAG = "DramaSync"

    /**
     * Order matters: endpoints are fetched in this sequence and deduplication keeps the first copy
     * of an id, so an earlier feed's version of a series wins over a later one for the same
     * section.
     */
    private val ENDPOINTS = listOf(
        SyncEndpoint("https://raw.githubusercontent.com/example-user/catalog-data/main/data/hotdrama.json", "hotdrama", true),
        SyncEndpoint("https://catalog.example/api/hotdrama?limit=1500", "hotdrama", true),
        SyncEndpoint("https://raw.githubusercontent.com/example-user/catalog-data/main/data/dramatube.json", "dramatube", true),
        SyncEndpoint("https://catalog.example/api/dramatube?limit=1500", "dramatube", true),
        SyncEndpoint("https://raw.githubusercontent.com/example-user/catalog-data/main/data/dramashorts.json", "dramashorts", true),
        SyncEndpoint("https://catalog.example/api/dramashorts/shelves", "dramashorts", false),
        SyncEndpoint("https://catalog.example/api/catalog", "drama", true),
        SyncEndpoint("https://raw.githubusercontent.com/example-user/catalog-data/main/data/dramas_shelves.json", "drama", false),
        SyncEndpoint("https://catalog.example/api/dramavibe?page=1&limit=200", "dramavibe", false)
    )

    /**
     * A blocking client with short timeouts; a slow endpoint costs at most about 25 seconds before
     * its exception is logged and the loop moves on.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private const val CACHE_FILE_NAME = "dramape_live_catalog_cache.json"

    /**
     * defaultSection is used when a drama object has no "section" field, and
     * isAuthoritativeForSection decides whether this feed's ids are reported as the active set for
     * that section.
     */
    data class SyncEndpoint(val url: String, val defaultSection: String, val isAuthoritativeForSection: Boolean)

    /**
     * The callback is not invoked when every endpoint fails or yields nothing, so callers must not
     * wait on it as a completion signal for every run.
     */
    suspend fun syncRemoteDramas(
        context: Context,
        onSyncCompleted: (CatalogSyncResult) -> Unit
    ) {
        /**
         * execute() blocks the thread, so all network and file work runs on the IO dispatcher.
         */
        withContext(Dispatchers.IO) {
            val combinedList = mutableListOf<DramaSeries>()
            // Keys are lowercased section names and values hold ids from authoritative feeds only;
            // two feeds with the same section, such as two "hotdrama" sources, add to one shared
            // set.
            val activeSlugsBySection = mutableMapOf<String, MutableSet<String>>()
            
            for (endpoint in ENDPOINTS) {
                try {
                    val request = Request.Builder()
                        .url(endpoint.url)
                        .header("User-Agent", "DramaPe-Android/1.0 (Linux; Android 14)")
                        .build()
                    
                    // use closes the response even when parsing throws, and any exception from
                    // this block is caught below, so one bad feed never stops the others.
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val body = response.body?.string()
                            if (!body.isNullOrBlank()) {
                                val parsed = parseEndpointResponse(body, endpoint.defaultSection)
                                if (parsed.isNotEmpty()) {
                                    combinedList.addAll(parsed)
                                    
                                    // If this endpoint is authoritative for its section, record its slugs
                                    if (endpoint.isAuthoritativeForSection) {
                                        // Ids are recorded only when the feed produced at least
                                        // one series, so an empty or failed authoritative feed
                                        // leaves no entry for its section.
                                        val sectionKey = endpoint.defaultSection.lowercase()
                                        val slugSet = activeSlugsBySection.getOrPut(sectionKey) { mutableSetOf() }
                                        slugSet.addAll(parsed.map { it.id })
                                    }
                                    Log.d(TAG, "Fetched ${parsed.size} audited dramas from ${endpoint.url}")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to fetch from ${endpoint.url}: ${e.message}")
                }
            }

            // A non-empty slug map implies a non-empty list, so in practice this runs only when at
            // least one series was parsed.
            if (combinedList.isNotEmpty() || activeSlugsBySection.isNotEmpty()) {
                // Deduplicate combined list by slug and enforce 9-episode minimum limit globally
                val deduplicated = combinedList
                    .distinctBy { it.id }
                    .filter { drama -> drama.totalEpisodes >= 9 }


                // Save to local disk cache
                cacheToDisk(context, deduplicated)

                // The callback runs on the main thread, so it can touch UI state directly.
                withContext(Dispatchers.Main) {
                    onSyncCompleted(CatalogSyncResult(deduplicated, activeSlugsBySection))
                }
            }
        }
    }

    /**
     * Exceptions are caught around the whole body, so a failure partway through ends parsing for
     * that feed but keeps the series already added.
     */
    private fun parseEndpointResponse(body: String, defaultSection: String): List<DramaSeries> {
        val dramas = mutableListOf<DramaSeries>()
        try {
            val trimmed = body.trim()
            // A body starting with neither '[' nor '{' yields an empty list. An element that is
            // not an object is skipped.
            if (trimmed.startsWith("[")) {
                val jsonArray = JSONArray(trimmed)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i) ?: continue
                    parseDramaObject(obj, defaultSection = defaultSection)?.let {
                        dramas.add(it)
                    }
                }
            } else if (trimmed.startsWith("{")) {
                val root = JSONObject(trimmed)
                // Detect format type (shelves, items, or direct series list)
                if (root.has("items")) {
                    val items = root.getJSONArray("items")
                    for (i in 0 until items.length()) {
                        val obj = items.optJSONObject(i) ?: continue
                        parseDramaObject(obj, defaultSection = defaultSection)?.let { dramas.add(it) }
                    }
                } else if (root.has("shelves")) {
                    val shelves = root.getJSONArray("shelves")
                    for (i in 0 until shelves.length()) {
                        val shelfObj = shelves.optJSONObject(i) ?: continue
                        val shelfItems = shelfObj.optJSONArray("items") ?: continue
                        // The shelf title becomes the default genre, used only for objects that
                        // have no "genres" array of their own.
                        val shelfTitle = shelfObj.optString("title", "Drama")
                        for (j in 0 until shelfItems.length()) {
                            val obj = shelfItems.optJSONObject(j) ?: continue
                            parseDramaObject(obj, shelfTitle, defaultSection)?.let { dramas.add(it) }
                        }
                    }
                } else if (root.has("dramas")) {
                    val dramasArray = root.getJSONArray("dramas")
                    for (i in 0 until dramasArray.length()) {
                        val obj = dramasArray.optJSONObject(i) ?: continue
                        parseDramaObject(obj, defaultSection = defaultSection)?.let { dramas.add(it) }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dramas
    }

    /**
     * Returns null when there is no usable id or the episode count is 1 to 8; otherwise it always
     * returns a series with at least one episode.
     */
    private fun parseDramaObject(obj: JSONObject, defaultGenre: String = "Drama", defaultSection: String = "drama"): DramaSeries? {
        // "slug" takes priority over "id"; an object with neither is dropped.
        val id = obj.optString("slug", obj.optString("id", ""))
        if (id.isBlank()) return null

        val title = obj.optString("title", obj.optString("name", "Dorama"))
        val cover = obj.optString("poster", obj.optString("cover_image_url", ""))
        val banner = obj.optString("banner", cover)
        val synopsis = obj.optString("description", obj.optString("synopsis", "Minidrama exclusivo en DramaPe"))
        // When both count fields are missing the count defaults to 50, so such objects pass the
        // short-format check.
        val totalEps = obj.optInt("total_episodes", obj.optInt("episodes_count", 50))
        // The object's own section overrides the endpoint's default, so a feed can mix sections.
        val sectionField = obj.optString("section", defaultSection)
        val sectionLower = sectionField.lowercase()

        // Reject short formats of 1 to 8 episodes; 9 or more pass, and so does 0
        if (totalEps in 1..8) return null

        val genresList = mutableListOf<String>()
        val genresJson = obj.optJSONArray("genres")
        if (genresJson != null) {
            for (k in 0 until genresJson.length()) {
                genresList.add(genresJson.getString(k))
            }
        }
        
        // Fallback genres apply only when the object has no non-empty "genres" array.
        if (genresList.isEmpty()) {
            genresList.add(defaultGenre)
            genresList.add("Español")
        }

        // Add tags based on source section/slug prefixes
        if (sectionLower.contains("hot") || id.startsWith("hd-") || id.startsWith("nt-")) {
            if (!genresList.contains("HotDrama")) genresList.add("HotDrama")
        } else if (sectionLower.contains("shorts") || id.startsWith("ds-") || id.contains("short")) {
            if (!genresList.contains("DramaShorts")) genresList.add("DramaShorts")
        } else if (sectionLower.contains("tube") || id.startsWith("dt-")) {
            if (!genresList.contains("DramaTube")) genresList.add("DramaTube")
        } else if (sectionLower.contains("vibe") || id.startsWith("dv-")) {
            if (!genresList.contains("DramaVibe")) genresList.add("DramaVibe")
        } else {
            if (!genresList.contains("Drama")) genresList.add("Drama")
        }

        val episodes = mutableListOf<DramaEpisode>()
        // Episodes come from an object keyed by episode number, read in the order the keys are
        // returned; sorting later fixes the order.
        val epsJson = obj.optJSONObject("episodes")
        if (epsJson != null) {
            val keys = epsJson.keys()
            while (keys.hasNext()) {
                val epKey = keys.next()
                // A non-numeric key becomes episode 1, so several such keys produce entries
                // sharing the id suffix "_1".
                val epNum = epKey.toIntOrNull() ?: 1
                val epUrlRaw = epsJson.opt(epKey)
                
                var actualVideoUrl = ""
                // Each episode starts with the series cover as its thumbnail and an empty URL;
                // only an accepted stream changes them.
                var episodeThumb = cover

                // Safely extract video url and custom thumbnail from nested objects or strings
                if (epUrlRaw is JSONObject) {
                    episodeThumb = epUrlRaw.optString("thumbnail", cover).ifBlank { cover }
                    val streamUrl = epUrlRaw.optString("stream_url", epUrlRaw.optString("video_url", epUrlRaw.optString("url", "")))
                    // stream_url is preferred over video_url, then url; a value must start with
                    // "http" and must not contain either of the two excluded host substrings.
                    if (streamUrl.startsWith("http") && !streamUrl.startsWith("{") && !streamUrl.contains("montagehub.xyz") && !streamUrl.contains("sulao.")) {
                        actualVideoUrl = streamUrl
                    }
                } else if (epUrlRaw is String) {
                    val trimmedRaw = epUrlRaw.trim()
                    // Some feeds store the episode object as a JSON string; it is parsed with the
                    // same rules, and a parse failure leaves the URL empty without dropping the
                    // episode.
                    if (trimmedRaw.startsWith("{")) {
                        try {
                            val mapObj = JSONObject(trimmedRaw)
                            episodeThumb = mapObj.optString("thumbnail", cover).ifBlank { cover }
                            val streamUrl = mapObj.optString("stream_url", mapObj.optString("video_url", mapObj.optString("url", "")))
                            if (streamUrl.startsWith("http") && !streamUrl.startsWith("{") && !streamUrl.contains("montagehub.xyz") && !streamUrl.contains("sulao.")) {
                                actualVideoUrl = streamUrl
                            }
                        } catch (_: Exception) {}
                    } else if (trimmedRaw.startsWith("http") && !trimmedRaw.contains("montagehub.xyz") && !trimmedRaw.contains("sulao.")) {
                        actualVideoUrl = trimmedRaw
                    }
                }
                
                // The first four episode numbers are free; for example episode 4 is free and
                // episode 5 is not.
                episodes.add(
                    DramaEpisode(
                        id = "${id}_$epNum",
                        seriesId = id,
                        episodeNumber = epNum,
                        title = "Episodio $epNum",
                        videoUrl = actualVideoUrl, // Resolved clean URL
                        thumbnailUrl = episodeThumb,
                        isFree = epNum <= 4
                    )
                )
            }
        }

        // A missing or zero count falls back to the parsed episode count, but never less than 30;
        // for example 12 parsed episodes with count 0 gives 30.
        val effectiveTotalEps = if (totalEps > 0) totalEps else episodes.size.coerceAtLeast(30)

        // Double verification: ensure everything saved has 9 or more episodes (> 8)
        if (effectiveTotalEps < 9) return null

        val firstValidUrl = episodes.firstOrNull { it.videoUrl.startsWith("http") && !it.videoUrl.startsWith("{") }?.videoUrl ?: ""

        // A series without an episodes object still gets one placeholder episode, numbered 1 and
        // free.
        if (episodes.isEmpty()) {
            episodes.add(
                DramaEpisode(
                    id = "${id}_1",
                    seriesId = id,
                    episodeNumber = 1,
                    title = "Episodio 1",
                    videoUrl = firstValidUrl,
                    thumbnailUrl = cover,
                    isFree = true
                )
            )
        }

        // Sorting by number puts episodes in order whatever the key order was; entries sharing a
        // number stay in their original relative order.
        episodes.sortBy { it.episodeNumber }

        // Prefix relative paths with the site base URL
        val finalCover = if (cover.startsWith("http")) cover else "https://catalog.example/$cover"
        val finalBanner = if (banner.startsWith("http")) banner else "https://catalog.example/$banner"

        // Rating and views are derived from the id hash: hashCode % 6 can be -5 to 5, so with a
        // remainder of -4 the rating is 8.9, raised to 9.1; a views remainder of -100 gives 20,
        // raised to 80K.
        return DramaSeries(
            id = id,
            title = title,
            originalTitle = title,
            synopsis = synopsis,
            coverUrl = finalCover,
            bannerUrl = finalBanner,
            rating = (9.3f + (id.hashCode() % 6) * 0.1f).coerceIn(9.1f, 9.9f),
            viewsCount = "${(120 + (id.hashCode() % 800)).coerceAtLeast(80)}K",
            totalEpisodes = effectiveTotalEps,
            genres = genresList,
            episodes = episodes
        )
    }

    /**
     * Overwrites the cache file on every successful sync; episodes and originalTitle are not
     * written, so a reader of this file sees series without episode lists.
     */
    private fun cacheToDisk(context: Context, dramas: List<DramaSeries>) {
        try {
            val cacheFile = File(context.cacheDir, CACHE_FILE_NAME)
            val array = JSONArray()
            for (d in dramas) {
                val o = JSONObject().apply {
                    put("id", d.id)
                    put("title", d.title)
                    put("synopsis", d.synopsis)
                    put("coverUrl", d.coverUrl)
                    put("bannerUrl", d.bannerUrl)
                    put("rating", d.rating)
                    put("viewsCount", d.viewsCount)
                    put("totalEpisodes", d.totalEpisodes)
                    put("genres", JSONArray(d.genres))
                }
                array.put(o)
            }
            // Any IO or JSON failure is only printed, so the sync result still reaches the
            // callback even if caching fails.
            cacheFile.writeText(array.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
