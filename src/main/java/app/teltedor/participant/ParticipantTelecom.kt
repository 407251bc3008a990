/*
 * Connects the app to Android's self-managed telecom framework: it registers a phone account,
 * reports incoming calls, and starts or stops the foreground call service. Service commands run on
 * the main thread and skip repeated starts or stops. Answer, decline and disconnect run one at a
 * time on a background thread, and any failure posts the failure callback back to the main thread.
 */
package app.teltedor.participant

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import app.teltedor.participant.pjsip.ParticipantSipClient
import app.teltedor.participant.sip.CallControlResult
import app.teltedor.participant.sip.SipCallId
import java.util.concurrent.Executors

object ParticipantTelecom {
    const val EXTRA_CALL_ID = "app.teltedor.participant.CALL_ID"
    const val EXTRA_CALL_TOKEN = "app.teltedor.participant.CALL_TOKEN"
    private const val ACCOUNT_ID = "teltedor-participant"
    /**
     * A single thread, so SIP control actions never overlap and run in the order they were
     * submitted.
     */
    private val controls = Executors.newSingleThreadExecutor()
    private val serviceCommands = Handler(Looper.getMainLooper())
    /**
     * Read and written only inside onServiceThread, which means only on the main looper, so it
     * needs no lock.
     */
    private var foregroundCallRequested = false

    fun register(context: Context) {
        context.getSystemService(TelecomManager::class.java).registerPhoneAccount(
            PhoneAccount.builder(accountHandle(context), "TelteDor")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build(),
        )
    }

    fun reportIncoming(context: Context, callId: SipCallId) {
        // Registers first so that the account handle used below is known to Telecom even if
        // register was never called before.
        register(context)
        // The token goes into the extras with the call id so the connection service can match the
        // Telecom request to this report.
        val token = ParticipantConnectionService.reported(callId)
        val extras = Bundle().apply {
            putLong(EXTRA_CALL_ID, callId.value)
            putLong(EXTRA_CALL_TOKEN, token)
        }
        try {
            context.getSystemService(TelecomManager::class.java).addNewIncomingCall(accountHandle(context), extras)
        } catch (exception: Exception) {
            // Pairs with reported above: when Telecom refuses the call, the call is ended in
            // ParticipantConnectionService before the exception reaches the caller.
            ParticipantConnectionService.ended(callId)
            throw exception
        }
    }

    fun startForegroundCall(context: Context) {
        onServiceThread {
            if (!foregroundCallRequested) {
                context.startForegroundService(ParticipantCallService.intent(context))
                foregroundCallRequested = true
            }
        }
    }

    fun stopForegroundCall(context: Context) {
        onServiceThread {
            if (foregroundCallRequested) {
                // Stopping also goes through startForegroundService, so the stop reaches the
                // running service as a command carrying this action.
                context.startForegroundService(
                    ParticipantCallService.intent(context).setAction(ParticipantCallService.ACTION_STOP),
                )
                foregroundCallRequested = false
            }
        }
    }

    private fun onServiceThread(command: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) command() else serviceCommands.post(command)
    }

    internal fun answer(client: ParticipantSipClient, callId: SipCallId, onFailure: () -> Unit = {}) = control(onFailure) { client.answer(callId) }

    internal fun decline(client: ParticipantSipClient, callId: SipCallId) = control { client.decline(callId) }

    internal fun disconnect(client: ParticipantSipClient) = control { client.end() }

    private fun control(onFailure: () -> Unit = {}, action: () -> CallControlResult) {
        controls.execute {
            val result = runCatching(action)
            // getOrNull is null when the action threw, so a thrown exception and any result other
            // than Completed are both treated as failure.
            if (result.getOrNull() != CallControlResult.Completed) {
                Log.w("TelteDorSip", "Telecom call control failed")
                // The callback runs on the main thread, not on the control thread.
                serviceCommands.post(onFailure)
            }
        }
    }

    private fun accountHandle(context: Context) = PhoneAccountHandle(
        ComponentName(context, ParticipantConnectionService::class.java),
        ACCOUNT_ID,
    )
}
