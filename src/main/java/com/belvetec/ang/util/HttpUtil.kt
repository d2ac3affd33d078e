package com.belvetec.ang.util

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object HttpUtil {

    private const val TIMEOUT_MS = 15_000

    /** The hosts of the app's own fixed service URLs. */
    private val SERVICE_HOSTS = setOf("updates.vpn-service.example", "updates.relay.example", "news-service.example")

    /**
     * With the JVM system property `vix.server` set (a base such as http://127.0.0.1:8080), a URL
     * on one of the app's service hosts goes to that base, path and query kept. Unset, the URL
     * stays as it is.
     */
    fun resolveServiceUrl(url: String): String {
        val base = System.getProperty("vix.server")?.trimEnd('/') ?: return url
        val uri = URI(url)
        if (uri.host !in SERVICE_HOSTS) return url
        return base + uri.rawPath.orEmpty() + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    /** GETs [url] and returns its body; throws on a network error or a non-2xx reply. */
    fun getUrlContentWithUserAgent(url: String, userAgent: String?): String {
        val conn = URL(resolveServiceUrl(url)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-agent", userAgent ?: "Vix/0.2.17")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
