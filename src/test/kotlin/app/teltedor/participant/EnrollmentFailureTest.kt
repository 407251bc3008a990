/*
 * Checks which enrollment failures offer a retry and which do not. A token the server does not
 * know and a link naming another host both show the invalid-link message without a retry button.
 * With the control server stopped, the real link shows a network or service-unavailable message
 * with "Erneut versuchen", and after the server restarts that retry completes enrollment.
 */
package app.teltedor.participant

import app.teltedor.participant.sip.EnrollmentFailureReason
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnrollmentFailureTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    /** A link the server does not know, a link for another host, and a server that does not answer. */
    @Test
    fun failedEnrollment() {
        Host.network(connected = true)
        val invalid = EnrollmentFailureReason.INVALID_LINK.userMessage
        // replaceAfterLast swaps the token after the last slash for 40 x characters, a token the
        // server has no record of.
        val unknown = Host.launch(Host.LINK.replaceAfterLast('/', "x".repeat(40))).get()
        assertTrue(Host.waitFor(unknown, invalid, 15000))
        assertFalse("Erneut versuchen" in Host.texts(unknown))
        // From here the server is down, so the foreign link must still be rejected as invalid, not
        // as a failure that can be retried.
        Host.stopServer()
        val foreign = Host.launch(Host.LINK.replace(BuildConfig.ENROLLMENT_HOST, "example.org")).get()
        assertTrue(Host.waitFor(foreign, invalid, 15000))
        assertFalse("Erneut versuchen" in Host.texts(foreign))
        val down = Host.launch(Host.LINK).get()
        assertTrue(Host.waitFor(down, "Erneut versuchen", 15000))
        // Either of the two retryable reasons passes.
        assertTrue(Host.texts(down).any { it == EnrollmentFailureReason.NETWORK.userMessage || it == EnrollmentFailureReason.SERVICE_UNAVAILABLE.userMessage })
        Host.startServer()
        Host.click(down, "Erneut versuchen")
        assertTrue(Host.waitFor(down, "Maria Becker", 15000))
        Host.click(down, "Einstellungen")
        assertTrue("Status: eingerichtet" in Host.texts(down))
    }
}
