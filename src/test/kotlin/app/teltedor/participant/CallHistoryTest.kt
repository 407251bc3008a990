package app.teltedor.participant

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.pjsip.pjsua2.pjsip_inv_state
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Verlauf after an answered call, its search and its redial button. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun device() = Host.installDevice()
    }

    @Test
    fun historyListsSearchesAndRedials() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // An earlier call to a number that is no approved contact.
        ParticipantLocalStore(app).recordSuccessfulDial("207300")
        Host.network(connected = true)
        val activity = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(activity, "Bereit", 10000))
        Host.click(activity, "Nicht senden")
        Host.click(activity, "Maria Becker")
        assertTrue(Host.waitFor(activity, "Verbindung wird aufgebaut…"))
        FarPhone.answer()
        assertTrue(Host.waitFor(activity, "Verbunden"))
        Thread.sleep(1100)
        Host.click(activity, "Auflegen")
        assertTrue(Host.waitFor(activity, "Bereit"))

        Host.click(activity, "Verlauf")
        val date = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(LocalDate.now())
        val texts = Host.texts(activity)
        val maria = texts.indexOf("Maria Becker")
        assertTrue(texts.toString(), Regex("$date, \\d\\d:\\d\\d · 0:0[1-9] min").matches(texts[maria + 1]))
        assertTrue(Regex("\\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d").matches(texts[texts.indexOf("207 300") + 1]))

        Host.type(activity, "Anruf suchen", "mari")
        assertTrue("Maria Becker" in Host.texts(activity) && "207 300" !in Host.texts(activity))
        Host.type(activity, "Anruf suchen", "")
        assertFalse(Host.enabled(activity, "207 300"))
        Host.click(activity, "Maria Becker")
        assertTrue(Host.waitFor(activity, "Verbindung wird aufgebaut…"))
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CALLING, FarPhone.callState())
        assertEquals("sips:203456@${BuildConfig.SIP_HOST}:5061", FarPhone.dialedUri())
    }
}
