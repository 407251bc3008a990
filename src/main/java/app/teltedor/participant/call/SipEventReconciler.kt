/*
 * Maps SIP media events to call events and returns the coordinator's resulting state. Events that
 * don't affect call flow, such as registration established, network changes and diagnostics,
 * report the current state without dispatching anything.
 */
package app.teltedor.participant.call

import app.teltedor.participant.sip.SipMediaEvent

class SipEventReconciler(private val coordinator: CallCoordinator) {
    fun accept(event: SipMediaEvent): CallState =
        when (event) {
            is SipMediaEvent.IncomingCall -> coordinator.dispatch(CallEvent.Incoming)
            is SipMediaEvent.CallConnecting -> coordinator.dispatch(CallEvent.StartOutgoing)
            is SipMediaEvent.CallActive -> coordinator.dispatch(CallEvent.Answered)
            is SipMediaEvent.CallEnded -> coordinator.dispatch(CallEvent.Ended)
            is SipMediaEvent.CallBusy -> coordinator.dispatch(CallEvent.RemoteBusy)
            is SipMediaEvent.CallUnavailable -> coordinator.dispatch(CallEvent.RemoteUnavailable)
            SipMediaEvent.RegistrationEstablished -> coordinator.state
            // A lost registration does not tear down a call that is already in progress.
            SipMediaEvent.RegistrationLost -> if (coordinator.state in setOf(CallState.INCOMING, CallState.OUTGOING, CallState.CONNECTED)) coordinator.state else coordinator.dispatch(CallEvent.RegistrationLost)
            SipMediaEvent.NetworkChanged -> coordinator.state
            is SipMediaEvent.Diagnostic -> coordinator.state
        }
}
