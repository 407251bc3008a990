/*
 * Checks that a push token is sent only with a stored account and only to that account's own
 * server. request answers 401 with no account, throws for a server on another host, and otherwise
 * stores the token under the username. PushTokenWorker's Result is traced through each state: no
 * account, an account before and after Host.startProviders, a cached Firebase token, a refused
 * password and a stopped server.
 */
package app.teltedor.participant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.sip.SipAccountCredentials
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrationRulesTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = AndroidKeystoreSipCredentialStore(context)
    /**
     * Each call replaces the stored account; the default server is the one push requests are
     * accepted for.
     */
    private fun account(server: String = "sips://voip.participant.example:5061", password: String = "E5Kdlk3ZRxTlJEWa") =
        store.save(SipAccountCredentials(server, "anna.becker", password))

    @Test
    fun requestSendsTheAccountOnlyToItsOwnServer() {
        assertEquals(401, ParticipantPushRegistration.request(context, "PUT", "token-1"))
        account(server = "sips://voip.participant.example.net:5061")
        // A host that merely starts with the expected one is another host: the call throws and no
        // token is stored.
        assertThrows(IllegalArgumentException::class.java) { ParticipantPushRegistration.request(context, "PUT", "token-1") }
        assertEquals(emptyMap<String, String>(), Host.pushTokens())
        account()
        assertEquals(204, ParticipantPushRegistration.request(context, "PUT", "token-1"))
        assertEquals(mapOf("anna.becker" to "token-1"), Host.pushTokens())
    }

    @Test
    fun workerResultFollowsTheAnswer() {
        // Off the main thread, as WorkManager runs it.
        val run = { Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { TestListenableWorkerBuilder.from(context, PushTokenWorker::class.java).build().doWork() }.get() }
        // With no account there is nothing to send, and the worker succeeds.
        assertEquals(ListenableWorker.Result.success(), run())
        account()
        // With an account but before Host.startProviders the worker fails; after it, with no
        // cached token, the worker retries.
        assertEquals(ListenableWorker.Result.failure(), run())
        Host.startProviders()
        assertEquals(ListenableWorker.Result.retry(), run())
        // What Google Play services leaves on a phone that has a token: Firebase's own token cache.
        File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        // The cache entry is stamped with the app's current versionCode.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString(
            "|T|100000000000|*", JSONObject().put("token", "token-2").put("appVersion", "$version").put("timestamp", System.currentTimeMillis()).toString(),
        ).commit()
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(mapOf("anna.becker" to "token-2"), Host.pushTokens())
        // A refused password ends in failure, not retry.
        account(password = "wrong")
        assertEquals(ListenableWorker.Result.failure(), run())
        account()
        Host.stopServer()
        // An unreachable server leads to retry; the server is started again at the end of the
        // test.
        assertEquals(ListenableWorker.Result.retry(), run())
        Host.startServer()
    }
}
