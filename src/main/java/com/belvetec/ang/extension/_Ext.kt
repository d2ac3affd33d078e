package com.belvetec.ang.extension

private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

/** 1536 → "1.5 KB"; below 1 KB the plain byte count: "0 B". */
fun Long.toTrafficString(): String {
    var value = toDouble()
    var unit = 0
    while (value >= 1024 && unit < UNITS.lastIndex) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$this B" else "%.1f %s".format(value, UNITS[unit])
}

/** Bytes per second: "0 B/s", "1.5 KB/s". */
fun Long.toSpeedString(): String = toTrafficString() + "/s"
