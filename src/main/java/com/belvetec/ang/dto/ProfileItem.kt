package com.belvetec.ang.dto

/**
 * One server, parsed from a share link `scheme://password@server:serverPort?params#remarks`.
 */
data class ProfileItem(
    val configType: String,
    val subscriptionId: String,
    val remarks: String,
    val server: String?,
    val serverPort: String?,
    val password: String?,
    val params: Map<String, String> = emptyMap(),
) {
    /** The outbound tags that the core config built for this server carries. */
    val allOutboundTags: List<String>
        get() = listOf(TAG_PROXY, TAG_DIRECT)

    companion object {
        const val TAG_PROXY = "proxy"
        const val TAG_DIRECT = "direct"
    }
}

data class SubscriptionItem(val remarks: String, val url: String)

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
