// Stand-in for the servers behind the app's fixed URLs (updates, log relay, news) and for a
// subscription panel, in one small loopback HTTP server. It signs the version and exclusions
// payloads from its data files with the Ed25519 private key that matches VixEd25519's public key,
// serves the APK whose SHA-256 the version payload carries, keeps uploaded logs, serves the latest
// announcement, and serves subscriptions by token with a device cap counted on x-hwid.
// start() sets the JVM system property vix.server, which points the app's fixed URLs here.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

object StubServer {

    private val dataDir = File(System.getProperty("vix.stub.data", "stubs/server/data"))
    private var server: HttpServer? = null

    /** The version payload; apk_sha256 is filled from [apk] when it is served. */
    lateinit var version: JSONObject
    lateinit var exclusions: JSONObject
    lateinit var apk: ByteArray
    /** The latest announcement, or null for none. */
    var announcement: JSONObject? = null
    /** Subscription bodies by token. */
    val subscriptions = ConcurrentHashMap<String, String>()
    var maxDevices = 3
    private val devices = ConcurrentHashMap<String, MutableSet<String>>()
    val uploadedLogs = CopyOnWriteArrayList<String>()
    /** Replies (code, body) that replace the real answer for a path, for a server gone wrong. */
    val overrides = ConcurrentHashMap<String, Pair<Int, String>>()

    private val privateKey by lazy {
        val der = Base64.getMimeDecoder().decode(File(dataDir, "signing-key.b64").readText().trim())
        KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(der))
    }

    /** Starts once, on a free loopback port; returns the base URL, also put in `vix.server`. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            reset()
            it.createContext("/") { exchange ->
                try { handle(exchange) } finally { exchange.close() }
            }
            it.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            it.start()
            server = it
        }
        val base = "http://127.0.0.1:${running.address.port}"
        System.setProperty("vix.server", base)
        return base
    }

    /** Back to what the data files say, with nothing uploaded, counted or overridden. */
    @Synchronized
    fun reset() {
        version = JSONObject(File(dataDir, "version.json").readText())
        exclusions = JSONObject(File(dataDir, "exclusions.json").readText())
        apk = File(dataDir, "vix-update.apk").readBytes()
        announcement = null
        subscriptions.clear()
        File(dataDir, "subscriptions").listFiles().orEmpty().forEach {
            subscriptions[it.nameWithoutExtension] = it.readText()
        }
        maxDevices = 3
        devices.clear()
        uploadedLogs.clear()
        overrides.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        overrides[path]?.let { (code, body) -> return reply(exchange, code, body.toByteArray()) }
        when {
            path == "/api/version.json" -> {
                val payload = JSONObject(version.toString())
                if (!payload.has("apk_sha256")) payload.put("apk_sha256", sha256(apk))
                reply(exchange, 200, signed(payload))
            }
            path == "/api/exclusions/list.json" -> reply(exchange, 200, signed(exclusions))
            path.startsWith("/downloads/") -> reply(exchange, 200, apk)
            path == "/api/logs" && exchange.requestMethod == "POST" -> {
                uploadedLogs.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                reply(exchange, 200, "{\"ok\":true}".toByteArray())
            }
            path == "/api/announcements/latest" -> reply(exchange, 200, (announcement?.toString() ?: "null").toByteArray())
            path.startsWith("/sub/") -> serveSubscription(exchange, path.removePrefix("/sub/"))
            else -> reply(exchange, 404, ByteArray(0))
        }
    }

    private fun serveSubscription(exchange: HttpExchange, token: String) {
        val body = subscriptions[token] ?: return reply(exchange, 404, ByteArray(0))
        val hwid = exchange.requestHeaders.getFirst("x-hwid").orEmpty()
        val known = devices.getOrPut(token) { ConcurrentHashMap.newKeySet() }
        synchronized(known) {
            if (hwid !in known && known.size >= maxDevices) {
                exchange.responseHeaders.add("x-hwid-max-devices-reached", "true")
                return reply(exchange, 404, ByteArray(0))
            }
            known.add(hwid)
        }
        reply(exchange, 200, body.toByteArray())
    }

    private fun signed(payload: JSONObject): ByteArray {
        val bytes = payload.toString().toByteArray()
        val sig = Signature.getInstance("Ed25519").run {
            initSign(privateKey)
            update(bytes)
            sign()
        }
        val b64 = Base64.getEncoder()
        return JSONObject().put("payload_b64", b64.encodeToString(bytes)).put("sig_b64", b64.encodeToString(sig))
            .toString().toByteArray()
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}
