package app.teltedor.participant

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    @Test
    fun bannerFollowsRegistration() {
        Host.network(connected = true)
        FarPhone.refuseRegistration()
        val activity = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(activity, "Verbindung fehlgeschlagen", 15000))
        assertTrue(Host.waitFor(activity, "Maria Becker", 15000))
        // A contact the server no longer lists: only retryConnection's contact sync removes it now.
        val store = ParticipantLocalStore(ApplicationProvider.getApplicationContext())
        store.replaceContacts(store.contacts() + ParticipantContact("guardian:99", "Alte Nummer", "200099", callAllowed = true))
        FarPhone.acceptRegistration()
        Host.click(activity, "Erneut verbinden")
        Host.settle(15000) { store.contacts().none { it.id == "guardian:99" } }
        assertTrue(store.contacts().none { it.id == "guardian:99" })
        assertTrue(Host.waitFor(activity, "Bereit", 15000))
        Host.loseNetwork()
        assertTrue(Host.waitFor(activity, "Offline", 15000))
    }
}
