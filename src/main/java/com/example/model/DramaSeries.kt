package com.example.model

data class DramaSeries(
    val id: String,
    val title: String,
    val originalTitle: String = "",
    val synopsis: String,
    val coverUrl: String,
    val bannerUrl: String,
    val rating: Float = 9.8f,
    val totalEpisodes: Int = 80,
    val tags: List<String> = listOf("Romance", "Venganza", "Español Latino"),
    val genres: List<String> = listOf("Romance", "Drama"),
    val releaseYear: Int = 2025,
    val viewsCount: String = "2.4M",
    val isHot: Boolean = false,
    val isLatinDub: Boolean = true,
    val isLatinSub: Boolean = true,
    val trendingRank: Int = 0,
    val episodes: List<DramaEpisode> = emptyList()
) {
    /**
     * Devuelve al menos max(totalEpisodes, episodios reales, 9) episodios, en orden.
     * Los episodios reales se conservan por número; los que faltan se rellenan
     * con episodios sintéticos.
     */
    fun getFullEpisodes(): List<DramaEpisode> {
        val target = maxOf(totalEpisodes, episodes.size, 9)
        // A long enough list is returned untouched, even with gaps or repeated numbers.
        if (episodes.size >= target && episodes.isNotEmpty()) return episodes

        // Obtener la URL base desde el primer episodio real, o una URL de proxy por defecto
        val baseUrl = episodes.firstOrNull()?.videoUrl?.takeIf { it.isNotBlank() }
            ?: "https://streams.example/proxy/stream?slug=$id&ep=1"

        // Índice de episodios reales por número
        val realByNum = episodes.associateBy { it.episodeNumber }

        // Rebuilds exactly numbers 1..target. A real episode numbered outside that range is
        // dropped, and with duplicate numbers the last one wins. For example, 3 real episodes with
        // totalEpisodes 80 give 80 entries, and the 77 synthetic ones reuse the first real URL.
        return (1..target).map { num ->
            realByNum[num] ?: DramaEpisode(
                id = "${id}_ep_${num}",
                seriesId = id,
                episodeNumber = num,
                title = "Episodio $num",
                videoUrl = baseUrl,
                thumbnailUrl = coverUrl,
                isFree = num <= 4
            )
        }
    }

    /**
     * Devuelve una copia con la lista completa de episodios, o esta misma
     * instancia si la lista ya estaba completa.
     */
    fun withFullEpisodes(): DramaSeries {
        val full = getFullEpisodes()
        // Sizes match only when getFullEpisodes returned the list untouched.
        return if (full.size != episodes.size) copy(episodes = full) else this
    }
}
