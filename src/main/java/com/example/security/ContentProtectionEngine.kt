package com.example.security

import android.content.Context
import android.os.Debug
import android.util.Base64
import com.example.player.StreamUrlResolver
import java.security.MessageDigest

/**
 * =========================================================================
 * CONTENT PROTECTION ENGINE
 * =========================================================================
 * - Ofusca cabeceras y la URL de fallback usando XOR + Base64.
 */
object ContentProtectionEngine {

    // Clave XOR
    private const val KEY_SEED = "DramaPeSec2026_xKey"

    // --- PAYLOADS OFUSCADOS (XOR + Base64) ---
    private const val MASKED_FALLBACK_STREAM_B64 = "LAYVHRJqSnwTClZVXRspTmUIACAAAAAAJwQlAE1RX18ZKQxkARp8S1FdU2VIZVFSUR0GUDtLZgRPIUFMWFdnAzAEAlMJC1NpVyNXT3BfWF1SZV1kVlofUwIHaVV/Vx0iX1hcUTVIMF0ACwFXADoceQBJah9SGFk="
    
    private const val MASKED_REFERER_B64 = "LAYVHRJqSnwWC11CRkIpVicMDyFd"
    
    private const val MASKED_ORIGIN_B64 = "LAYVHRJqSnwWC11CRkIpVicMDyE="

    private const val MASKED_USER_AGENT_B64 = "CR0bBA08BHxQTQIQGno2Fj4dQmQzDwkTPww3RVIGGRJyLRkmBCkhXVNDUQ=="

    /**
     * Aplica un cifrado XOR sencillo sobre los bytes de un texto.
     */
    private fun xorTransform(data: ByteArray): ByteArray {
        val keyBytes = KEY_SEED.toByteArray(Charsets.UTF_8)
        val result = ByteArray(data.size)
        for (i in data.indices) {
            // The key repeats. With the 19-byte KEY_SEED, data byte 19 uses key byte 0 again.
            val keyByte = keyBytes[i % keyBytes.size]
            result[i] = (data[i].toInt() xor keyByte.toInt()).toByte()
        }
        return result
    }

    /**
     * Codifica en Base64 un texto plano aplicando cifrado XOR.
     */
    fun obfuscate(plainText: String): String {
        val encrypted = xorTransform(plainText.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the result on one line, so it fits a single constant and decodes with the
        // same flag.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * Decodifica el Base64 ofuscado aplicando el descifrado XOR de forma inversa.
     */
    fun deobfuscate(base64Payload: String): String {
        // Any decode failure returns "", so the getters below never throw. A corrupt payload looks
        // the same as an empty one to callers.
        return try {
            val encrypted = Base64.decode(base64Payload, Base64.NO_WRAP)
            val decrypted = xorTransform(encrypted)
            String(decrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Obtiene la URL del stream de fallback.
     */
    fun getFallbackStreamUrl(): String {
        return deobfuscate(MASKED_FALLBACK_STREAM_B64)
    }

    /**
     * Obtiene la cabecera Referer.
     */
    fun getRefererHeader(): String {
        return deobfuscate(MASKED_REFERER_B64)
    }

    /**
     * Obtiene la cabecera Origin.
     */
    fun getOriginHeader(): String {
        return deobfuscate(MASKED_ORIGIN_B64)
    }

    /**
     * Obtiene el User-Agent.
     */
    fun getSecureUserAgent(): String {
        return deobfuscate(MASKED_USER_AGENT_B64)
    }

    /**
     * Genera el mapa de cabeceras con timestamp y firma.
     */
    fun getSecurityHeaders(): Map<String, String> {
        // The timestamp header and the signature share this one clock reading. A second
        // currentTimeMillis call could make them disagree.
        val tokenTime = System.currentTimeMillis()
        val dynamicToken = generateStreamSignature(tokenTime)
        
        // Referer and Origin are decoded again on every call. They are not cached.
        return mapOf(
            "Referer" to getRefererHeader(),
            "Origin" to getOriginHeader(),
            "X-Drama-Timestamp" to tokenTime.toString(),
            "X-Drama-Signature" to dynamicToken,
            "X-Client-Shield" to "v2.8-sec"
        )
    }

    /**
     * Genera un hash SHA-256 con el salt del timestamp.
     */
    private fun generateStreamSignature(time: Long): String {
        return try {
            val input = "dramape_sec_${time}_salt_9x"
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
            // Primeros 16 caracteres del hash en Base64
            val b64 = Base64.encodeToString(hash, Base64.NO_WRAP)
            // A SHA-256 digest is 32 bytes, which is 44 Base64 characters. Only the first 16 are
            // sent.
            b64.take(16)
        } catch (e: Exception) {
            "token_sec"
        }
    }

    /**
     * Verifica que no haya un depurador conectado ni en espera.
     */
    fun isEnvironmentSafe(context: Context): Boolean {
        // Returns false when a debugger is attached or the app is waiting for one.
        val isDebugging = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        return !isDebugging
    }

    /**
     * Limpia la URL; si está vacía o es "null" devuelve el stream de fallback.
     */
    fun resolveSecureStreamUrl(rawUrl: String): String {
        val cleanUrl = rawUrl.trim()
        // Blank input or the text "null" in any case (e.g. " NULL ") gives the fallback. Anything
        // else reaches StreamUrlResolver already trimmed.
        if (cleanUrl.isBlank() || cleanUrl.equals("null", ignoreCase = true)) {
            return getFallbackStreamUrl()
        }
        return StreamUrlResolver.toPlayableUrl(cleanUrl)
    }
}
