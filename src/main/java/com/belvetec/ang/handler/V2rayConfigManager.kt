package com.belvetec.ang.handler

import android.content.Context
import android.util.Log
import com.belvetec.ang.dto.ProfileItem
import org.json.JSONArray
import org.json.JSONObject

/** Builds the core's JSON config for a stored server. */
object V2rayConfigManager {

    private const val TAG = "V2rayConfigManager"
    private const val SOCKS_PORT = 10808

    data class ConfigResult(val status: Boolean, val content: String = "")

    /** The tunnel's config: a local SOCKS inbound, the server as the proxy outbound, direct beside. */
    fun getV2rayConfig(context: Context, guid: String): ConfigResult = build(guid, withInbound = true)

    /** The config a delay test runs: the server's outbound alone. */
    fun getV2rayConfig4Speedtest(context: Context, guid: String): ConfigResult = build(guid, withInbound = false)

    private fun build(guid: String, withInbound: Boolean): ConfigResult = try {
        val profile = MmkvManager.decodeServerConfig(guid) ?: error("no server $guid")
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("stats", JSONObject())
            .put("outbounds", JSONArray().put(outbound(profile)).put(
                JSONObject().put("tag", ProfileItem.TAG_DIRECT).put("protocol", "freedom"),
            ))
        if (withInbound) {
            config.put("inbounds", JSONArray().put(
                JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", SOCKS_PORT)
                    .put("protocol", "socks").put("settings", JSONObject().put("udp", true)),
            ))
        }
        ConfigResult(true, config.toString())
    } catch (t: Throwable) {
        Log.w(TAG, "config for $guid failed", t)
        ConfigResult(false)
    }

    private fun outbound(p: ProfileItem): JSONObject {
        val port = p.serverPort!!.toInt()
        val settings = if (p.configType == "vless") {
            val user = JSONObject().put("id", p.password).put("encryption", p.params["encryption"] ?: "none")
            p.params["flow"]?.let { user.put("flow", it) }
            JSONObject().put("vnext", JSONArray().put(
                JSONObject().put("address", p.server).put("port", port).put("users", JSONArray().put(user)),
            ))
        } else {
            JSONObject().put("servers", JSONArray().put(
                JSONObject().put("address", p.server).put("port", port).put("password", p.password),
            ))
        }
        val security = p.params["security"] ?: if (p.configType == "trojan") "tls" else "none"
        val stream = JSONObject().put("network", p.params["type"] ?: "tcp").put("security", security)
        val sni = p.params["sni"] ?: p.server
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", sni)
                .put("fingerprint", p.params["fp"].orEmpty()))
            "reality" -> stream.put("realitySettings", JSONObject().put("serverName", sni)
                .put("fingerprint", p.params["fp"].orEmpty())
                .put("publicKey", p.params["pbk"].orEmpty()).put("shortId", p.params["sid"].orEmpty()))
        }
        return JSONObject().put("tag", ProfileItem.TAG_PROXY).put("protocol", p.configType)
            .put("settings", settings).put("streamSettings", stream)
    }
}
