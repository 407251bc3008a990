package app.teltedor.participant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
        /**
         * Token of a second enrollment link; it replaces the token after the last slash of LINK.
         */
        private const val KARL = "aavnAltyZN2VVvTN2mFDYGRf07iECGpq2iKAUWx7"
    }

    @Test
    fun enrollByLink() {
        Host.network(connected = true)
        val activity = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(activity, "Bereit", 15000))
        // Registration is checked at the far end as well as by the "Bereit" text.
        assertTrue(FarPhone.isRegistered())
        val home = Host.texts(activity)
        assertTrue(listOf("201 234", "Maria Becker", "Thomas Becker", "Karl Schulz", "206020").all { it in home })
        // One contact in the test data must stay off the home screen.
        assertFalse("Hausarzt Dr. Weber" in home)
        Host.click(activity, "Einstellungen")
        assertTrue("Status: eingerichtet" in Host.texts(activity))
        val stored = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("teltedor.participant.secure-sip", Context.MODE_PRIVATE).getString("credentials", null)!!
        // Neither the account name nor the password may appear in plain text in the stored
        // credentials, and the keystore must hold the alias kept for them.
        assertFalse("anna.becker" in stored || "E5Boky5YUjAmGAYm" in stored)
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("teltedor.participant.sip-credentials.v1"))
        // Launching without a link must reuse the stored enrollment and reach "Bereit" with the
        // same number.
        val again = Host.launch().get()
        assertTrue(Host.waitFor(again, "Bereit", 15000) && "201 234" in Host.texts(again))
        // A second link on an enrolled device replaces the first household instead of adding to
        // it.
        val second = Host.launch(Host.LINK.replaceAfterLast('/', KARL)).get()
        assertTrue(Host.waitFor(second, "Eva Schulz", 15000))
        assertFalse("Maria Becker" in Host.texts(second))
    }
}
