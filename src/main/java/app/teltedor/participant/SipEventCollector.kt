/*
 * Handles each SIP media event by updating shared Compose state, the call history store and
 * platform call services, then lets the reconciler derive the new call state. Two maps keyed by
 * call id follow a call through its life. A history id is attached on connecting (or on activation
 * when the dial's result came later) and a start time is added on first activation. A terminal
 * event reads both to record a duration and then drops them. Each event's side effects run before
 * the reconciler sees it.
 */
package app.teltedor.participant

import android.content.Context
import androidx.compose.runtime.MutableState
import app.teltedor.participant.call.CallState
import app.teltedor.participant.call.SipEventReconciler
import app.teltedor.participant.sip.SipCallId
import app.teltedor.participant.sip.SipMediaEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SipEventCollector(
    private val pendingOutgoingHistoryId: MutableState<String?>,
    private val incomingCall: (SipCallId?) -> Unit,
    private val peerNumber: (String?) -> Unit,
    private val controlStatus: (String?) -> Unit,
    private val context: Context,
    private val callHistoryIds: MutableState<Map<SipCallId, String>>,
    private val activeCallStartedAt: MutableState<Map<SipCallId, Long>>,
    private val localStore: ParticipantLocalStore,
    private val callHistory: (List<ParticipantCallHistoryEntry>) -> Unit,
    private val audioRouter: CallAudioRouter,
    private val muted: (Boolean) -> Unit,
    private val state: (CallState) -> Unit,
    private val eventReconciler: SipEventReconciler,
) : FlowCollector<SipMediaEvent> {
    override suspend fun emit(event: SipMediaEvent) {
        if (event is SipMediaEvent.CallConnecting || event is SipMediaEvent.CallActive) {
            // Attach the pending outgoing history entry to the call now that it has an id. The
            // dial's result usually arrives after the call's first Connecting, so it may only be
            // attached when the call becomes active.
            pendingOutgoingHistoryId.value?.let { historyId ->
                val callId = if (event is SipMediaEvent.CallActive) event.callId else (event as SipMediaEvent.CallConnecting).callId
                callHistoryIds.value = callHistoryIds.value + (callId to historyId)
                // Clearing the pending id means it is attached to one call only: the first one
                // that reaches connecting or active.
                pendingOutgoingHistoryId.value = null
            }
        }
        if (event is SipMediaEvent.IncomingCall) {
            incomingCall(event.callId)
            peerNumber(event.callerNumber)
        }
        if (event is SipMediaEvent.CallActive) {
            controlStatus(null)
            ParticipantTelecom.startForegroundCall(context.applicationContext)
            // The clock starts only for calls that have a history entry, and only on the first
            // activation, so a repeated CallActive keeps the original start time.
            if (event.callId in callHistoryIds.value &&
                event.callId !in activeCallStartedAt.value
            ) {
                activeCallStartedAt.value =
                    activeCallStartedAt.value + (event.callId to System.currentTimeMillis())
            }
        }
        if (event is SipMediaEvent.CallEnded || event is SipMediaEvent.CallBusy || event is SipMediaEvent.CallUnavailable) {
            val callId = when (event) {
                is SipMediaEvent.CallEnded -> event.callId
                is SipMediaEvent.CallBusy -> event.callId
                is SipMediaEvent.CallUnavailable -> event.callId
                else -> throw IllegalStateException("terminal event expected")
            }
            val activeStartedAt = activeCallStartedAt.value[callId]
            val historyId = callHistoryIds.value[callId]
            // Duration is stored in whole seconds and truncated. A call activated at 10_000 ms and
            // ended at 75_500 ms records 65. A call that never became active records nothing.
            if (activeStartedAt != null && historyId != null) {
                localStore.recordCallDuration(
                    historyId,
                    (System.currentTimeMillis() - activeStartedAt) / 1000,
                )
                callHistory(localStore.callHistory())
            }
            // This cleanup runs for every terminal event, whether or not a duration was recorded;
            // removing an id that is absent leaves a map unchanged.
            activeCallStartedAt.value = activeCallStartedAt.value - callId
            callHistoryIds.value = callHistoryIds.value - callId
            // An entry still pending belongs to the call that ended before it became active.
            pendingOutgoingHistoryId.value = null
            incomingCall(null)
            ParticipantTelecom.stopForegroundCall(context.applicationContext)
            audioRouter.reset()
            muted(false)
            controlStatus(null)
        }
        // Every event, terminal or not, reaches the reconciler, and its result is written to the
        // call state last.
        state(eventReconciler.accept(event))
    }
}
