/*
 * Runs an incoming call end to end. The app enrolls, and pushes are filtered so that exactly one
 * wakes a new SIP registration and one wake work item. The far end then rings, Telecom accepts the
 * call, and its notification opens the full-screen call screen. Answering waits for the microphone
 * permission, after which the test uses mute, the keypad and the speaker endpoint before hanging
 * up.
 */
package app.teltedor.participant

import android.Manifest
import android.app.NotificationManager
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.TelecomManager
import android.os.ParcelUuid
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.pjsip.pjsua2.pjsip_inv_state
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun device() = Host.installDevice()
    }

    /**
     * Each "Registration result" log line under this tag counts as one completed registration.
     */
    private fun registrations() = ShadowLog.getLogsForTag("TelteDorSip").count { "Registration result" in it.msg }

    @Test
    fun incomingCall() {
        val app = ApplicationProvider.getApplicationContext<ParticipantApplication>()
        // The synchronous executor runs enqueued work at once, so its effects are visible in the
        // same test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Host.network(connected = true)
        val home = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(home, "Bereit", 10000) && Host.waitFor(home, "Maria Becker"))

        // Lets enrollment's own registrations finish before counting.
        Host.settle(500)
        val before = registrations()
        val push = Robolectric.setupService(ParticipantFirebaseMessagingService::class.java)
        val now = System.currentTimeMillis()
        // Three pushes: c1 twice and c2 issued 61 seconds ago; only the first c1 passes both the
        // repeat and the age checks.
        for ((id, issued) in listOf("c1" to now, "c1" to now, "c2" to now - 61_000)) {
            push.onMessageReceived(RemoteMessage.Builder("to").setData(mapOf("call_id" to id, "issued_at_ms" to "$issued")).build())
        }
        Host.settle(3000) { registrations() > before }
        // Exactly one more registration and one wake work item follow.
        assertEquals(before + 1, registrations())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(IncomingCallWakeWorker::class.java.name).get().size)

        FarPhone.ringIn("sips:203456@${BuildConfig.SIP_HOST}")
        Host.settle(500)
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals("Maria Becker", connection.callerDisplayName)
        connection.onShowIncomingCallUi()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The order is decline, then answer.
        assertEquals(listOf("Ablehnen", "Annehmen"), notification.actions.map { it.title.toString() })
        val screen = Robolectric.buildActivity(ParticipantIncomingCallActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent).setup()
        val activity = screen.get()
        Host.settle(300)
        assertTrue(Host.texts(activity).containsAll(listOf("Maria Becker", "Eingehender Anruf")))

        // Without RECORD_AUDIO, answering only asks for it; the call stays EARLY in SIP and
        // ringing in Telecom.
        Host.click(activity, "Annehmen")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, FarPhone.callState())
        assertEquals(Connection.STATE_RINGING, connection.state)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0 is PERMISSION_GRANTED; the answer goes ahead only after this result arrives.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertTrue(Host.waitFor(activity, "Verbunden"))
        // 200 is the SIP OK that answers the call.
        assertEquals(200, FarPhone.callStatusCode())
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        // An active call starts the call service.
        assertEquals(ParticipantCallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        Host.click(activity, "Stumm")
        Host.settle(300)
        // Muting sets the capture level heard at the far end to zero.
        assertEquals(0f, FarPhone.captureLevel())
        Host.click(activity, "Tastenfeld")
        Host.click(activity, "5")
        Host.settle(300)
        assertEquals("5", FarPhone.dtmfDigits())
        val speaker = CallEndpoint("Lautsprecher", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        connection.onAvailableCallEndpointsChanged(mutableListOf(CallEndpoint("Hörer", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID())), speaker))
        // With earpiece and speaker as the only endpoints, tapping the button switches straight to
        // the speaker without an output picker.
        Host.click(activity, "Lautsprecher")
        assertFalse(Host.texts(activity).any { "Audioausgang" in it })
        connection.onCallEndpointChanged(speaker)
        Host.settle(300)
        // Speakerphone turns on only once Telecom reports the endpoint change.
        assertTrue(app.audioRouter.speakerphone.value)

        Host.click(activity, "Auflegen")
        // Hanging up finishes the screen and disconnects the call in both SIP and Telecom.
        Host.settle(1000) { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, FarPhone.callState())
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    }
}
