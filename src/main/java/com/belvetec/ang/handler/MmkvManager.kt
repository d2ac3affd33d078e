package com.belvetec.ang.handler

import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's storage over MMKV: settings, servers, their lists per subscription, the subscriptions
 * and the selected server.
 */
object MmkvManager {

    private const val ID_MAIN = "MAIN"
    private const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    private const val ID_SUB = "SUB"
    private const val ID_SETTING = "SETTING"

    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SUBS_LIST = "SUBS_LIST"
    /** Followed by the subscription id; "" holds the servers of no subscription. */
    private const val KEY_SERVER_LIST = "SERVER_LIST_"

    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage by lazy { MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    private val subStorage by lazy { MMKV.mmkvWithID(ID_SUB, MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE) }

    // ---- settings ----

    fun decodeSettingsBool(key: String): Boolean = settingsStorage.decodeBool(key, false)

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean = settingsStorage.decodeBool(key, defaultValue)

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSettingsStringSet(key: String): Set<String>? = settingsStorage.decodeStringSet(key)

    fun encodeSettings(key: String, value: Boolean) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: String?) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Set<String>) = settingsStorage.encode(key, value)

    // ---- selection ----

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) = mainStorage.encode(KEY_SELECTED_SERVER, guid)

    // ---- servers ----

    fun decodeServerList(subId: String = ""): MutableList<String> =
        decodeList(mainStorage.decodeString(KEY_SERVER_LIST + subId))

    fun encodeServerList(serverList: List<String>, subId: String = "") =
        mainStorage.encode(KEY_SERVER_LIST + subId, JSONArray(serverList).toString())

    /** Every server: those of each subscription in subscription order, then those of none. */
    fun decodeAllServerList(): MutableList<String> =
        (decodeSubsList() + "").flatMap { decodeServerList(it) }.toMutableList()

    fun decodeServerConfig(guid: String): ProfileItem? {
        val json = serverStorage.decodeString(guid) ?: return null
        val o = JSONObject(json)
        val params = o.optJSONObject("params")
        return ProfileItem(
            configType = o.getString("configType"),
            subscriptionId = o.optString("subscriptionId"),
            remarks = o.optString("remarks"),
            server = o.optString("server"),
            serverPort = o.optString("serverPort"),
            password = o.optString("password"),
            params = params?.keys()?.asSequence()?.associateWith { params.getString(it) }.orEmpty(),
        )
    }

    /** Stores [profile] under [guid] and appends it to its subscription's list. */
    fun encodeServerConfig(guid: String, profile: ProfileItem): String {
        val o = JSONObject()
            .put("configType", profile.configType)
            .put("subscriptionId", profile.subscriptionId)
            .put("remarks", profile.remarks)
            .put("server", profile.server)
            .put("serverPort", profile.serverPort)
            .put("password", profile.password)
            .put("params", JSONObject(profile.params))
        serverStorage.encode(guid, o.toString())
        val list = decodeServerList(profile.subscriptionId)
        if (guid !in list) {
            list.add(guid)
            encodeServerList(list, profile.subscriptionId)
        }
        return guid
    }

    fun removeServer(guid: String) {
        val subId = decodeServerConfig(guid)?.subscriptionId.orEmpty()
        if (getSelectServer() == guid) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        encodeServerList(decodeServerList(subId) - guid, subId)
        serverStorage.removeValueForKey(guid)
    }

    fun removeServerViaSubid(subId: String) {
        decodeServerList(subId).forEach { removeServer(it) }
        mainStorage.removeValueForKey(KEY_SERVER_LIST + subId)
    }

    // ---- subscriptions ----

    fun decodeSubsList(): MutableList<String> = decodeList(mainStorage.decodeString(KEY_SUBS_LIST))

    fun decodeSubscriptions(): List<SubscriptionCache> = decodeSubsList().mapNotNull { guid ->
        val o = JSONObject(subStorage.decodeString(guid) ?: return@mapNotNull null)
        SubscriptionCache(guid, SubscriptionItem(o.optString("remarks"), o.optString("url")))
    }

    fun encodeSubscription(guid: String, item: SubscriptionItem) {
        subStorage.encode(guid, JSONObject().put("remarks", item.remarks).put("url", item.url).toString())
        val list = decodeSubsList()
        if (guid !in list) {
            list.add(guid)
            mainStorage.encode(KEY_SUBS_LIST, JSONArray(list).toString())
        }
    }

    fun removeSubscription(subId: String) {
        subStorage.removeValueForKey(subId)
        mainStorage.encode(KEY_SUBS_LIST, JSONArray(decodeSubsList() - subId).toString())
    }

    private fun decodeList(json: String?): MutableList<String> {
        val array = JSONArray(json ?: return mutableListOf())
        return MutableList(array.length()) { array.getString(it) }
    }
}
