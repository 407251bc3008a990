/*
 * Packages everything a participant app run needs into a Runnable: the box scope, context,
 * credential and local stores, SIP client, call coordinator, registration recovery and fourteen
 * state holders. Calling run passes them unchanged to onRun by name, so the same objects are
 * reused on every run.
 */
package app.teltedor.participant

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import app.teltedor.participant.call.CallCoordinator
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.pjsip.ParticipantSipClient

private class ParticipantAppRunnable(
    private val scope: BoxScope,
    private val context: Context,
    private val credentialStore: AndroidKeystoreSipCredentialStore,
    private val sipClient: ParticipantSipClient,
    private val localStore: ParticipantLocalStore,
    private val credentials: MutableState<*>,
    private val contacts: MutableState<*>,
    private val contactSyncStatus: MutableState<*>,
    private val callHistory: MutableState<*>,
    private val incomingCall: MutableState<*>,
    private val callPeerNumber: MutableState<*>,
    private val callState: MutableState<*>,
    private val controlStatus: MutableState<*>,
    private val muted: MutableState<*>,
    private val callHistoryIds: MutableState<*>,
    private val activeCallStartedAt: MutableState<*>,
    private val pendingOutgoingHistoryId: MutableState<*>,
    private val callCoordinator: CallCoordinator,
    private val setupStatus: MutableState<*>,
    private val setupInProgress: MutableState<*>,
    private val registrationRecovery: SipRegistrationRecovery,
) : Runnable {
    /**
     * Each call passes the same holders given at construction, so any writes onRun makes through
     * them are seen wherever else those holders are read.
     */
    override fun run() {
        onRun(
            scope = scope,
            context = context,
            credentialStore = credentialStore,
            sipClient = sipClient,
            localStore = localStore,
            credentials = credentials,
            contacts = contacts,
            contactSyncStatus = contactSyncStatus,
            callHistory = callHistory,
            incomingCall = incomingCall,
            callPeerNumber = callPeerNumber,
            callState = callState,
            controlStatus = controlStatus,
            muted = muted,
            callHistoryIds = callHistoryIds,
            activeCallStartedAt = activeCallStartedAt,
            pendingOutgoingHistoryId = pendingOutgoingHistoryId,
            callCoordinator = callCoordinator,
            setupStatus = setupStatus,
            setupInProgress = setupInProgress,
            registrationRecovery = registrationRecovery,
        )
    }
}
