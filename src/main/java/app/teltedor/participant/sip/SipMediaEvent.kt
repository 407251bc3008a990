/*
 * Sealed set of events a SIP media layer reports: per-call states keyed by SipCallId, plus
 * registration, network and diagnostic notices tied to no call.
 */
package app.teltedor.participant.sip

sealed interface SipMediaEvent {
    data class IncomingCall(val callId: SipCallId, val callerNumber: String? = null) : SipMediaEvent
    data class CallUnavailable(val callId: SipCallId) : SipMediaEvent
    data class CallBusy(val callId: SipCallId) : SipMediaEvent
    data class CallConnecting(val callId: SipCallId) : SipMediaEvent
    /**
     * Only CallActive carries a SipMediaStatus, and IncomingCall's callerNumber may be null.
     */
    data class CallActive(val callId: SipCallId, val mediaStatus: SipMediaStatus) : SipMediaEvent
    data class CallEnded(val callId: SipCallId) : SipMediaEvent
    data class Diagnostic(val message: String) : SipMediaEvent
    data object RegistrationLost : SipMediaEvent
    data object RegistrationEstablished : SipMediaEvent
    data object NetworkChanged : SipMediaEvent
}
