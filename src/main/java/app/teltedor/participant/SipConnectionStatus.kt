/*
 * Defines the connection states shown to the user. Each state has a German title, a German
 * explanation, and a flag saying whether calls may be started.
 *
 * The functions after it map registration results and SIP media events to the next connection
 * status. Events that have no effect keep the current status.
 */
package app.teltedor.participant

import app.teltedor.participant.sip.RegistrationResult
import app.teltedor.participant.sip.SipMediaEvent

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

fun SipConnectionStatus.afterRegistration(result: RegistrationResult): SipConnectionStatus = when (result) {
    RegistrationResult.Pending -> SipConnectionStatus.CONNECTING
    RegistrationResult.Registered -> SipConnectionStatus.REGISTERED
    is RegistrationResult.Rejected -> SipConnectionStatus.REGISTRATION_FAILED
}

/**
 * Busy or unavailable calls move to CALL_FAILED only from a status that allows calls, so
 * SETUP_REQUIRED or OFFLINE is never replaced by a call failure.
 */
fun SipConnectionStatus.afterEvent(
    event: SipMediaEvent,
    networkAvailable: Boolean,
): SipConnectionStatus = when (event) {
    SipMediaEvent.RegistrationEstablished -> SipConnectionStatus.REGISTERED
    // Lost registration counts as a failure only while the network is up. Without a network it
    // shows as offline.
    SipMediaEvent.RegistrationLost -> if (networkAvailable) {
        SipConnectionStatus.REGISTRATION_FAILED
    } else {
        SipConnectionStatus.OFFLINE
    }
    // With connectivity, a network change starts a new connecting phase. For example, REGISTERED
    // becomes CONNECTING.
    SipMediaEvent.NetworkChanged -> if (networkAvailable) {
        SipConnectionStatus.CONNECTING
    } else {
        SipConnectionStatus.OFFLINE
    }
    is SipMediaEvent.Diagnostic -> this
    is SipMediaEvent.CallBusy,
    is SipMediaEvent.CallUnavailable,
    -> if (canCall) SipConnectionStatus.CALL_FAILED else this
    else -> this
}

/**
 * Builds a German status line from the title for support output.
 */
fun SipConnectionStatus.supportDiagnostic(): String = "Verbindungsstatus: $title"
