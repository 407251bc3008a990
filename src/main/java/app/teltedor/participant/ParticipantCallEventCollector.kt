/*
 * Consumes every SIP media event in three ordered steps: it records a diagnostic state, passes the
 * event to the shared reconciler, and then updates ParticipantSipRuntime fields along with
 * Telecom, notification, connection-service and audio side effects. Incoming calls store the
 * caller and call id and are reported to Telecom. Active calls clear the pending-incoming state
 * and enter the foreground. Busy, unavailable or ended calls reset the caller fields and run each
 * teardown step separately, then schedule a dismissal. Any non-cancellation exception is logged
 * and reported as CALL_EVENT instead of thrown, so one bad event does not end the collection
 * started by the application.
 */
package app.teltedor.participant

import android.util.Log
import app.teltedor.participant.call.CallEvent
import app.teltedor.participant.sip.SipMediaEvent
import app.teltedor.participant.sip.SipMediaStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal class ParticipantCallEventCollector(
    private val scope: CoroutineScope,
    private val application: ParticipantApplication,
) : FlowCollector<SipMediaEvent> {
    override suspend fun emit(event: SipMediaEvent) {
        try {
            when (event) {
                SipMediaEvent.RegistrationEstablished -> ParticipantDiagnostics.state("registration_ready")
                SipMediaEvent.RegistrationLost -> ParticipantDiagnostics.state("registration_lost")
                SipMediaEvent.NetworkChanged -> ParticipantDiagnostics.state("network_changed")
                is SipMediaEvent.IncomingCall -> ParticipantDiagnostics.state("call_incoming")
                is SipMediaEvent.CallConnecting -> ParticipantDiagnostics.state("call_connecting")
                is SipMediaEvent.CallActive -> {
                    ParticipantDiagnostics.state("call_active")
                    // A failed media setup is only reported; the event still reaches the
                    // reconciler and the call is still marked active below.
                    if (event.mediaStatus == SipMediaStatus.FAILED) {
                        ParticipantDiagnostics.handled(
                            DiagnosticFailure.AUDIO_SETUP,
                            IllegalStateException("Audio setup failed"),
                        )
                    }
                }
                is SipMediaEvent.CallEnded -> ParticipantDiagnostics.state("call_ended")
                is SipMediaEvent.CallBusy -> ParticipantDiagnostics.state("call_busy")
                is SipMediaEvent.CallUnavailable -> ParticipantDiagnostics.state("call_unavailable")
                is SipMediaEvent.Diagnostic -> Unit
            }
            // The reconciler receives every event, including Diagnostic, before any runtime field
            // is changed for that event.
            ParticipantSipRuntime.reconciler.accept(event)
            when (event) {
                is SipMediaEvent.IncomingCall -> {
                    // These fields are set before reportIncoming, so incomingCallerLabel can
                    // already resolve the caller when Telecom asks.
                    ParticipantSipRuntime.callPeerNumber = event.callerNumber
                    ParticipantSipRuntime.incomingCallerNumber = event.callerNumber
                    ParticipantSipRuntime.incomingCall = event.callId
                    // If Telecom rejects the report, the call is declined through the SIP client
                    // and not left pending.
                    runCatching {
                        ParticipantTelecom.reportIncoming(application, event.callId)
                    }.onFailure {
                        ParticipantTelecom.decline(ParticipantSipRuntime.client, event.callId)
                    }
                }
                is SipMediaEvent.CallActive -> {
                    ParticipantSipRuntime.incomingCall = null
                    ParticipantIncomingNotification.clear(application)
                    ParticipantConnectionService.active(event.callId)
                    // If the call cannot enter the foreground, it is disconnected.
                    runCatching { ParticipantTelecom.startForegroundCall(application) }
                        .onFailure { ParticipantTelecom.disconnect(ParticipantSipRuntime.client) }
                }
                is SipMediaEvent.CallEnded,
                is SipMediaEvent.CallBusy,
                is SipMediaEvent.CallUnavailable,
                -> {
                    // The else branch cannot be reached, because the enclosing branch matches only
                    // these three types.
                    val id = when (event) {
                        is SipMediaEvent.CallEnded -> event.callId
                        is SipMediaEvent.CallBusy -> event.callId
                        is SipMediaEvent.CallUnavailable -> event.callId
                        else -> error("terminal event")
                    }
                    ParticipantSipRuntime.callPeerNumber = null
                    ParticipantSipRuntime.incomingCallerNumber = null
                    // The pending incoming id is cleared only when it belongs to the call that
                    // ended. For example, if call "b" is pending while call "a" ends, incomingCall
                    // stays "b".
                    if (ParticipantSipRuntime.incomingCall == id) {
                        ParticipantSipRuntime.incomingCall = null
                    }
                    // Each step is wrapped on its own, so a failing connection-service update
                    // still lets the notification, foreground and audio resets run.
                    application.cleanup { ParticipantConnectionService.ended(id) }
                    application.cleanup { ParticipantIncomingNotification.clear(application) }
                    application.cleanup { ParticipantTelecom.stopForegroundCall(application) }
                    application.cleanup { application.audioRouter.reset() }
                    // This runs on the application scope, so the two-second wait does not hold up
                    // collection of later events; Dismissed then goes to the coordinator.
                    application.scope.launch {
                        delay(2000L)
                        ParticipantSipRuntime.coordinator.dispatch(CallEvent.Dismissed)
                    }
                }
                else -> Unit
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.w("ParticipantSip", "Call event processing failed: ${cause.javaClass.simpleName}")
            ParticipantDiagnostics.handled(DiagnosticFailure.CALL_EVENT, cause)
        }
    }
}
