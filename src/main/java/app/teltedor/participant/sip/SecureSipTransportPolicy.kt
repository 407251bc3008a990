package app.teltedor.participant.sip

import java.net.URI

/**
 * Accepts only `sips://host:5061` servers; the client may neither downgrade to
 * cleartext SIP nor choose another port.
 */
object SecureSipTransportPolicy {
    const val tlsPort = 5061

    fun normalizedServer(value: String): String? = runCatching {
        // Surrounding whitespace is trimmed before parsing.
        val uri = URI(value.trim())
        require(uri.scheme.equals("sips", ignoreCase = true))
        require(!uri.host.isNullOrBlank())
        require(uri.port == tlsPort)
        require(uri.userInfo == null && uri.path.isNullOrEmpty())
        require(uri.query == null && uri.fragment == null)
        "sips://${uri.host.lowercase()}:$tlsPort"
    }.getOrNull()
}
