/*
 * Turns a dial action into a (String) -> Unit, so the UI passes only the dialed number while
 * permissions, SIP client, stores and call state stay captured here. Each invoke puts the number
 * after the eleven stored values and passes them to startDial.
 */
package app.teltedor.participant

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.teltedor.participant.call.CallCoordinator
import app.teltedor.participant.call.CallState
import app.teltedor.participant.pjsip.ParticipantSipClient

/**
 * Forwards a dialed number to the call starter.
 */
internal class StartDialCallback(
    private val permissions: CallPermissionState,
    private val dialStatus: MutableState<String?>,
    private val connectionStatus: State<SipConnectionStatus>,
    private val sipClient: ParticipantSipClient,
    private val context: Context,
    private val localStore: ParticipantLocalStore,
    private val callPeerNumber: MutableState<String?>,
    private val callState: MutableState<CallState>,
    private val coordinator: CallCoordinator,
    private val pendingOutgoingHistoryId: MutableState<String?>,
    private val callHistory: MutableState<List<ParticipantCallHistoryEntry>>
) : (String) -> Unit {

    override fun invoke(number: String) {
        // connectionStatus is the only read-only State and goes in as its current value; the rest
        // are MutableState holders, which the callee writes through setters.
        startDial(
            permissions,
            { dialStatus.value = it },
            connectionStatus.value,
            sipClient,
            context,
            localStore,
            { callPeerNumber.value = it },
            { callState.value = it },
            coordinator,
            { pendingOutgoingHistoryId.value = it },
            { callHistory.value = it },
            number
        )
    }
}
