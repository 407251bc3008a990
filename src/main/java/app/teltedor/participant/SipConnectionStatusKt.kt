/*
 * Maps registration results and SIP media events to the next connection status. Events that have
 * no effect keep the current status. JvmName fixes the Java class name for these top-level
 * functions.
 */
@file:JvmName("SipConnectionStatusKt")

package app.teltedor.participant

import app.teltedor.participant.sip.RegistrationResult
import app.teltedor.participant.sip.SipMediaEvent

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
