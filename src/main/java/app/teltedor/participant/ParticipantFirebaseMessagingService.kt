/*
 * Turns a push message into background work for an incoming call. A message needs call_id and a
 * numeric issued_at_ms, and PersistentPushDeduplicator must accept it; otherwise it is ignored.
 * The work is expedited, falling back to ordinary work when out of quota, and new push tokens go
 * to ParticipantPushRegistration.
 *
 * clearParticipantPushHistory erases every entry in the incoming-push preferences file, using
 * commit so the clear is written before returning.
 */
package app.teltedor.participant

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ParticipantFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val callId = message.data[CALL_ID] ?: return
        val issuedAt = message.data[ISSUED_AT]?.toLongOrNull() ?: return
        val context = applicationContext
        if (!PersistentPushDeduplicator(context).accept(callId, issuedAt)) return
        val request = OneTimeWorkRequestBuilder<IncomingCallWakeWorker>()
            .setInputData(workDataOf(ISSUED_AT to issuedAt))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // Unique per call id with KEEP, so a second push for a call whose work is still pending
        // adds nothing.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "incoming-$callId",
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    override fun onNewToken(token: String) {
        ParticipantPushRegistration.upload(applicationContext, token)
    }

    private companion object {
        const val CALL_ID = "call_id"
        const val ISSUED_AT = "issued_at_ms"
    }
}

internal fun clearParticipantPushHistory(context: Context) {
    context.applicationContext
        .getSharedPreferences("teltedor.participant.incoming-pushes", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .commit()
}
