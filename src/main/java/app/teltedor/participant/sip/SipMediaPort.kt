/*
 * Contract for a SIP media backend: register credentials, then place, answer, decline or end calls
 * and control audio. Commands return result values, while asynchronous changes arrive through
 * events. Only register, unregister and endActiveCall must be implemented; the others default to a
 * Rejected result.
 */
package app.teltedor.participant.sip

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface SipMediaPort {
    /**
     * Defaults to an empty flow, so an implementation that does not override it never emits
     * events.
     */
    val events: Flow<SipMediaEvent>
        get() = emptyFlow()

    suspend fun register(credentials: SipAccountCredentials): RegistrationResult
    suspend fun unregister()
    suspend fun startTeltedorCall(target: TeltedorDialTarget): CallInitiationResult = CallInitiationResult.Rejected("TelteDor-Anrufe sind nicht verfügbar.")
    suspend fun answerIncomingCall(callId: SipCallId): CallControlResult = CallControlResult.Rejected("Eingehende Anrufe sind nicht verfügbar.")
    suspend fun declineIncomingCall(callId: SipCallId): CallControlResult = CallControlResult.Rejected("Eingehende Anrufe sind nicht verfügbar.")
    suspend fun endActiveCall(): CallControlResult
    suspend fun notifyNetworkChanged(): CallControlResult = CallControlResult.Rejected("Die Netzwerkverbindung kann nicht aktualisiert werden.")
    suspend fun setMuted(muted: Boolean): CallControlResult = CallControlResult.Rejected("Die Audiosteuerung ist nicht verfügbar.")
    suspend fun sendDtmf(digit: Char): CallControlResult = CallControlResult.Rejected("Tastentöne sind nicht verfügbar.")
}
