package com.belvetec.ang.vix

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Ed25519 check of the app's signed payloads (version manifest, exclusions list). */
object VixEd25519 {

    /** The app's public key, X.509 SubjectPublicKeyInfo. */
    private const val PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEATJaqaEPkTcmfaQ17bV8UaJ1p8fqGCDSRFs3O8xqgbcE="

    /** True only when [signature] is the app key's signature over exactly [payload]. */
    fun verify(payload: ByteArray, signature: ByteArray): Boolean = try {
        val key = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(payload)
            verify(signature)
        }
    } catch (e: Exception) {
        false
    }
}
