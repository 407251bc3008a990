package app.teltedor.participant

import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    @Test
    fun settingsShowThisPhoneAndTheApp() {
        Host.network(connected = true)
        val enrolling = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(enrolling, "Bereit", 20_000))
        Host.click(enrolling, "Nicht senden")
        // Opened again later: the phone is still shown as set up.
        val activity = Host.launch().get()
        assertTrue(Host.waitFor(activity, "Bereit"))
        Host.click(activity, "Einstellungen")
        val settings = Host.texts(activity)
        val expected = listOf(
            "Dieses Telefon", "Verbindung: Bereit", "Status: eingerichtet", "TelteDor-Nummer: 201 234",
            "Über TelteDor", "TelteDor", "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        )
        assertTrue(settings.toString(), settings.containsAll(expected))
    }
}
