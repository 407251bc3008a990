package app.teltedor.participant

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
        private val ALL = listOf("206020", "Karl Schulz", "Maria Becker", "Pflegedienst Sonnenhof", "Thomas Becker")
    }

    private fun shown(activity: android.app.Activity) = Host.texts(activity).filter { it in ALL }

    @Test
    fun contactList() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Host.network(connected = true)
        FarPhone.refuseRegistration()
        val activity = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(activity, "Verbindung fehlgeschlagen", 15000))
        assertTrue(Host.waitFor(activity, "Thomas Becker", 15000))
        assertEquals(ALL, shown(activity))
        val texts = Host.texts(activity)
        assertEquals("Bitte nicht stören", texts[texts.indexOf("Thomas Becker") + 2])
        assertTrue(texts[texts.indexOf("Maria Becker") + 2] != "Bitte nicht stören")
        assertFalse(Host.enabled(activity, "Maria Becker"))
        Host.type(activity, "Kontakt suchen", "BECK")
        assertEquals(listOf("Maria Becker", "Thomas Becker"), shown(activity))
        Host.type(activity, "Kontakt suchen", "4711")
        assertEquals(listOf("Thomas Becker"), shown(activity))
        Host.click(activity, "Favorit")
        Host.type(activity, "Kontakt suchen", "")
        assertEquals(listOf("Thomas Becker") + (ALL - "Thomas Becker"), shown(activity))
        val again = Host.launch().get()
        Host.click(again, "Einstellungen")
        Host.click(again, "Kontakte aktualisieren")
        assertTrue(Host.waitFor(again, "Kontakte aktualisiert.", 15000))
        Host.click(again, "Kontakte")
        assertEquals(listOf("Thomas Becker") + (ALL - "Thomas Becker"), shown(again))
        FarPhone.acceptRegistration()
        Host.click(again, "Erneut verbinden")
        assertTrue(Host.waitFor(again, "Bereit", 15000))
        Host.click(again, "Maria Becker")
        Host.settle(15000) { FarPhone.dialedUri() != null }
        assertEquals("sips:203456@${BuildConfig.SIP_HOST}:5061", FarPhone.dialedUri())
        FarPhone.hangUp()
    }
}
