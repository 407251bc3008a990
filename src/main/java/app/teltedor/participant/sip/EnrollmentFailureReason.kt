/*
 * Lists the ways enrollment can fail, each pairing a German message for the participant with a
 * flag telling whether trying again can help.
 */
package app.teltedor.participant.sip

/**
 * Enrollment failure outcomes with participant-facing messages.
 */
enum class EnrollmentFailureReason(
    val userMessage: String,
    val retryable: Boolean,
) {
    /**
     * Not retryable, because the same link fails again; the message asks for a new link instead.
     */
    INVALID_LINK(
        "Dieser Einrichtungslink ist nicht mehr gültig oder passt nicht zu dieser App. " +
            "Bitte deine Betreuungsperson um einen neuen Link.",
        retryable = false,
    ),
    NETWORK(
        "Die Einrichtung konnte nicht geladen werden. Prüfe deine Internetverbindung " +
            "und versuche es erneut.",
        retryable = true,
    ),
    SERVICE_UNAVAILABLE(
        "Die Einrichtung ist gerade nicht verfügbar. Bitte versuche es später erneut.",
        retryable = true,
    ),
}
