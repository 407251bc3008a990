/*
 * Puts the phone into a fully used state, then resets it from the settings and checks that each
 * trace is gone. Before the reset the phone is enrolled and registered, has sent a push token, has
 * received a push, has placed a busy call and holds cached contacts. After confirming,
 * registration, the account's push token, the stored credentials and their Keystore alias,
 * contacts, history and stored pushes must all be empty. Settings, contacts and history must then
 * show the not-set-up state.
 */
package app.teltedor.participant

import android.Manifest
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import com.google.firebase.messaging.RemoteMessage
import java.security.KeyStore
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

@RunWith(RobolectricTestRunner::class)
class PhoneResetTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    @Test
    fun resetSignsOutAndLeavesThePhoneNotSetUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Microphone access is granted up front, so tapping the contact dials straight away.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Host.network(connected = true)
        val activity = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(activity, "Bereit", 20_000))
        Host.click(activity, "Nicht senden")
        // Sends this phone's token, so the server holds one to be removed.
        assertEquals(204, ParticipantPushRegistration.request(context, "PUT", "token-of-this-phone"))
        // An incoming push leaves an entry in the incoming-pushes file checked below.
        Robolectric.setupService(ParticipantFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("teltedor").addData("call_id", "call-1").addData("issued_at_ms", "${System.currentTimeMillis()}").build(),
        )
        Host.click(activity, "Maria Becker")
        assertTrue(Host.waitFor(activity, "Verbindung wird aufgebaut…"))
        // A busy answer is enough to leave an entry in the history.
        FarPhone.busy()
        assertTrue(Host.waitFor(activity, "Besetzt"))
        Host.click(activity, "Schließen")
        val local = ParticipantLocalStore(context)
        val pushes = context.getSharedPreferences("teltedor.participant.incoming-pushes", Context.MODE_PRIVATE)
        // Everything the reset must remove is present first, so emptiness afterwards comes from
        // the reset.
        assertTrue(FarPhone.isRegistered() && local.callHistory().isNotEmpty() && local.contacts().isNotEmpty() && pushes.all.isNotEmpty())

        Host.click(activity, "Einstellungen")
        Host.click(activity, "Telefon zurücksetzen")
        assertTrue(Host.waitFor(activity, "Telefon zurücksetzen?"))
        Host.click(activity, "Zurücksetzen")
        assertTrue(Host.waitFor(activity, "Das Telefon wurde zurückgesetzt."))
        assertFalse(FarPhone.isRegistered())
        assertEquals(emptyMap<String, String>(), Host.pushTokens())
        assertNull(AndroidKeystoreSipCredentialStore(context).load())
        // The Keystore alias must go too, not only the saved data.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("teltedor.participant.sip-credentials.v1"))
        assertTrue(local.contacts().isEmpty() && local.callHistory().isEmpty() && pushes.all.isEmpty())
        val settings = Host.texts(activity)
        assertTrue(settings.toString(), settings.containsAll(listOf("Verbindung: Einrichtung erforderlich", "Status: nicht eingerichtet", "TelteDor-Nummer: noch nicht bekannt")))
        Host.click(activity, "Kontakte")
        val home = Host.texts(activity)
        assertTrue(home.toString(), "Einrichtung erforderlich" in home && "Maria Becker" !in home && "Deine TelteDor-Nummer" !in home)
        Host.click(activity, "Verlauf")
        assertTrue(Host.waitFor(activity, "Noch keine Anrufe"))
    }
}
