package com.example.player

import android.net.Uri
import com.example.security.ContentProtectionEngine

/**
 * Request headers and URL checks shared by the ExoPlayer and native MediaPlayer paths.
 */
object StreamUrlResolver {

    fun getStandardUserAgent(): String = ContentProtectionEngine.getSecureUserAgent()

    /**
     * scheme://host[:port] of the request's own URI.
     */
    fun getOriginForUri(uri: Uri): String {
        val port = if (uri.port != -1) ":${uri.port}" else ""
        return "${uri.scheme}://${uri.host}$port"
    }

    fun getRefererForUri(uri: Uri): String = getOriginForUri(uri) + "/"

    fun getOriginForUrl(url: String): String = getOriginForUri(Uri.parse(url))

    fun getRefererForUrl(url: String): String = getRefererForUri(Uri.parse(url))

    fun isHlsStream(url: String): Boolean =
        url.substringBefore('?').substringBefore('#').lowercase().endsWith(".m3u8")

    fun isPlayableMediaUrl(url: String): Boolean =
        url.isNotBlank() && (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true))

    /**
     * http(s) URLs are opened as they are; a protocol-relative one ("//host/path") gets https.
     */
    fun toPlayableUrl(url: String): String = if (url.startsWith("//")) "https:$url" else url
}
