/*
 * Exports the platform's default trust anchors as a single PEM bundle by reading the issuers of
 * every X509 trust manager from the default factory and Base64-encoding each certificate's DER
 * bytes between BEGIN and END markers.
 */
package app.teltedor.participant.pjsip

import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

fun platformTrustAnchorsPem(): String {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory load the platform's default trusted certificates.
    factory.init(null as KeyStore?)
    val certificates = factory.trustManagers
        .filterIsInstance<X509TrustManager>()
        .flatMap { it.acceptedIssuers.asIterable() }
    check(certificates.isNotEmpty()) { "Platform trust anchors are unavailable" }
    // MIME encoding wraps each certificate at 64 characters per line.
    val encoder = Base64.getMimeEncoder(64, "\n".toByteArray())
    return certificates.joinToString("\n") { certificate: X509Certificate ->
        "-----BEGIN CERTIFICATE-----\n" +
            encoder.encodeToString(certificate.encoded) +
            "\n-----END CERTIFICATE-----\n"
    }
}
