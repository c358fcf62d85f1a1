/*
 * Keeps one in-memory catalog of drama series and the short reels built from them, along with the
 * user's saved series, liked shorts and per-series episode progress. initializeWithContext must
 * run first: it restores the user data from SharedPreferences, parses the bundled catalog asset
 * into series, builds shorts from each series' first episodes, publishes the catalog and a
 * shuffled feed, then starts a background sync that prunes, upserts and republishes. Readers take
 * snapshots of allSeriesList and allShortsList. UI state is exposed as StateFlows whose values are
 * replaced with new collections, never changed in place. Section filters, search and the
 * liked-shorts lookup all read the same genres and id prefixes.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.model.DramaEpisode
import com.example.model.DramaSeries
import com.example.model.ShortReel
import com.example.player.ShortsPreloadManager
import com.example.ui.components.DramaSection
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object DramaRepository {
    private const val TAG = "DramaRepository"
    private const val PREFS_NAME = "dramape_user_prefs"
    private const val KEY_MY_LIST = "key_my_list_ids"
    private const val KEY_LIKED_SHORTS = "key_liked_shorts_ids"
    /**
     * The stored value is a JSON object that maps series ids to episode numbers, written whole by
     * updateHistoryProgress.
     */
    private const val KEY_HISTORY_MAP = "key_history_map_json"

    // A sync swaps in whole new lists, so readers on other threads never see one half-filled.
    @Volatile private var allSeriesList = mutableListOf<DramaSeries>()
    /**
     * rebuildShortsList fills this list and replaces it by assignment; getAllShorts,
     * rotatePersonalizedShorts and getLikedShorts read from it.
     */
    @Volatile private var allShortsList = mutableListOf<ShortReel>()

    /**
     * Saved series ids. They are loaded once in initializeWithContext and replaced with a new set
     * on each toggleMyList, so collectors observe every change.
     */
    private val _myListSeriesIds = MutableStateFlow<Set<String>>(emptySet())
    val myListSeriesIds: StateFlow<Set<String>> = _myListSeriesIds.asStateFlow()

    private val _likedShortsIds = MutableStateFlow<Set<String>>(emptySet())
    val likedShortsIds: StateFlow<Set<String>> = _likedShortsIds.asStateFlow()

    /**
     * Maps each series id to the last episode number passed to updateHistoryProgress. Restored
     * entries whose value is not numeric come back as 1.
     */
    private val _historyProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
    val historyProgress: StateFlow<Map<String, Int>> = _historyProgress.asStateFlow()

    /**
     * The shorts viewer's queue. rotatePersonalizedShorts replaces it, and the background sync may
     * only append to it.
     */
    private val _currentShortsFeed = MutableStateFlow<List<ShortReel>>(emptyList())
    val currentShortsFeed: StateFlow<List<ShortReel>> = _currentShortsFeed.asStateFlow()

    // Current index position inside the vertical reels viewer
    private val _currentShortIndex = MutableStateFlow(0)
    val currentShortIndex: StateFlow<Int> = _currentShortIndex.asStateFlow()

    fun setCurrentShortIndex(index: Int) {
        // Negative positions are clamped to 0, for example -3 becomes 0. No upper bound is checked
        // against the feed size.
        _currentShortIndex.value = index.coerceAtLeast(0)
    }

    /**
     * After the first call this flag makes initializeWithContext return at once, whatever context
     * is passed.
     */
    private var isInitialized = false

    private val _catalogStateFlow = MutableStateFlow<List<DramaSeries>>(emptyList())
    val catalogStateFlow: StateFlow<List<DramaSeries>> = _catalogStateFlow.asStateFlow()

    /**
     * Stays null until initializeWithContext runs. Toggles made before then update the flows, but
     * the ?. calls persist nothing.
     */
    private var userPrefs: SharedPreferences? = null

    fun initializeWithContext(context: Context) {
        if (isInitialized) return
        isInitialized = true
        WatchHistoryManager.initialize(context)

        userPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try {
            // Load my list
            val myListIds = userPrefs?.getStringSet(KEY_MY_LIST, emptySet()) ?: emptySet()
            // A copy is published rather than the set that SharedPreferences handed back.
            _myListSeriesIds.value = myListIds.toSet()

            // Load liked shorts
            val likedIds = userPrefs?.getStringSet(KEY_LIKED_SHORTS, emptySet()) ?: emptySet()
            _likedShortsIds.value = likedIds.toSet()

            // Load watch history
            val histJson = userPrefs?.getString(KEY_HISTORY_MAP, null)
            val histMap = mutableMapOf<String, Int>()
            // Missing or blank history leaves the map empty. Malformed JSON throws into the catch
            // below, so history stays empty while the two sets loaded above keep their values.
            if (!histJson.isNullOrBlank()) {
                val obj = JSONObject(histJson)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // optInt falls back to 1 for values that are not numbers, so {"abc": "x"}
                    // restores as abc → 1.
                    histMap[key] = obj.optInt(key, 1)
                }
            }
            _historyProgress.value = histMap
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring user preferences: ${e.message}", e)
        }

        // Catalog parsing has its own try, so a failure here leaves the restored user data intact.
        // The background sync below is launched in either case.
        try {
            val jsonString = context.assets.open("catalog_production.json").bufferedReader().use { it.readText() }

            // Supports both format 1 (array) and format 2 (object with "dramas" key)
            val dramasArray = if (jsonString.trim().startsWith("{")) {
                val root = JSONObject(jsonString)
                // An object without a "dramas" array produces an empty catalog instead of an
                // error.
                root.optJSONArray("dramas") ?: JSONArray()
            } else {
                JSONArray(jsonString)
            }

            allSeriesList.clear()
            allShortsList.clear()

            for (i in 0 until dramasArray.length()) {
                val obj = dramasArray.getJSONObject(i)
                // Defaults depend on the item's position, so item 3 with no slug gets the id
                // series_3 and the title Drama 3.
                val slug = obj.optString("slug", "series_${i}")
                val title = obj.optString("title", "Drama ${i}")
                val poster = obj.optString("poster", "")

                val synopsis = obj.optString("description", "Minidrama exclusivo en DramaPe")
                // "total_episodes" wins over "totalEpisodes". With neither key present the count
                // is 50, and this declared count, not the parsed episode list, becomes
                // totalEpisodes.
                val episodesCount = obj.optInt("total_episodes", obj.optInt("totalEpisodes", 50))
                val sectionName = obj.optString("section", "drama")

                // Filtro de minidramas (ignorar minidramas cortos de menos de 9 capítulos)
                if (episodesCount in 1..8) {
                    continue
                }

                val genresList = mutableListOf<String>()
                val genreArr = obj.optJSONArray("genres")
                if (genreArr != null) {
                    for (j in 0 until genreArr.length()) {
                        genresList.add(genreArr.getString(j))
                    }
                }
                // Fallback genres come from the first matching substring of the section, checked
                // in the order shown. For example, section "hotshorts" gives DramaShorts, followed
                // by Español.
                if (genresList.isEmpty()) {
                    val baseCat = when {
                        sectionName.contains("shorts", true) -> "DramaShorts"
                        sectionName.contains("tube", true) -> "DramaTube"
                        sectionName.contains("vibe", true) -> "DramaVibe"
                        sectionName.contains("hot", true) -> "HotDrama"
                        else -> "Drama"
                    }
                    genresList.add(baseCat)
                    genresList.add("Español")
                }
                // The raw section name is appended as a genre unless the exact, case-sensitive
                // string is already present. For example, section "drama" with no genres yields
                // [Drama, Español, drama].
                if (sectionName.isNotBlank() && !genresList.contains(sectionName)) {
                    genresList.add(sectionName)
                }

                // "episodes" is a JSON object keyed by episode number. Each value may be an
                // object, a string holding an object, or a plain URL string.
                val epsObj = obj.optJSONObject("episodes")
                val episodesList = mutableListOf<DramaEpisode>()
                if (epsObj != null) {
                    val epKeys = epsObj.keys()
                    while (epKeys.hasNext()) {
                        val epNumStr = epKeys.next()
                        // Keys that are not numbers become episode 1, so several episodes can
                        // share number 1 and the same id.
                        val epNum = epNumStr.toIntOrNull() ?: 1
                        val rawEp = epsObj.opt(epNumStr)
                        var epUrl = ""
                        var epThumb = poster

                        if (rawEp is JSONObject) {
                            epThumb = rawEp.optString("thumbnail", poster).takeIf { it.isNotBlank() } ?: poster
                            // The first present key among stream_url, video_url and url supplies
                            // the candidate. Unless it starts with http, the episode keeps an
                            // empty URL.
                            val candidateUrl = rawEp.optString("stream_url", rawEp.optString("video_url", rawEp.optString("url", "")))
                            if (candidateUrl.startsWith("http") && !candidateUrl.startsWith("{")) {
                                epUrl = candidateUrl
                            }
                        } else if (rawEp is String) {
                            val trimmed = rawEp.trim()
                            if (trimmed.startsWith("{")) {
                                // Malformed embedded JSON is ignored, and the episode is still
                                // added with the poster thumbnail and an empty URL.
                                try {
                                    val innerObj = JSONObject(trimmed)
                                    epThumb = innerObj.optString("thumbnail", poster).takeIf { it.isNotBlank() } ?: poster
                                    val candidateUrl = innerObj.optString("stream_url", innerObj.optString("video_url", innerObj.optString("url", "")))
                                    if (candidateUrl.startsWith("http") && !candidateUrl.startsWith("{")) {
                                        epUrl = candidateUrl
                                    }
                                } catch (_: Exception) {
                                }
                            } else if (trimmed.startsWith("http")) {
                                epUrl = trimmed
                            }
                        }

                        // Episodes 1 to 4 are marked free. An episode with an empty URL is still
                        // added to the list.
                        episodesList.add(
                            DramaEpisode(
                                id = "${slug}_ep_$epNum",
                                seriesId = slug,
                                episodeNumber = epNum,
                                title = "Episodio $epNum",
                                videoUrl = epUrl,
                                thumbnailUrl = epThumb,
                                isFree = epNum <= 4
                            )
                        )
                    }
                }

                val previewClip = episodesList.firstOrNull { it.videoUrl.startsWith("http") && !it.videoUrl.startsWith("{") }?.videoUrl ?: ""

                // A series with no parsed episodes still receives a single free episode 1, so
                // every series parsed here has at least one episode.
                if (episodesList.isEmpty()) {
                    episodesList.add(
                        DramaEpisode(
                            id = "${slug}_ep_1",
                            seriesId = slug,
                            episodeNumber = 1,
                            title = "Episodio 1",
                            videoUrl = previewClip,
                            thumbnailUrl = poster,
                            isFree = true
                        )
                    )
                }

                // JSON object keys carry no numeric order, so episodes are sorted by number, for
                // example keys 10, 2, 1 become 1, 2, 10.
                if (episodesList.size > 1) {
                    episodesList.sortBy { it.episodeNumber }
                }

                // Poster values without an http prefix are joined to a fixed base address, and the
                // result serves as both cover and banner.
                val finalPoster = if (poster.startsWith("http")) poster else "https://catalog.example/$poster"

                // Rating and views derive from the slug's hash. A hash remainder of 3 gives a
                // rating of 9.7, while -4 gives 9.0, which is raised to 9.2. A views remainder of
                // 500 gives 640K, while -899 gives -759, which is raised to 95K.
                allSeriesList.add(
                    DramaSeries(
                        id = slug,
                        title = title,
                        originalTitle = title,
                        synopsis = synopsis,
                        coverUrl = finalPoster,
                        bannerUrl = finalPoster,
                        rating = (9.4f + (slug.hashCode() % 5) * 0.1f).coerceIn(9.2f, 9.9f),
                        totalEpisodes = episodesCount,
                        genres = genresList,
                        viewsCount = "${(slug.hashCode() % 900 + 140).coerceAtLeast(95)}K",
                        episodes = episodesList
                    )
                )
            }

            // Shorts are built before the catalog is published, so the feed rotation below has
            // reels to choose from.
            rebuildShortsList(allSeriesList)

            // Publish initial local catalog load
            _catalogStateFlow.value = allSeriesList.toList()

            // The rotation has to come first, because the preload reads the feed value that it
            // sets.
            rotatePersonalizedShorts()
            ShortsPreloadManager.initAndPreloadInitialBatch(context, _currentShortsFeed.value)

            Log.d(TAG, "Initialized catalog with ${allSeriesList.size} dramas!")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing catalog: ${e.message}", e)
        }

        // Launch background dynamic catalog sync manager with strict authoritative reconciliation
        CoroutineScope(Dispatchers.IO).launch {
            // The callback works on a copy of the catalog and puts the finished list in place with
            // one assignment. The steps run in a fixed order: purge short series, prune per
            // section, upsert, rebuild shorts, publish.
            RemoteDramaSyncManager.syncRemoteDramas(context) { syncResult ->
                val currentEvergreenList = allSeriesList.toMutableList()
                
                // 1. Purge minidramas from local catalog entirely
                currentEvergreenList.removeAll { it.totalEpisodes in 1..8 }
                
                // 2. Authoritative Reconciliation: prune titles per-section that have been removed from the source!
                for ((sec, validSlugs) in syncResult.authoritativeSlugsBySection) {
                    // An empty slug list is treated as giving no information, so nothing in that
                    // section is pruned.
                    if (validSlugs.isNotEmpty()) {
                        val beforeCount = currentEvergreenList.size
                        // Membership follows the same genre and id-prefix rules as the section
                        // filters. A series that matches several sections must appear in every
                        // matching section's list to survive, and unknown section keys prune
                        // nothing.
                        currentEvergreenList.removeAll { drama ->
                            val belongsToThisSection = when (sec) {
                                "drama" -> (drama.genres.contains("Drama") || drama.genres.contains("Español")) && !drama.id.startsWith("hd-") && !drama.id.startsWith("nt-") && !drama.id.startsWith("dt-") && !drama.id.startsWith("dv-") && !drama.id.startsWith("ds-") && !drama.id.startsWith("hp-")
                                "hotdrama" -> drama.genres.any { it.contains("hot", true) } || drama.id.startsWith("hd-") || drama.id.startsWith("nt-") || drama.id.startsWith("hp-")
                                "dramashorts" -> drama.genres.any { it.contains("shorts", true) } || drama.id.startsWith("ds-") || drama.id.contains("short", true)
                                "dramatube" -> drama.genres.any { it.contains("tube", true) } || drama.id.startsWith("dt-")
                                "dramavibe" -> drama.genres.any { it.contains("vibe", true) } || drama.id.startsWith("dv-")
                                else -> false
                            }
                            if (belongsToThisSection) {
                                !validSlugs.contains(drama.id)
                            } else {
                                false
                            }
                        }
                        val diff = beforeCount - currentEvergreenList.size
                        if (diff > 0) {
                            Log.d(TAG, "Reconciliation: Purged $diff removed titles from section $sec!")
                        }
                    }
                }
                
                // 3. Upsert retrieved dramas
                var newItemsAdded = 0
                for (drama in syncResult.upsertedDramas) {
                    // Matching is by exact id. A match replaces the series in place and keeps its
                    // position, while a new series is added at the end.
                    val existingIndex = currentEvergreenList.indexOfFirst { it.id == drama.id }
                    // Its title or synopsis may have changed, so its search text is rebuilt.
                    seriesSearchIndexMap.remove(drama.id)
                    if (existingIndex >= 0) {
                        currentEvergreenList[existingIndex] = drama // Upsert/Update
                    } else {
                        currentEvergreenList.add(drama)
                        newItemsAdded++
                    }
                }
                
                // Update synchronized catalog live
                allSeriesList = currentEvergreenList
                // Ids are captured before the rebuild, so the append step can tell shorts that
                // existed before this sync from new ones.
                val previousShortIds = allShortsList.map { it.id }.toSet()
                rebuildShortsList(currentEvergreenList)

                // Upgrade state flow LIVE without interrupting the video currently playing
                _catalogStateFlow.value = currentEvergreenList

                // If the feed is empty, refresh it. Otherwise, just append any new shorts to the bottom of the queue!
                if (_currentShortsFeed.value.isEmpty()) {
                    // An empty feed gets a full rotation. A non-empty feed keeps its order, so the
                    // active short is not replaced.
                    rotatePersonalizedShorts()
                } else {
                    // Only short ids that were in neither the feed nor the previous shorts list are
                    // appended, so indices of shorts already in the feed, including
                    // currentShortIndex, stay valid. Shorts whose series was pruned remain in the
                    // feed.
                    val existingIds = _currentShortsFeed.value.map { it.id }.toSet()
                    // Example: feed [a, b], previous ids {a, b, c}, rebuilt list {a, b, c, d}.
                    // Only d is appended, and c stays out because it existed before the sync.
                    val newlyFound = allShortsList.filter { it.id !in existingIds && it.id !in previousShortIds }.shuffled()
                    if (newlyFound.isNotEmpty()) {
                        _currentShortsFeed.value = _currentShortsFeed.value + newlyFound
                        Log.d(TAG, "Intelligent Sync: Appended ${newlyFound.size} newly discovered shorts to feed without swapping active short")
                    }
                }

                Log.d(TAG, "Intelligent Sync: Reconciled catalog! Active total: ${currentEvergreenList.size}, newly added: $newItemsAdded")
            }
        }
    }

    /**
     * Turns at most the first three episodes of each series into shorts, using sorted order for
     * series parsed from the asset and delivery order for synced ones. The ids have the form
     * short_<seriesId>_<episodeNumber>, which getLikedShorts parses back.
     */
    private fun rebuildShortsList(seriesList: List<DramaSeries>) {
        val shorts = mutableListOf<ShortReel>()
        for (series in seriesList) {
            // Do not produce shorts from English-only Reelshort dramas
            val isEnglishDramaOnly = series.episodes.any {
                it.videoUrl.contains("crazymaplestudios.com") ||
                it.videoUrl.contains("lunoryqj.com") ||
                it.videoUrl.contains("reelshort")
            }
            val combinedText = "${series.title} ${series.synopsis} ${series.id}".lowercase()
            val hasSpanish = combinedText.contains("doblad") || combinedText.contains("latino") || combinedText.contains("español") || combinedText.contains("espanol") || combinedText.contains("castellano")
            if (isEnglishDramaOnly && !hasSpanish) continue

            for (ep in series.episodes.take(3)) {
                // Episodes with these host substrings or blank URLs are not turned into shorts, so
                // a series can produce fewer than three.
                val isM3u8 = ep.videoUrl.contains("montagehub.xyz") || ep.videoUrl.contains("sulao.")
                if (ep.videoUrl.isNotBlank() && !isM3u8) {
                    // Counts come from the id hash plus an offset per episode, and negative
                    // remainders clamp to 0. Views are therefore at least 1240, likes at least 89
                    // and comments at least 45. For example, hash 100 and episode 2 give 1240 +
                    // 174 = 1414 views.
                    shorts.add(
                        ShortReel(
                            id = "short_${series.id}_${ep.episodeNumber}",
                            seriesId = series.id,
                            seriesTitle = series.title,
                            episodeNumber = ep.episodeNumber,
                            episodeTitle = "ShortPe • Episodio ${ep.episodeNumber}",
                            programTitle = series.title,
                            synopsis = series.synopsis,
                            videoUrl = ep.videoUrl,
                            coverUrl = series.coverUrl,
                            viewsCount = 1240 + ((series.id.hashCode() + ep.episodeNumber * 37) % 800).coerceAtLeast(0),
                            likesCount = 89 + ((series.id.hashCode() + ep.episodeNumber * 19) % 200).coerceAtLeast(0),
                            commentsCount = 45 + ((series.id.hashCode() + ep.episodeNumber * 13) % 100).coerceAtLeast(0),
                            category = series.genres.firstOrNull() ?: "Romance"
                        )
                    )
                }
            }
        }
        // The list is replaced whole instead of cleared, so a reader holding the old list keeps a
        // complete one.
        allShortsList = shorts
    }

    /**
     * Returns a copy, so callers iterate a list that later syncs do not change.
     */
    fun getAllSeries(): List<DramaSeries> = allSeriesList.toList()

    fun getAllShorts(): List<ShortReel> = allShortsList.toList()

    /**
     * Three passes over the catalog: exact id ignoring case, then either id containing the other,
     * then title containment. The first hit in catalog order wins, so "love" could return
     * first-love-2.
     */
    fun getSeriesById(id: String): DramaSeries? {
        // A blank id returns the first series in the catalog, or null if the catalog is empty.
        if (id.isBlank()) return allSeriesList.firstOrNull()?.withFullEpisodes()
        
        // 1. Try exact match
        val exactMatch = allSeriesList.find { it.id.equals(id, ignoreCase = true) }
        if (exactMatch != null) return exactMatch.withFullEpisodes()

        // 2. Try partial slug-match / bidirectional contains overlap
        val partialMatch = allSeriesList.find { s ->
            s.id.contains(id, ignoreCase = true) || id.contains(s.id, ignoreCase = true)
        }
        if (partialMatch != null) return partialMatch.withFullEpisodes()

        // 3. Try title-match overlap
        val titleMatch = allSeriesList.find { s ->
            s.title.contains(id, ignoreCase = true) || id.contains(s.title, ignoreCase = true)
        }
        return titleMatch?.withFullEpisodes()
    }

    /**
     * Retrieve all series matching a specified section, based on genres and ID prefixes.
     */
    fun getSeriesForSection(section: DramaSection): List<DramaSeries> {
        // All filters read one snapshot, so a sync that lands mid-call cannot mix two catalogs.
        val snapshot = allSeriesList.toList()
        if (snapshot.isEmpty()) return emptyList()

        return when (section) {
            // INICIO returns every series with at least 9 episodes, whatever its genres.
            DramaSection.INICIO -> snapshot.filter { it.totalEpisodes >= 9 }
            DramaSection.DRAMA_SHORTS -> snapshot.filter { s ->
                (s.genres.any { it.contains("shorts", ignoreCase = true) } || s.id.startsWith("ds-") || s.id.contains("short", ignoreCase = true)) && s.totalEpisodes >= 9
            }
            DramaSection.DRAMA_TUBE -> snapshot.filter { s ->
                (s.genres.any { it.contains("tube", ignoreCase = true) || it.contains("dramatube", ignoreCase = true) } || s.id.startsWith("dt-")) && s.totalEpisodes >= 9
            }
            DramaSection.HOT_DRAMA -> snapshot.filter { s ->
                (s.genres.any { it.contains("hot", ignoreCase = true) } || s.id.startsWith("hd-") || s.id.startsWith("nt-") || s.id.startsWith("hp-")) && s.totalEpisodes >= 9
            }
            DramaSection.DRAMA_VIBE -> snapshot.filter { s ->
                (s.genres.any { it.contains("vibe", ignoreCase = true) } || s.id.startsWith("dv-")) && s.totalEpisodes >= 9
            }
            // DRAMAS excludes the listed id prefixes even when the genres match.
            DramaSection.DRAMAS -> snapshot.filter { s ->
                s.totalEpisodes >= 9 && (s.genres.contains("Drama") || s.genres.contains("Español")) && 
                !s.id.startsWith("hd-") && !s.id.startsWith("nt-") && !s.id.startsWith("dt-") && !s.id.startsWith("dv-") && !s.id.startsWith("ds-") && !s.id.startsWith("hp-")
            }
        }
    }

    /**
     * Dynamically rotates and shuffles shorts for the algorithmic For You feed.
     * Prioritizes Spanish dubbed/original dramas (Doblado/Original or Español).
     */
    fun rotatePersonalizedShorts() {
        // Prioritize Spanish dubbed/original dramas (Doblado/Original or Español)
        val spanishLatinoDoblado = allShortsList.filter {
            // Uses the same Spanish markers as rebuildShortsList, except that castellano is not
            // checked here.
            val comboText = "${it.title} ${it.synopsis} ${it.seriesId}".lowercase()
            comboText.contains("doblad") || comboText.contains("latino") || comboText.contains("español") || comboText.contains("espanol")
        }
        
        // Unique by series to ensure a much wider variety of different drama titles
        val uniqueSpanish = spanishLatinoDoblado.distinctBy { it.seriesId }.shuffled()
        
        // Blend with other shorts to keep the algorithmic feed fresh
        val others = allShortsList.filter { reel -> uniqueSpanish.none { it.id == reel.id } }.distinctBy { it.seriesId }.shuffled()
        
        // Concat and pick a maximum of 30 shorts per generation cycle
        val mixed = (uniqueSpanish.take(18) + others.take(18)).distinctBy { it.videoUrl }.shuffled().take(30)
        
        // Each group contributes at most 18 shorts, one per series, which are then deduplicated by
        // video URL and capped at 30. For example, 25 Spanish series and 40 others give 36
        // candidates, and 30 are kept. currentShortIndex is left as it was.
        _currentShortsFeed.value = mixed
    }

    /**
     * Retrieve all liked shorts, rebuilding entries from their series when they are not in the current shorts list.
     */
    fun getLikedShorts(): List<ShortReel> {
        // Liked ids can refer to shorts that the current shorts list no longer holds, for example
        // after a sync or a filter change.
        val likedIds = _likedShortsIds.value
        if (likedIds.isEmpty()) return emptyList()
        
        val result = allShortsList.filter { it.id in likedIds }.toMutableList()
        val foundIds = result.map { it.id }.toSet()
        
        for (id in likedIds) {
            if (id !in foundIds) {
                if (id.startsWith("short_")) {
                    // For example, short_my_show_3 splits into [my, show, 3], which gives series
                    // my_show and episode 3. A last part that is not a number yields episode 1.
                    val parts = id.removePrefix("short_").split("_")
                    val sId = parts.dropLast(1).joinToString("_")
                    val epNum = parts.lastOrNull()?.toIntOrNull() ?: 1
                    val s = getSeriesById(sId)
                    if (s != null) {
                        val ep = s.episodes.find { it.episodeNumber == epNum } ?: s.episodes.firstOrNull()
                        // Rebuilt entries get fixed counts. Ids without the short_ prefix, or
                        // whose series is not found, are left out.
                        result.add(
                            ShortReel(
                                id = id,
                                seriesId = s.id,
                                seriesTitle = s.title,
                                episodeNumber = epNum,
                                episodeTitle = "ShortPe • Episodio $epNum",
                                programTitle = s.title,
                                synopsis = s.synopsis,
                                videoUrl = ep?.videoUrl ?: s.episodes.firstOrNull()?.videoUrl ?: "",
                                coverUrl = s.coverUrl,
                                viewsCount = 1350,
                                likesCount = 95,
                                commentsCount = 50,
                                category = s.genres.firstOrNull() ?: "Romance"
                            )
                        )
                    }
                }
            }
        }
        // Shorts found in the current list come first, in list order, followed by rebuilt ones in
        // the iteration order of likedIds.
        return result
    }

    /**
     * Toggles storage in "My List"
     */
    fun toggleMyList(seriesId: String) {
        // The set is copied, because the StateFlow emits only when it receives a value that is not
        // equal to the previous one.
        val currentSet = _myListSeriesIds.value.toMutableSet()
        if (currentSet.contains(seriesId)) {
            currentSet.remove(seriesId)
        } else {
            currentSet.add(seriesId)
        }
        _myListSeriesIds.value = currentSet

        // Persist to prefs
        userPrefs?.edit()?.putStringSet(KEY_MY_LIST, currentSet)?.apply()
    }

    /**
     * Toggles liking of a specific ShortReel
     */
    fun toggleLikeShort(shortId: String) {
        // Same toggle pattern as toggleMyList. apply() writes to disk asynchronously.
        val currentSet = _likedShortsIds.value.toMutableSet()
        if (currentSet.contains(shortId)) {
            currentSet.remove(shortId)
        } else {
            currentSet.add(shortId)
        }
        _likedShortsIds.value = currentSet

        // Persist to prefs
        userPrefs?.edit()?.putStringSet(KEY_LIKED_SHORTS, currentSet)?.apply()
    }

    /**
     * Updates progress for a particular video series
     */
    fun updateHistoryProgress(seriesId: String, currentEp: Int) {
        // Any earlier value for the series is overwritten, including a higher episode number, and
        // the whole map is then serialised again.
        val currentMap = _historyProgress.value.toMutableMap()
        currentMap[seriesId] = currentEp
        _historyProgress.value = currentMap

        try {
            val obj = JSONObject()
            for ((k, v) in currentMap) {
                obj.put(k, v)
            }
            userPrefs?.edit()?.putString(KEY_HISTORY_MAP, obj.toString())?.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Engagement hook for shorts; currently records nothing.
     */
    fun recordUserShortEngagement(shortId: String, durationSec: Int, isLiked: Boolean) {
    }

    /**
     * Helper to identify the section of a given series.
     */
    fun getSectionForSeries(series: DramaSeries): DramaSection {
        // The first matching rule wins, in this order: tube, hot, shorts, vibe, then DRAMAS, and
        // INICIO is never returned. A rating of 9.6 or more is enough for HOT_DRAMA here, so a
        // plain drama rated 9.7 is classed as HOT_DRAMA.
        val genres = series.genres
        return when {
            genres.any { it.contains("tube", ignoreCase = true) || it.contains("dramatube", ignoreCase = true) } || series.id.startsWith("dt-") -> DramaSection.DRAMA_TUBE
            genres.any { it.contains("hot", ignoreCase = true) } || series.id.startsWith("hd-") || series.id.startsWith("nt-") || series.rating >= 9.6f -> DramaSection.HOT_DRAMA
            genres.any { it.contains("shorts", ignoreCase = true) } || series.id.contains("short", ignoreCase = true) -> DramaSection.DRAMA_SHORTS
            genres.any { it.contains("vibe", ignoreCase = true) } || series.id.startsWith("dv-") -> DramaSection.DRAMA_VIBE
            else -> DramaSection.DRAMAS
        }
    }

    // Pre-compiled regex to strip any diacritics/accents (NFD normalizations) using standard Unicode block
    private val DIACRITICS_REGEX = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    
    // Normalizes a string by converting to decomposed form, stripping diacritics, and lowercasing.
    fun normalizeForSearch(text: String): String {
        // Blank input returns an empty string without normalising.
        if (text.isBlank()) return ""
        val nfdNormalizedString = Normalizer.normalize(text, Normalizer.Form.NFD)
        // Decomposition splits accented letters, and the regex then removes the marks, so "
        // Canción " becomes "cancion".
        return DIACRITICS_REGEX.replace(nfdNormalizedString, "").lowercase(Locale.ROOT).trim()
    }

    // Thread-safe cache for pre-computed normalized search strings
    private val seriesSearchIndexMap = ConcurrentHashMap<String, String>()

    /**
     * Clean, multi-word, tolerant-to-accents search engine.
     * Filters matching inside the target section first, then globally.
     */
    fun searchSeries(query: String, targetSection: DramaSection? = null): SearchResult {
        // The query uses the same normalisation as the cached index, so accents and case do not
        // affect matching.
        val normalizedQuery = normalizeForSearch(query)
        if (normalizedQuery.isBlank()) {
            // A blank query returns the section's series, or the whole catalog, as the first list.
            val series = if (targetSection != null) getSeriesForSection(targetSection) else getAllSeries()
            return SearchResult(series, emptyList())
        }

        // Split terms to enable tolerant multi-word matching (all terms must match)
        val searchTerms = normalizedQuery.split("\\s+".toRegex()).filter { it.isNotBlank() }

        // The per-series cache keeps each entry until a sync upserts that series id.
        val snapshot = allSeriesList.toList()
        val matching = snapshot.filter { s ->
            val indexStr = seriesSearchIndexMap.getOrPut(s.id) {
                val combinedText = "${s.title} ${s.originalTitle} ${s.synopsis} ${s.genres.joinToString(" ")}"
                normalizeForSearch(combinedText)
            }
            // Every term must appear as a substring, in any order. For example, "amor secreto"
            // matches "el secreto de amor", and "amo" matches "amor".
            searchTerms.all { term -> indexStr.contains(term) }
        }

        // For no section or INICIO, all matches go into the first list and the second list is
        // empty.
        return if (targetSection == null || targetSection == DramaSection.INICIO) {
            // If querying in global INICIO or generic scope, results are vanilla
            SearchResult(matching, emptyList())
        } else {
            // Partition results into current section & outside sections
            val onSection = ArrayList<DramaSeries>()
            val outsideSections = ArrayList<DramaSeries>()
            // Section membership is recomputed from the current catalog, so it uses the same rules
            // as the browse filters.
            val sectionSeries = getSeriesForSection(targetSection)
            val sectionIds = sectionSeries.map { it.id }.toSet()
            
            for (s in matching) {
                if (sectionIds.contains(s.id)) {
                    onSection.add(s)
                } else {
                    outsideSections.add(s)
                }
            }

            // Matches inside the section come first and the rest second, each in catalog order.
            SearchResult(onSection, outsideSections)
        }
    }
}
