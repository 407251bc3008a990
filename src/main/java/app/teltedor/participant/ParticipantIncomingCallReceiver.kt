/*
 * Rejects an incoming call from a broadcast only when both extras are present, since a missing one
 * would read as 0, and the call id matches the call ParticipantSipRuntime currently holds;
 * otherwise it does nothing.
 */
package app.teltedor.participant

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ParticipantIncomingCallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!intent.hasExtra(ParticipantTelecom.EXTRA_CALL_ID)) return
        if (!intent.hasExtra(ParticipantTelecom.EXTRA_CALL_TOKEN)) return
        val callId = intent.getLongExtra(ParticipantTelecom.EXTRA_CALL_ID, 0L)
        val callToken = intent.getLongExtra(ParticipantTelecom.EXTRA_CALL_TOKEN, 0L)
        val activeCallId = ParticipantSipRuntime.incomingCall ?: return
        if (activeCallId.value == callId) {
            ParticipantConnectionService.reject(callId, callToken)
        }
    }
}
