/*
 * Holds process-wide SIP call state: volatile fields make writes visible across threads, the
 * reconciler feeds the one coordinator, and the client is built on first use.
 */
package app.teltedor.participant

import app.teltedor.participant.call.CallCoordinator
import app.teltedor.participant.call.SipEventReconciler
import app.teltedor.participant.pjsip.ParticipantSipClient
import app.teltedor.participant.sip.SipCallId

internal object ParticipantSipRuntime {
    @Volatile
    var callPeerNumber: String? = null

    @Volatile
    var incomingCallerNumber: String? = null

    @Volatile
    var incomingCall: SipCallId? = null

    val coordinator = CallCoordinator()
    val reconciler = SipEventReconciler(coordinator)
    val client by lazy {
        ParticipantSipClient {
            ParticipantDiagnostics.handled(DiagnosticFailure.SIP_UNEXPECTED, it)
        }
    }
}
