package app.teltedor.participant

import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    @Test
    fun startWithoutAccount() {
        Host.network(connected = true)
        val activity = Host.launch().get()
        Host.settle(1000)
        val home = Host.texts(activity)
        for (text in listOf("TelteDor", "Kontakte", "Einrichtung erforderlich", "So richtest du TelteDor ein", "Status: nicht eingerichtet")) {
            assertTrue(text, text in home)
        }
        Host.click(activity, "Verlauf")
        assertTrue(Host.waitFor(activity, "Noch keine Anrufe"))
        Host.click(activity, "Einstellungen")
        val settings = Host.texts(activity)
        for (text in listOf("Dieses Telefon", "Datenschutz", "Über TelteDor", "Verbindung: Einrichtung erforderlich")) {
            assertTrue(text, text in settings)
        }
    }
}
