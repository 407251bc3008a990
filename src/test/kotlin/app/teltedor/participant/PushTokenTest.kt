package app.teltedor.participant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    @Test
    fun enrollmentQueuesTheTokenUploadWhichReachesTheControlServer() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Work runs on WorkManager's own threads, as on a device (the token wait refuses the main thread).
        WorkManagerTestInitHelper.initializeTestWorkManager(context, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        Host.network(connected = true)
        val activity = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(activity, "Bereit", 20_000))
        val work = WorkManager.getInstance(context)
        val queued = work.getWorkInfosForUniqueWork("teltedor-push-registration").get().single()
        assertEquals(setOf(PushTokenWorker::class.java.name), queued.tags)
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)
        // Without Google Play services Firebase gives no token (MISSING_INSTANCEID_SERVICE): the work waits for a retry.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(queued.id)
        val retried = { work.getWorkInfoById(queued.id).get()!!.let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        Host.settle(10_000, retried)
        assertTrue(retried())
        // The upload itself, as the worker makes it once it has a token.
        assertEquals(204, ParticipantPushRegistration.request(context, "PUT", "token-of-this-phone"))
        assertEquals(mapOf("anna.becker" to "token-of-this-phone"), Host.pushTokens())
        assertEquals(204, ParticipantPushRegistration.request(context, "DELETE", null))
        assertEquals(emptyMap<String, String>(), Host.pushTokens())
    }
}
