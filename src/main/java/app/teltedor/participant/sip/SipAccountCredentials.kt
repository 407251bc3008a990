/*
 * Holds the server, username, password and optional TelteDor number for one SIP account.
 */
package app.teltedor.participant.sip

/**
 * SIP account credentials. The TelteDor number may be missing; toString keeps
 * the username and password redacted.
 */
data class SipAccountCredentials(
    val server: String,
    val username: String,
    val password: String,
    val teltedorNumber: String? = null,
) {
    /**
     * Leaves teltedorNumber out entirely, unlike the generated data class toString.
     */
    override fun toString(): String =
        "SipAccountCredentials(server=$server, username=[redacted], password=[redacted])"
}
