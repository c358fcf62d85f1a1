// STAND-IN (stubs/): the app's catalog hosts (catalog.example, raw.githubusercontent.com) and its
// stream host (streams.example), which can't be had here. One HTTPS server on 127.0.0.1:443;
// stubs/hosts points those names at it and target/stub-truststore.p12 (made by tools/android-prep.sh)
// makes the JVM trust its certificate. Every answer is computed from catalog-data.json and the request.
package com.example.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val DATA_PATH = "/example-user/catalog-data/main/data/"
    private val SECTIONS = setOf("hotdrama", "dramatube", "dramashorts", "drama", "dramavibe")

    /** The series the server serves; tests may change it and put it back with [resetData]. */
    val series: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    /** A request path (query aside) mapped to the status every request for it gets instead. */
    val statusOverrides = ConcurrentHashMap<String, Int>()

    /** Every request served, in order. */
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        resetData()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/stub-server.p12").inputStream().use { keyStore.load(it, "changeit".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, "changeit".toCharArray()) }.keyManagers
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(sslContext.socketFactory, false)
            protocols = listOf(okhttp3.Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request)
                    return answer(request)
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    fun resetData() {
        val array = JSONArray(File("stubs/catalog-data.json").readText())
        series.clear()
        for (i in 0 until array.length()) series.add(array.getJSONObject(i))
        statusOverrides.clear()
        requests.clear()
    }

    fun requestsTo(host: String): List<RecordedRequest> =
        requests.toList().filter { it.getHeader("Host")?.substringBefore(':') == host }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = okhttp3.HttpUrl.Builder().scheme("https").host("stub").encodedPath("/")
            .build().resolve(request.path ?: "/") ?: return notFound()
        val path = url.encodedPath
        statusOverrides[path]?.let { return MockResponse().setResponseCode(it) }
        return when (request.getHeader("Host")?.substringBefore(':')) {
            "raw.githubusercontent.com" -> when {
                // Any path outside DATA_PATH gets 404 here, while the real
                // raw.githubusercontent.com serves any file of any public repository.
                !path.startsWith(DATA_PATH) -> notFound()
                // Here raw.githubusercontent.com's JSON files come back with Content-Type
                // application/json, unlike the real host, which serves raw repository files as
                // text/plain.
                path == DATA_PATH + "dramas_shelves.json" -> json(shelves("drama"))
                else -> path.removePrefix(DATA_PATH).removeSuffix(".json")
                    .takeIf { path.endsWith(".json") && it in SECTIONS }
                    ?.let { json(JSONArray(inSection(it)).toString()) } ?: notFound()
            }
            "catalog.example" -> when {
                path == "/api/catalog" -> json(JSONObject().put("dramas", JSONArray(inSection("drama"))).toString())
                path == "/api/dramashorts/shelves" -> json(shelves("dramashorts"))
                path.startsWith("/api/") && path.removePrefix("/api/") in SECTIONS -> {
                    val all = inSection(path.removePrefix("/api/"))
                    val limit = url.queryParameter("limit")?.toIntOrNull() ?: all.size
                    val page = url.queryParameter("page")?.toIntOrNull() ?: 1
                    val items = all.drop((page - 1).coerceAtLeast(0) * limit).take(limit)
                    json(JSONObject().put("items", JSONArray(items)).toString())
                }
                path.startsWith("/posters/") && path.endsWith(".png") -> file("stubs/poster.png", "image/png")
                else -> notFound()
            }
            "streams.example" -> when {
                path.startsWith("/video/") || path == "/proxy/stream" -> file("stubs/clip.mp4", "video/mp4")
                else -> notFound()
            }
            else -> notFound()
        }
    }

    private fun inSection(section: String) = series.toList().filter { it.optString("section", "drama") == section }

    /** The section's series grouped into shelves by their first genre. */
    private fun shelves(section: String): String {
        val shelves = JSONArray()
        inSection(section).groupBy { it.optJSONArray("genres")?.optString(0) ?: "Drama" }.forEach { (title, items) ->
            shelves.put(JSONObject().put("title", title).put("items", JSONArray(items)))
        }
        return JSONObject().put("shelves", shelves).toString()
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun file(path: String, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(File(path).readBytes()))

    private fun notFound() = MockResponse().setResponseCode(404)
}
