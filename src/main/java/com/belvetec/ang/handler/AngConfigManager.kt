package com.belvetec.ang.handler

import android.util.Base64
import android.util.Log
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.vix.VixSubscriptionCleanup
import com.belvetec.ang.vix.VixSubscriptionFetcher
import java.io.IOException
import java.net.URLDecoder
import java.util.UUID

object AngConfigManager {

    private const val TAG = "AngConfigManager"
    private val SCHEMES = setOf("vless", "trojan")

    /**
     * Imports the subscription at [server] (an http(s) link) into [subid], or into the stored
     * subscription with the same URL, or a new one. Unless [append], its old servers are replaced.
     * Then every other subscription is dropped and a routable server selected.
     *
     * Returns (servers added, subscriptions added). A network failure throws an IOException; any
     * other failed fetch, or a body without servers, imports nothing.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Pair<Int, Int> {
        val url = server?.trim().orEmpty()
        if (!url.startsWith("http://") && !url.startsWith("https://")) return 0 to 0

        val result = VixSubscriptionFetcher.fetch(url)
        if (result.status == VixSubscriptionFetcher.Status.NETWORK_ERROR) {
            throw IOException(result.errorMessage ?: "network error")
        }
        if (result.status != VixSubscriptionFetcher.Status.OK) {
            Log.w(TAG, "subscription fetch: ${result.status} (${result.httpCode})")
            return 0 to 0
        }

        val existing = subid.ifEmpty { VixSubscriptionCleanup.subIdsForUrl(url).firstOrNull().orEmpty() }
        val subId = existing.ifEmpty { UUID.randomUUID().toString().replace("-", "") }
        val profiles = decodeSubscriptionBody(result.body).mapNotNull { parseShareLink(it, subId) }
        if (profiles.isEmpty()) return 0 to 0

        if (!append) MmkvManager.removeServerViaSubid(subId)
        MmkvManager.encodeSubscription(subId, SubscriptionItem(url.substringAfter("://").substringBefore('/'), url))
        profiles.forEach { MmkvManager.encodeServerConfig(UUID.randomUUID().toString().replace("-", ""), it) }
        VixSubscriptionCleanup.keepOnly(setOf(subId))
        return profiles.size to (if (existing.isEmpty()) 1 else 0)
    }

    /** The body's lines, base64-decoded first unless it already holds share links. */
    private fun decodeSubscriptionBody(body: String): List<String> {
        val text = if (body.contains("://")) body else try {
            String(Base64.decode(body.trim(), Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            body
        }
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** `scheme://secret@host:port?query#remarks` into a server of [subId], or null. */
    private fun parseShareLink(line: String, subId: String): ProfileItem? {
        val scheme = line.substringBefore("://", "").lowercase()
        if (scheme !in SCHEMES) return null
        val withoutFragment = line.substringAfter("://").substringBefore('#')
        val authority = withoutFragment.substringBefore('?').trimEnd('/')
        if (!authority.contains('@')) return null
        val hostPort = authority.substringAfterLast('@')
        val port = hostPort.substringAfterLast(':', "")
        if (port.toIntOrNull() == null) return null
        val params = withoutFragment.substringAfter('?', "").split('&')
            .filter { it.contains('=') }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        return ProfileItem(
            configType = scheme,
            subscriptionId = subId,
            remarks = decode(line.substringAfter('#', "")),
            server = hostPort.substringBeforeLast(':').removeSurrounding("[", "]"),
            serverPort = port,
            password = decode(authority.substringBeforeLast('@')),
            params = params,
        )
    }

    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
}
