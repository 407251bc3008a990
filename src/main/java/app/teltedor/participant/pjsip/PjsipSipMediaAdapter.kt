/*
 * Maps PJSIP registration results to runtime events, or to null when no event applies.
 */
package app.teltedor.participant.pjsip

internal fun registrationEvent(
    status: Int,
    statusCode: Int,
    expiresSeconds: Long,
): PjsipRuntimeEvent? =
    when {
        // A nonzero status means the operation itself failed, so statusCode is ignored.
        status != 0 -> PjsipRuntimeEvent.RegistrationLost
        statusCode in 200..299 && expiresSeconds > 0L ->
            PjsipRuntimeEvent.RegistrationEstablished
        // A 2xx with zero expiry is an unregistration; for example, 200 with expires 0 gives
        // RegistrationLost.
        statusCode in 200..299 && expiresSeconds == 0L ->
            PjsipRuntimeEvent.RegistrationLost
        // A code below 200, such as 100, returns null.
        statusCode >= 300 -> PjsipRuntimeEvent.RegistrationLost
        else -> null
    }

// Extracts the six-digit number starting with 2 from a sip:/sips: URI, optionally in angle brackets.
internal fun incomingTeltedorNumber(remoteUri: String?): String? =
    remoteUri
        ?.trim()
        ?.let { Regex("(?:^|<)sips?:(2[0-9]{5})@[^<>\\s]+>?$", RegexOption.IGNORE_CASE).find(it) }
        ?.groupValues
        ?.get(1)
