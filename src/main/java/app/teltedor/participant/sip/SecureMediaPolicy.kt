/*
 * Gates a call on signalling and media security and ranks codecs. The accepts method needs all
 * three security flags plus at least one offered codec from the allowed list, and codecPriority
 * orders those codecs.
 */
package app.teltedor.participant.sip

/**
 * Before a call may proceed, certificate verification, SIPS signaling,
 * DTLS-SRTP and at least one allowed offered codec are all required.
 */
object SecureMediaPolicy {
    private val allowedCodecs = listOf("opus", "pcmu", "pcma")

    fun accepts(
        certificateVerified: Boolean,
        signalingIsSips: Boolean,
        dtlsSrtp: Boolean,
        offeredCodecs: List<String>,
    ): Boolean =
        certificateVerified && signalingIsSips && dtlsSrtp &&
            offeredCodecs.any { codec -> allowedCodecs.any { codec.startsWith(it, ignoreCase = true) } }

    /** Ranks Opus above PCMU above PCMA; other codecs get 0. */
    fun codecPriority(codec: String): Int = when {
        codec.startsWith("opus", ignoreCase = true) -> 255
        codec.startsWith("pcmu", ignoreCase = true) -> 254
        codec.startsWith("pcma", ignoreCase = true) -> 253
        else -> 0
    }
}
