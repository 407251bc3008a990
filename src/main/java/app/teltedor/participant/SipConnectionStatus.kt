/*
 * Defines the connection states shown to the user. Each state has a German title, a German
 * explanation, and a flag saying whether calls may be started.
 */
package app.teltedor.participant

enum class SipConnectionStatus(
    val title: String,
    val detail: String,
    val canCall: Boolean,
) {
    /**
     * Only REGISTERED and CALL_FAILED allow calls.
     */
    SETUP_REQUIRED(
        title = "Einrichtung erforderlich",
        detail = "Bitte deine Betreuungsperson, dieses Telefon einzurichten.",
        canCall = false,
    ),
    CONNECTING(
        title = "Verbindung wird hergestellt",
        detail = "Eine sichere Verbindung wird hergestellt…",
        canCall = false,
    ),
    REGISTERED(
        title = "Bereit",
        detail = "Du kannst TelteDor-Anrufe starten und empfangen.",
        canCall = true,
    ),
    OFFLINE(
        title = "Offline",
        detail = "Prüfe die Internetverbindung dieses Telefons und versuche es erneut.",
        canCall = false,
    ),
    REGISTRATION_FAILED(
        title = "Verbindung fehlgeschlagen",
        detail = "Die sichere Anmeldung ist fehlgeschlagen. Versuche es erneut oder bitte deine Betreuungsperson, das Telefon neu einzurichten.",
        canCall = false,
    ),
    /**
     * canCall stays true here, so the user can try again. A later busy or unavailable event keeps
     * the status at CALL_FAILED.
     */
    CALL_FAILED(
        title = "Anruf nicht möglich",
        detail = "Der Anruf konnte nicht verbunden werden. Versuche es erneut.",
        canCall = true,
    ),
}
