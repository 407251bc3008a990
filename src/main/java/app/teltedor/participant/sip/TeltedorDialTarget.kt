/*
 * Builds a dial target from a dialed number and the registered server. It returns null unless the
 * number is six digits and the server is sips on port 5061.
 */
package app.teltedor.participant.sip

import java.net.URI

/** A validated 6-digit TelteDor number and its server-scoped SIP URI. */
class TeltedorDialTarget private constructor(
    val teltedorNumber: String,
    val destinationUri: String,
) {
    /**
     * The constructor is private, so targets can only come through this checked factory.
     */
    companion object {
        fun fromDialedNumber(number: String, registeredServer: String): TeltedorDialTarget? = runCatching {
            require(TeltedorDialNumber.isValid(number))
            val serverUri = URI(registeredServer)
            require(serverUri.scheme.equals("sips", ignoreCase = true))
            require(!serverUri.host.isNullOrBlank() && serverUri.port == SecureSipTransportPolicy.tlsPort)

            TeltedorDialTarget(
                teltedorNumber = number,
                destinationUri = "sips:$number@${serverUri.host.lowercase()}:${serverUri.port}",
            )
        }.getOrNull()
    }
}
