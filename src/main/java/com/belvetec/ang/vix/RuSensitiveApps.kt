package com.belvetec.ang.vix

/**
 * Russian banking, government, marketplace and operator apps that refuse to work, or flag the
 * user, through a foreign VPN. They are kept out of the tunnel (per-app bypass set).
 */
object RuSensitiveApps {

    val BASELINE: Set<String> = setOf(
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.nspk.mirpay",
        "ru.rostel",
        "ru.fns.lkfl",
        "ru.ozon.app.android",
        "com.wildberries.ru",
        "ru.mts.mymts",
        "ru.megafon.mlk",
    )
}
