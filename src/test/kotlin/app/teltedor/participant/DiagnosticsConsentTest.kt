/*
 * Runs the first-run diagnostics consent dialog under Robolectric and checks three things: the
 * choice is stored, Sentry is turned on or off to match, and the settings switch reverses it. Each
 * test enrolls by the link, answers the dialog with one of its two buttons, relaunches to confirm
 * the dialog is not asked again, then flips the settings entry and checks the store and Sentry
 * once more. When reporting is on, assertSentry runs an event full of personal details through the
 * configured beforeSend hook to see what is left.
 */
package app.teltedor.participant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.protocol.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsConsentTest {
    companion object {
        /**
         * The keystore and control server are installed once per class, before any activity
         * launches.
         */
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    @Test fun declinedInDialogThenAllowedInSettings() = consent("Nicht senden", allowed = false)

    @Test fun allowedInDialogThenWithdrawnInSettings() = consent("Fehlerberichte senden", allowed = true)

    /**
     * [button] is the dialog choice to click and [allowed] the decision it must store; every check
     * after the settings toggle expects the opposite, !allowed.
     */
    private fun consent(button: String, allowed: Boolean) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Host.network(connected = true)
        val activity = Host.launch(Host.LINK).get()
        // The dialog shows only after enrollment finishes, so the wait for its title is allowed up
        // to 20 seconds.
        assertTrue(Host.waitFor(activity, "Anonyme Fehlerberichte", 20_000))
        Host.click(activity, button)
        assertEquals(allowed, DiagnosticConsentStore(context).decision)
        assertSentry(allowed)
        val again = Host.launch().get()
        Host.settle(1000)
        // Both activities are searched, since the dialog shown over either one would mean the app
        // asked again.
        assertFalse("Anonyme Fehlerberichte" in Host.texts(again) + Host.texts(activity))
        Host.click(again, "Einstellungen")
        // For example, state(true) gives the label ending in "eingeschaltet", which the settings
        // row shows while reporting is on.
        val state = { on: Boolean -> "Automatische Fehlerberichte ${if (on) "eingeschaltet" else "ausgeschaltet"}" }
        assertTrue(state(allowed) in Host.texts(again))
        Host.click(again, "Automatische Fehlerberichte")
        assertTrue(state(!allowed) in Host.texts(again))
        assertEquals(!allowed, DiagnosticConsentStore(context).decision)
        assertSentry(!allowed)
    }

    /** Configured only with consent, sending through DiagnosticTransportFactory and the policy. */
    private fun assertSentry(configured: Boolean) {
        // Sentry is set up or closed while the looper runs, so settle for up to five seconds until
        // isEnabled matches.
        Host.settle(5000) { Sentry.isEnabled() == configured }
        assertEquals(configured, Sentry.isEnabled() && ParticipantDiagnostics.isReady())
        if (!configured) return
        val options = Sentry.getCurrentScopes().options
        assertTrue(options.transportFactory is DiagnosticTransportFactory)
        val event = SentryEvent().apply {
            release = options.release
            serverName = "anna-phone"
            user = User().apply { email = "anna@example.org" }
            setTag("failure_category", "audio_setup")
            setTag("number", "201234")
            setExtra("password", "E5Kdlk3ZRxTlJEWa")
        }
        val sent = options.beforeSend!!.execute(event, Hint())!!
        // The event's release was copied from the options, so this checks the release string
        // Sentry was configured with.
        assertEquals("app.teltedor.participant@0.2.9+2010", sent.release)
        // Of the two tags set above, only failure_category may survive the hook.
        assertEquals(mapOf("failure_category" to "audio_setup"), sent.tags)
        // The elvis chain is null only if the server name, the user's email and the password extra
        // are all removed; the user object itself must remain, or !! throws.
        assertNull(sent.serverName ?: sent.user!!.email ?: sent.getExtra("password"))
    }
}
