/*
 * Builds Media3 data sources and media sources for drama streams, with one shared on-disk LRU
 * cache and HTTP requests that carry Referer, Origin and Sec-Fetch headers taken from
 * StreamUrlResolver. getCache lazily creates the single SimpleCache that
 * getCacheDataSourceFactory, createMediaSource and preloadChunk read from or write to. Every HTTP
 * chain wraps DefaultHttpDataSource in a ResolvingDataSource whose resolver rewrites headers for
 * each request URI and leaves non-HTTP schemes untouched. createMediaSource reads progressive
 * streams through the cache but sends HLS straight to the network, and createDirectHttpMediaSource
 * never touches the cache. preloadChunk warms the cache, or for HLS the playlist request, ahead of
 * playback.
 */
package com.example.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSchemeDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

object DramaMediaCache {
    /**
     * Created on the first getCache call and never released here; Media3 allows only one
     * SimpleCache per folder, so every caller must go through getCache rather than build its own.
     */
    private var simpleCacheInstance: SimpleCache? = null
    /**
     * Memoized by getCacheDataSourceFactory, so it keeps the upstream built from the first context
     * passed in.
     */
    private var cacheDataSourceFactoryInstance: CacheDataSource.Factory? = null
    /**
     * Equals 125,829,120 bytes; once the cached content exceeds it, the evictor removes the least
     * recently used spans.
     */
    private const val CACHE_SIZE = 120L * 1024 * 1024 // 120MB limit for local disk cache

    @Synchronized
    fun getCache(context: Context): SimpleCache {
        // Only the first call's context locates the folder and database; contexts passed on later
        // calls are ignored.
        if (simpleCacheInstance == null) {
            val cacheDir = File(context.cacheDir, "drama_video_cache")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            // The index of cached spans is kept in a SQLite database through this provider, so
            // cached content survives app restarts.
            val databaseProvider = StandaloneDatabaseProvider(context)
            val evictor = LeastRecentlyUsedCacheEvictor(CACHE_SIZE)
            simpleCacheInstance = SimpleCache(cacheDir, evictor, databaseProvider)
        }
        return simpleCacheInstance!!
    }

    /**
     * Returns the standard HTTP Data Source Factory configured with appropriate headers.
     */
    @Synchronized
    fun getHttpDataSourceFactory(streamUrl: String? = null): DataSource.Factory {
        val userAgent = StreamUrlResolver.getStandardUserAgent()
        val requestProperties = mutableMapOf<String, String>()
        // With a URL, the Referer and Origin computed from it become default properties on every
        // request; without one, as when getCacheDataSourceFactory calls this, only the resolver
        // below sets them.
        if (!streamUrl.isNullOrBlank()) {
            val referer = StreamUrlResolver.getRefererForUrl(streamUrl)
            val origin = StreamUrlResolver.getOriginForUrl(streamUrl)
            requestProperties["Referer"] = referer
            requestProperties["Origin"] = origin
            requestProperties["Sec-Fetch-Mode"] = "cors"
            requestProperties["Sec-Fetch-Site"] = "cross-site"
        }
        
        val baseHttpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)
            .setDefaultRequestProperties(requestProperties)

        // A new factory is built on each call. The resolver runs for every request, so playlist,
        // segment and other requests on other hosts get headers computed from their own URI, set
        // on the DataSpec on top of the defaults.
        return ResolvingDataSource.Factory(baseHttpFactory, object : ResolvingDataSource.Resolver {
            override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
                val uri = dataSpec.uri
                val scheme = uri.scheme?.lowercase()
                
                // Do not inject HTTP headers for non-HTTP schemes (like data:, file:, content:)
                if (scheme != "http" && scheme != "https") {
                    return dataSpec
                }

                val referer = StreamUrlResolver.getRefererForUri(uri)
                val origin = StreamUrlResolver.getOriginForUri(uri)
                
                // Copies headers already on the DataSpec so caller-set ones survive and only these
                // four keys are overwritten; a request carrying Cookie and an old Referer leaves
                // with its Cookie intact and a Referer recomputed for its URI.
                val newHeaders = dataSpec.httpRequestHeaders.toMutableMap()
                newHeaders["Referer"] = referer
                newHeaders["Origin"] = origin
                // Set some extra common HTTP-like headers
                newHeaders["Sec-Fetch-Mode"] = "cors"
                newHeaders["Sec-Fetch-Site"] = "cross-site"

                return dataSpec.buildUpon()
                    .setHttpRequestHeaders(newHeaders)
                    .build()
            }
        })
    }

    /**
     * Returns the Cache Data Source Factory that caches all requested streams locally.
     */
    @Synchronized
    fun getCacheDataSourceFactory(context: Context): DataSource.Factory {
        if (cacheDataSourceFactoryInstance == null) {
            val cache = getCache(context)
            // DefaultDataSource sends http and https URIs to the header-injecting factory and
            // serves file, content, asset and data URIs itself, so local media also passes through
            // this CacheDataSource.
            val upstreamFactory = DefaultDataSource.Factory(context, getHttpDataSourceFactory())
            
            cacheDataSourceFactoryInstance = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                // Bypass the cache when reading from or writing to it fails
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
        return cacheDataSourceFactoryInstance!!
    }

    /**
     * Creates a MediaSource from the given stream URL using the custom DataSources.
     */
    fun createMediaSource(
        context: Context,
        streamUrl: String,
        forceDirectNetwork: Boolean = false
    ): MediaSource {
        // Rebuilds the same header-injecting HTTP chain as getHttpDataSourceFactory but sets no
        // URL-based default properties; the resolver alone sets Referer and Origin per request.
        val userAgent = StreamUrlResolver.getStandardUserAgent()
        val baseHttpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)

        val dynamicHttpFactory = ResolvingDataSource.Factory(baseHttpFactory, object : ResolvingDataSource.Resolver {
            override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
                val uri = dataSpec.uri
                val scheme = uri.scheme?.lowercase()
                
                if (scheme != "http" && scheme != "https") {
                    return dataSpec
                }

                val referer = StreamUrlResolver.getRefererForUri(uri)
                val origin = StreamUrlResolver.getOriginForUri(uri)
                
                val newHeaders = dataSpec.httpRequestHeaders.toMutableMap()
                newHeaders["Referer"] = referer
                newHeaders["Origin"] = origin
                newHeaders["Sec-Fetch-Mode"] = "cors"
                newHeaders["Sec-Fetch-Site"] = "cross-site"

                return dataSpec.buildUpon()
                    .setHttpRequestHeaders(newHeaders)
                    .build()
            }
        })

        // dsFactory reads straight from network or local URIs; cacheDataSourceFactory wraps it
        // with the shared cache.
        val dsFactory = DefaultDataSource.Factory(context, dynamicHttpFactory)

        val cache = getCache(context)
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(dsFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // The MIME type is set only for HLS; other items leave the type to be inferred from the
        // URI.
        val isHls = StreamUrlResolver.isHlsStream(streamUrl)
        val mediaItemBuilder = MediaItem.Builder()
            .setUri(Uri.parse(streamUrl))
        if (isHls) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        val mediaItem = mediaItemBuilder.build()

        // Only the non-HLS branch uses cacheDataSourceFactory, so HLS playlists and segments are
        // fetched from the network each time and never written to disk. Chunkless preparation lets
        // HLS preparation finish from playlist attributes without downloading a segment when the
        // playlist declares enough format information.
        return if (isHls) {
            // Build HLS Media Source directly for HLS streams to support M3U8 parsing
            HlsMediaSource.Factory(dsFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItem)
        } else {
            // Build generic (Progressive / DASH) Media Source
            DefaultMediaSourceFactory(cacheDataSourceFactory)
                .createMediaSource(mediaItem)
        }
    }

    /**
     * Background Pre-fetcher: Downloads a range of bytes (the first lengthBytes) into the local Cache
     * silently in the background without attaching to ExoPlayer.
     */
    fun preloadChunk(context: Context, streamUrl: String, lengthBytes: Long = 2000000L) {
        // Blocks the calling thread for the request or download; on the main thread Android
        // rejects the network call, and that failure is swallowed like every other Exception, so
        // callers cannot tell whether anything was fetched.
        try {
            if (!StreamUrlResolver.isPlayableMediaUrl(streamUrl)) {
                return
            }

            val isHls = StreamUrlResolver.isHlsStream(streamUrl)
            
            if (isHls) {
                // For HLS, just make a simple OkHttp GET request for the playlist to warm up the connection.
                val request = Request.Builder()
                    .url(streamUrl)
                    .header("User-Agent", StreamUrlResolver.getStandardUserAgent())
                    .header("Referer", StreamUrlResolver.getRefererForUrl(streamUrl))
                    .header("Origin", StreamUrlResolver.getOriginForUrl(streamUrl))
                    .build()
                
                // A fresh client with 5-second timeouts is built on every call; the response is
                // closed unread, and nothing from this branch reaches the SimpleCache.
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                
                client.newCall(request).execute().close()
            } else {
                // For Progressive (MP4/MKV), download bytes range [0, lengthBytes]
                val cache = getCache(context)
                // Passing streamUrl sets its Referer and Origin as default properties as well as
                // per request.
                val upstreamFactory = getHttpDataSourceFactory(streamUrl)
                
                // Position defaults to 0, so the range covers bytes 0 through lengthBytes - 1;
                // with the default that is the first 2,000,000 bytes.
                val dataSpec = DataSpec.Builder()
                    .setUri(Uri.parse(streamUrl))
                    .setLength(lengthBytes)
                    .build()
                
                // The DataSpec has no custom key, so cached spans are keyed by the URL string, the
                // same key the progressive path in createMediaSource uses for this URL, which lets
                // playback reuse the preloaded bytes.
                val cacheDataSource = CacheDataSource(cache, upstreamFactory.createDataSource())
                
                // Perform download blocking this background thread
                val writer = CacheWriter(cacheDataSource, dataSpec, null, null)
                // Spans already cached are skipped, so a repeated call for the same URL only
                // downloads missing bytes.
                writer.cache()
            }
        } catch (e: Exception) {
            // Silently catch caching errors (e.g. origin offline, unsupported format)
        }
    }

    /**
     * Creates a direct non-cached network MediaSource.
     */
    fun createDirectHttpMediaSource(streamUrl: String, context: Context? = null): MediaSource {
        // Same resolver chain as createMediaSource but with no cache; the context only decides
        // which data source wraps it.
        val userAgent = StreamUrlResolver.getStandardUserAgent()
        val baseHttpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)

        val dynamicHttpFactory = ResolvingDataSource.Factory(baseHttpFactory, object : ResolvingDataSource.Resolver {
            override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
                val uri = dataSpec.uri
                val scheme = uri.scheme?.lowercase()
                
                if (scheme != "http" && scheme != "https") {
                    return dataSpec
                }

                val referer = StreamUrlResolver.getRefererForUri(uri)
                val origin = StreamUrlResolver.getOriginForUri(uri)
                
                val newHeaders = dataSpec.httpRequestHeaders.toMutableMap()
                newHeaders["Referer"] = referer
                newHeaders["Origin"] = origin
                newHeaders["Sec-Fetch-Mode"] = "cors"
                newHeaders["Sec-Fetch-Site"] = "cross-site"

                return dataSpec.buildUpon()
                    .setHttpRequestHeaders(newHeaders)
                    .build()
            }
        })

        // With a context, DefaultDataSource handles local and data URIs itself and hands http and
        // https to the resolver chain.
        val dataSourceFactory = if (context != null) {
            DefaultDataSource.Factory(context, dynamicHttpFactory)
        } else {
            // Without a context, route data: URIs to DataSchemeDataSource and everything else to HTTP
            DataSource.Factory {
                // Each createDataSource call builds a new pair of delegates, so every loader gets
                // its own HTTP connection state.
                val httpSource = dynamicHttpFactory.createDataSource()
                val dataSchemeSource = DataSchemeDataSource()
                object : DataSource {
                    // Defaults to httpSource, so getUri and getResponseHeaders called before the
                    // first open answer from the HTTP delegate.
                    private var activeSource: DataSource = httpSource
                    // Registers on both delegates because which one serves a request is only known
                    // at open.
                    override fun addTransferListener(transferListener: TransferListener) {
                        httpSource.addTransferListener(transferListener)
                        dataSchemeSource.addTransferListener(transferListener)
                    }
                    override fun open(dataSpec: DataSpec): Long {
                        // The scheme match ignores case, so DATA: URIs also go to the data-scheme
                        // source; a URI with no scheme falls through to HTTP.
                        activeSource = if ("data".equals(dataSpec.uri.scheme, ignoreCase = true)) {
                            dataSchemeSource
                        } else {
                            httpSource
                        }
                        return activeSource.open(dataSpec)
                    }
                    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                        return activeSource.read(buffer, offset, length)
                    }
                    override fun getUri(): Uri? = activeSource.uri
                    override fun getResponseHeaders(): Map<String, List<String>> = activeSource.responseHeaders
                    // Closes only the delegate chosen by the last open.
                    override fun close() {
                        activeSource.close()
                    }
                }
            }
        }

        // Same HLS detection and MIME tagging as createMediaSource, so both build the same
        // MediaItem for a given URL.
        val isHls = StreamUrlResolver.isHlsStream(streamUrl)
        
        val mediaItemBuilder = MediaItem.Builder()
            .setUri(Uri.parse(streamUrl))
        if (isHls) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        val mediaItem = mediaItemBuilder.build()

        return if (isHls) {
            HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItem)
        } else {
            DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(mediaItem)
        }
    }
}
