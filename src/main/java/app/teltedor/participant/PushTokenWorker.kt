/*
 * Runs under WorkManager and uploads the Firebase messaging token to the push registration
 * endpoint.
 */
package app.teltedor.participant

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

class PushTokenWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    override fun doWork(): Result {
        return try {
            val appContext = applicationContext
            // Without stored SIP credentials the phone is not set up, so there is nothing to
            // register and the work ends as success.
            AndroidKeystoreSipCredentialStore(appContext).load() ?: return Result.success()
            if (FirebaseApp.getApps(appContext).isEmpty()) return Result.failure()
            val token = Tasks.await(
                FirebaseMessaging.getInstance().token,
                20,
                TimeUnit.SECONDS,
            )
            when (ParticipantPushRegistration.request(appContext, "PUT", token)) {
                in 200..299 -> Result.success()
                // These client errors end the work for good. Other codes, such as 500 or 429, make
                // WorkManager run it again.
                400, 401, 403, 409 -> Result.failure()
                else -> Result.retry()
            }
        } catch (exception: Exception) {
            // A token wait longer than 20 seconds throws, and that lands here along with request
            // errors, all of them retried.
            Result.retry()
        }
    }
}
