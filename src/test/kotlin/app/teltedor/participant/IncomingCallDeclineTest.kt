/*
 * Checks that an incoming call can be declined from its notification and from the call screen, and
 * that intents saved from an earlier call do nothing to a later one. ring() has the far end place
 * a call, lets Telecom accept it and returns the connection with its one notification.
 * assertDeclined checks the SIP state, status 603, the Telecom cause and the cleared
 * notifications. The test declines a first call by notification, rings a second, opens its answer
 * action without microphone permission, fires the first call's saved intents, and then declines
 * from the screen.
 */
package app.teltedor.participant

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.pjsip.pjsua2.pjsip_inv_state
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallDeclineTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun device() = Host.installDevice()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read anew on each access, so every check sees the notifications posted at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * single() fails if an earlier call's notification is still posted.
     */
    private fun ring(): Pair<Connection, Notification> {
        FarPhone.ringIn("sips:209876@${BuildConfig.SIP_HOST}")
        Host.settle(300)
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        // The notification is checked only after Telecom asks for the incoming-call UI.
        connection.onShowIncomingCallUi()
        return connection to notifications.single()
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(ParticipantIncomingCallActivity::class.java, intent).setup().get()

    private fun assertDeclined(connection: Connection) {
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, FarPhone.callState())
        // 603 is SIP's Decline response.
        assertEquals(603, FarPhone.callStatusCode())
        // REJECTED is the Telecom cause for a call the user refused.
        assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun declineFromNotificationOrScreenAndStaleCalls() {
        Host.network(connected = true)
        val home = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(home, "Bereit", 10000) && Host.waitFor(home, "Karl Schulz"))

        val (first, firstNote) = ring()
        // Copies, as the notification's own intents are updated for the next call.
        val staleDecline = Intent(shadowOf(firstNote.actions[0].actionIntent).savedIntent)
        val staleScreen = Intent(shadowOf(firstNote.fullScreenIntent).savedIntent)
        // actions[0] is the decline action, sent as the notification would send it.
        firstNote.actions[0].actionIntent.send()
        Host.settle(500)
        assertDeclined(first)

        // Answering from the notification without the microphone asks for it; the call keeps ringing.
        val (second, secondNote) = ring()
        // actions[1] is answer; its saved intent opens the call screen, which asks for
        // RECORD_AUDIO rather than answering.
        val screen = open(shadowOf(secondNote.actions[1].actionIntent).savedIntent)
        assertTrue(Host.waitFor(screen, "Eingehender Anruf") && Host.texts(screen).contains("Karl Schulz"))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(Connection.STATE_RINGING, second.state)

        // The first call's decline and screen are stale now: they close and act on nothing.
        app.sendBroadcast(staleDecline)
        Host.settle(300)
        // The stale screen finishes at once, and the second call keeps ringing at both SIP (EARLY)
        // and Telecom level.
        assertTrue(open(staleScreen).isFinishing)
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, FarPhone.callState())
        assertEquals(Connection.STATE_RINGING, second.state)

        // Declining from the screen closes it and ends the second call just as the notification
        // did.
        Host.click(screen, "Ablehnen")
        Host.settle(500)
        assertTrue(screen.isFinishing)
        assertDeclined(second)
    }
}
