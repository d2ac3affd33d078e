package com.belvetec.ang.vix

import com.belvetec.ang.util.HttpUtil
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The "0.2.17" default in newGet matches the version hardcoded in VixKillSwitch and
 * VixKillSwitchDialog.
 */
object VixHttpClient {

    // Let's Encrypt root (ISRG Root X1 / X2) SPKI pins for the update endpoint.
    private const val PIN_ISRG_ROOT_X1 = "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="
    private const val PIN_ISRG_ROOT_X2 = "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="

    private const val HOST = "updates.vpn-service.example"
    private const val CONNECT_TIMEOUT_MS = 15_000L
    private const val READ_TIMEOUT_MS = 30_000L
    /**
     * This caps the whole call, including connect and body read, at 120 s even when each
     * individual read stays under 30 s.
     */
    private const val CALL_TIMEOUT_MS = 120_000L

    /**
     * The client is built once on first access and shared, so all requests reuse one connection
     * pool and the same pins.
     */
    val client: OkHttpClient by lazy {
        // A TLS chain for HOST must contain one of these keys. Two pins let a chain through either
        // root pass.
        val pinner = CertificatePinner.Builder()
            .add(HOST, PIN_ISRG_ROOT_X1)
            .add(HOST, PIN_ISRG_ROOT_X2)
            .build()
        OkHttpClient.Builder()
            .certificatePinner(pinner)
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // Points the fixed service URLs at `vix.server` when that is set (HttpUtil).
            .addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(request.newBuilder().url(HttpUtil.resolveServiceUrl(request.url.toString())).build())
            }
            .build()
    }

    /**
     * Builds a GET request for [url] carrying the headers from
     * [HwidProvider.buildRequestHeaders] for [appVersion].
     */
    fun newGet(url: String, appVersion: String = "0.2.17"): Request {
        val builder = Request.Builder().url(url).get()
        for ((name, value) in HwidProvider.buildRequestHeaders(appVersion)) {
            builder.addHeader(name, value)
        }
        return builder.build()
    }
}
