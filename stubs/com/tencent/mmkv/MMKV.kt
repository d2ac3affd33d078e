// Stand-in for Tencent's MMKV key-value store, whose native library can't load on the JVM.
// A store per ID with the members this app calls, each kept as one file under the directory
// given to initialize, so a restart of the app finds its values again.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class MMKV private constructor(private val id: String) {

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private var rootDir: File? = null
        private val stores = HashMap<String, HashMap<String, Any>>()

        /** Points every store, also ones handed out before, at files under [context]'s files dir. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            rootDir = dir
            stores.clear()
            return dir.absolutePath
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int = 0): MMKV = MMKV(mmapID)

        @Suppress("UNCHECKED_CAST")
        @Synchronized
        private fun load(id: String): HashMap<String, Any> = stores.getOrPut(id) {
            val file = File(checkNotNull(rootDir) { "MMKV.initialize was not called" }, id)
            if (!file.exists()) HashMap() else ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, Any> }
        }

        @Synchronized
        private fun change(id: String, block: (HashMap<String, Any>) -> Unit): Boolean {
            val map = load(id)
            block(map)
            ObjectOutputStream(File(rootDir, id).outputStream()).use { it.writeObject(map) }
            // This stub always returns true, unlike MMKV, whose encode calls report whether the
            // write succeeded.
            return true
        }
    }

    private fun put(key: String, value: Any?) = change(id) { if (value == null) it.remove(key) else it[key] = value }
    private fun get(key: String): Any? = synchronized(Companion) { load(id)[key] }

    fun encode(key: String, value: Boolean) = put(key, value)
    fun encode(key: String, value: Int) = put(key, value)
    fun encode(key: String, value: Long) = put(key, value)
    fun encode(key: String, value: String?) = put(key, value)
    fun encode(key: String, value: Set<String>?) = put(key, value?.let { HashSet(it) })

    fun decodeBool(key: String, defaultValue: Boolean = false) = get(key) as? Boolean ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int = 0) = get(key) as? Int ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long = 0L) = get(key) as? Long ?: defaultValue
    fun decodeString(key: String, defaultValue: String? = null) = get(key) as? String ?: defaultValue

    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String): Set<String>? = (get(key) as? Set<String>)?.toSet()

    fun removeValueForKey(key: String) {
        put(key, null)
    }
}
