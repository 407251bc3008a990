/*
 * Walks one launched MainActivity through a full outgoing call to Maria Becker. Registration first
 * fails, so the contact row is disabled. After a retry the phone registers, the first tap only
 * asks for microphone access, and once access is granted 203456 is dialed. The answered call
 * starts a foreground service with a notification, and mute, keypad digits and speaker routing are
 * checked at the far side and in AudioManager. Hanging up sends ACTION_STOP to that service, and
 * busy and unavailable answers each show their own text before the contact list returns.
 */
package app.teltedor.participant

import android.Manifest
import android.app.Application
import android.app.Notification
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** Dialing a contact from the home screen, the call screen and its outcomes. */
@RunWith(RobolectricTestRunner::class)
class OutgoingCallTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun device() = Host.installDevice()
    }

    @Test
    fun dialsAContactAndEndsEachWay() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val audio = app.getSystemService(AudioManager::class.java)
        // Offers earpiece and speaker as communication devices, so the later 'Lautsprecher' tap
        // has a speaker to switch to.
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        Host.network(connected = true)
        // The first registration is refused, which leads to the failure text awaited below.
        FarPhone.refuseRegistration()
        val controller = Host.launch(Host.LINK)
        val activity = controller.get()
        assertTrue(Host.waitFor(activity, "Verbindung fehlgeschlagen", 10000))
        Host.click(activity, "Nicht senden")
        // Not "Bereit": the row takes no tap and the banner tells why.
        assertFalse(Host.enabled(activity, "Maria Becker"))
        assertTrue(SipConnectionStatus.REGISTRATION_FAILED.detail in Host.texts(activity))

        FarPhone.acceptRegistration()
        Host.click(activity, "Erneut verbinden")
        assertTrue(Host.waitFor(activity, "Bereit", 10000))
        Host.click(activity, "Maria Becker")
        assertTrue(Host.waitFor(activity, "braucht TelteDor Zugriff auf dein Mikrofon"))
        // Without RECORD_AUDIO the tap only asks for access, and no call reaches the far side.
        assertNull(FarPhone.dialedUri())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant is followed by a pause and resume, as when the user comes back from the
        // permission prompt, before the row is tapped again.
        controller.pause().resume()
        Host.settle(300)
        Host.click(activity, "Maria Becker")
        assertTrue(Host.waitFor(activity, "Verbindung wird aufgebaut…"))
        assertTrue("Maria Becker" in Host.texts(activity))
        // The contact's number becomes the user part of a sips URI on the TLS port 5061.
        assertEquals("sips:203456@${BuildConfig.SIP_HOST}:5061", FarPhone.dialedUri())
        FarPhone.answer()
        assertTrue(Host.waitFor(activity, "Verbunden"))
        // Android starts the requested foreground service.
        val service = Robolectric.buildService(ParticipantCallService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertEquals(
            "TelteDor-Anruf läuft",
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE),
        )

        Host.click(activity, "Stumm")
        assertTrue(Host.waitFor(activity, "Mikrofon stumm geschaltet."))
        // Mute sets the capture level to 0, and unmute sets it back to 1.
        assertEquals(0f, FarPhone.captureLevel())
        Host.click(activity, "Stumm")
        assertTrue(Host.waitFor(activity, "Mikrofon wieder an."))
        assertEquals(1f, FarPhone.captureLevel())
        Host.click(activity, "Tastenfeld")
        Host.click(activity, "5")
        // Gives the digit time to reach the far side before it is compared.
        Host.settle(300) { FarPhone.dtmfDigits().isNotEmpty() }
        assertEquals("5", FarPhone.dtmfDigits())
        Host.click(activity, "Lautsprecher")
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)

        Host.click(activity, "Auflegen")
        assertTrue(Host.waitFor(activity, "Anruf beendet"))
        val stop = shadowOf(app).nextStartedService
        assertEquals(ParticipantCallService.ACTION_STOP, stop.action)
        // The stop intent is handed to the service by hand as its second start command, after
        // which the service must have stopped itself.
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(Host.waitFor(activity, "Bereit", 4000))

        // Each pair is a far-side outcome and the text it must show; after it, the screen falls
        // back to the one showing 'Kontakt suchen'.
        for ((farSide, shown) in listOf(FarPhone::busy to "Besetzt", FarPhone::unavailable to "Nicht erreichbar")) {
            Host.click(activity, "Maria Becker")
            assertTrue(Host.waitFor(activity, "Verbindung wird aufgebaut…"))
            farSide()
            assertTrue(shown, Host.waitFor(activity, shown))
            assertTrue(Host.waitFor(activity, "Kontakt suchen", 4000))
        }
    }
}
