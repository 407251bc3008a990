/*
 * Registers this device's push token with a control API and removes it again. sync enqueues one
 * unique worker that needs a network connection and backs off exponentially from 30 seconds, but
 * only when SIP credentials are stored and Firebase is initialized. request makes the
 * authenticated HTTP call, and reset tears everything down.
 */
package app.teltedor.participant

import android.content.Context
import android.util.Base64
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.sip.SecureSipTransportPolicy
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

object ParticipantPushRegistration {
    private const val WORK = "teltedor-push-registration"

    fun sync(context: Context) {
        if (AndroidKeystoreSipCredentialStore(context).load() == null) return
        if (FirebaseApp.getApps(context).isEmpty()) return
        // REPLACE means that repeated calls keep only the newest request queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(PushTokenWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    fun upload(context: Context, token: String) {
        sync(context)
    }

    @Synchronized
    fun reset(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        // Sent before the credentials are cleared, because request returns 401 without any network
        // call once load() yields null; failures are swallowed so teardown always continues.
        runCatching { request(context, "DELETE", null) }
        AndroidKeystoreSipCredentialStore(context).clear()
        if (FirebaseApp.getApps(context).isNotEmpty()) FirebaseMessaging.getInstance().deleteToken()
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    internal fun request(context: Context, method: String, token: String?): Int {
        val credentials = AndroidKeystoreSipCredentialStore(context).load() ?: return 401
        // Throws IllegalArgumentException unless the stored server matches the fixed expected
        // value, so these credentials are sent only when paired with that server.
        require(credentials.server == "sips://${BuildConfig.SIP_HOST}:${SecureSipTransportPolicy.tlsPort}")
        val connection = URL("https://${BuildConfig.ENROLLMENT_HOST}/api/v1/device/push-token")
            .openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Redirects are not followed, so the Basic credentials go only to this URL, and a
            // redirect comes back as its 3xx code.
            connection.instanceFollowRedirects = false
            val auth = "${credentials.username}:${credentials.password}"
                .toByteArray(Charsets.UTF_8)
            connection.setRequestProperty(
                "Authorization",
                "Basic ${Base64.encodeToString(auth, Base64.NO_WRAP)}",
            )
            // A null token sends no body, as in reset's DELETE.
            if (token != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output ->
                    output.write(JSONObject().put("token", token).toString().toByteArray())
                }
            }
            // Reading responseCode sends the request and returns the status for the caller to
            // interpret.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
