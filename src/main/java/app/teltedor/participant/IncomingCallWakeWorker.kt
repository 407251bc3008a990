/*
 * Runs under WorkManager for an incoming-call push and asks registration recovery for a fresh
 * registration for incoming calls, so the waiting call can reach this phone.
 */
package app.teltedor.participant

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore

class IncomingCallWakeWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    override fun doWork(): Result {
        // Without stored SIP credentials the phone is not set up, so no call can reach it and the
        // work ends as success.
        AndroidKeystoreSipCredentialStore(applicationContext).load() ?: return Result.success()
        val issuedAt = inputData.getLong("issued_at_ms", 0L)
        Log.i("TelteDorSip", "Incoming call push: age=${System.currentTimeMillis() - issuedAt} ms")
        // resume makes the next recovery round register for incoming calls; the round runs on
        // the recovery's own scope.
        (applicationContext as ParticipantApplication).registrationRecovery.resume()
        return Result.success()
    }
}
