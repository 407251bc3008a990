/*
 * Returns the token from an enrollment URL only when every check passes. A URI parse error or a
 * failed require is caught by runCatching and turns into null.
 */
package app.teltedor.participant.sip

import java.net.URI

/**
 * Extracts only canonical HTTPS enrollment-link tokens whose host matches the
 * expected host.
 */
object EnrollmentLink {
    private const val PREFIX = "/connect/app/"
    /**
     * Tokens are 32 to 128 characters, using only letters, digits, underscore and hyphen.
     */
    private val token = Regex("[A-Za-z0-9_-]{32,128}")

    fun tokenFrom(value: String, expectedHost: String): String? = runCatching {
        val uri = URI(value)
        require(uri.scheme.equals("https", ignoreCase = true))
        require(uri.host.equals(expectedHost, ignoreCase = true))
        // -1 means no explicit port, so even an explicit https port 443 is rejected.
        require(uri.port == -1)
        require(uri.query == null && uri.fragment == null && uri.userInfo == null)
        require(uri.path.startsWith(PREFIX))
        val result = uri.path.removePrefix(PREFIX)
        // Rejects nested paths such as /connect/app/abc/def.
        require('/' !in result && token.matches(result))
        result
    }.getOrNull()
}
