/*
 * Moves the PJSIP endpoint through NEW, RUNNING, STOPPED and DESTROYED, calling the runtime's
 * create, initialize and start in that order. All transitions are synchronized, and DESTROYED is
 * final.
 *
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

class PjsipEndpointLifecycle(private val runtime: PjsipRuntime) : AutoCloseable {
  var state: EndpointState = EndpointState.NEW
    private set

  @Synchronized
  fun start() {
    check(state != EndpointState.DESTROYED) { "PJSIP endpoint has been destroyed" }
    if (state == EndpointState.RUNNING) return
    try {
      runtime.createEndpoint()
      runtime.initializeEndpoint()
      runtime.startEndpoint()
      state = EndpointState.RUNNING
    } catch (error: Throwable) {
      // A partly built endpoint is torn down, and teardown errors are ignored so the original
      // failure is rethrown. The state becomes STOPPED, so start can be retried.
      runCatching { runtime.destroyEndpoint() }
      state = EndpointState.STOPPED
      throw error
    }
  }

  @Synchronized
  fun stop() {
    if (state == EndpointState.NEW || state == EndpointState.STOPPED || state == EndpointState.DESTROYED) return
    runtime.destroyEndpoint()
    state = EndpointState.STOPPED
  }

  @Synchronized
  override fun close() {
    if (state == EndpointState.DESTROYED) return
    if (state == EndpointState.RUNNING) runtime.destroyEndpoint()
    state = EndpointState.DESTROYED
  }
}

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
