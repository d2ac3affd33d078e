package com.belvetec.ang.handler

import proxycore.ProxyCore

object V2RayNativeManager {

    /** Milliseconds to reach the outbound of [config], or -1 when it can't be reached. */
    fun measureOutboundDelay(config: String, url: String): Long = ProxyCore.measureOutboundDelay(config, url)
}
