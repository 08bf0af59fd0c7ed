/*
 * Provides two process-wide security-provider setups. One puts Conscrypt ahead of the platform TLS
 * on older Android and makes it the HttpsURLConnection default. The other puts BouncyCastle first
 * on demand. Both change global JCA state and swallow any error.
 */
package app.jalvenex.aura

import android.os.Build
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.conscrypt.Conscrypt
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * Below Android 10 (API 29), installs Conscrypt as the first security provider and makes
 * HttpsURLConnection use a Conscrypt-backed socket factory. Failures are ignored.
 */
internal fun installModernTls() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
    runCatching {
        val conscrypt = Conscrypt.newProviderBuilder().setName("CiGoTls").build()
        // Position 1 is the highest priority, so algorithm lookups that name no provider resolve
        // to Conscrypt first.
        Security.insertProviderAt(conscrypt, 1)
        val ctx = SSLContext.getInstance("TLS", conscrypt)
        ctx.init(null, null, null) // null → default key and trust managers
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
    }
}


/**
 * Inserts BouncyCastle as the first provider unless the "BC" provider already is one.
 * Failures are ignored.
 */
fun ensureBouncyCastle() {
    runCatching {
        val existing = Security.getProvider("BC")
        if (existing !is BouncyCastleProvider) {
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
    }
}
