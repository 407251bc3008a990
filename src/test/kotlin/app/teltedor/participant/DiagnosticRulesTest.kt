package app.teltedor.participant

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.sentry.Attachment
import io.sentry.Breadcrumb
import io.sentry.EventProcessor
import io.sentry.Hint
import io.sentry.ITransportFactory
import io.sentry.JsonSerializer
import io.sentry.RequestDetails
import io.sentry.Sentry
import io.sentry.SentryEnvelope
import io.sentry.SentryEnvelopeItem
import io.sentry.SentryEvent
import io.sentry.SentryItemType
import io.sentry.SentryOptions
import io.sentry.protocol.*
import io.sentry.transport.ITransport
import java.io.StringWriter
import java.time.Duration
import java.util.Date
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticRulesTest {
    private val release = "app.teltedor.participant@0.2.9+2010"

    /** An event with the allowed parts and, everywhere else, SECRET. */
    private fun event(at: Long) = SentryEvent(Date(at)).apply {
        release = this@DiagnosticRulesTest.release
        dist = "2010"
        environment = "production"
        platform = "java"
        serverName = "SECRET"
        user = User().apply { email = "SECRET"; id = "SECRET" }
        setExtra("SECRET", "SECRET")
        setTag("failure_category", "audio_setup")
        setTag("number", "SECRET")
        exceptions = listOf(SentryException().apply {
            type = "IllegalStateException"
            value = "SECRET"
            module = "java.lang"
            stacktrace = SentryStackTrace(listOf(SentryStackFrame().apply {
                filename = "/SECRET/CallAudioRouter.kt"
                function = "setSpeakerphone"
                absPath = "/SECRET"
                vars = mapOf("SECRET" to "SECRET")
                `package` = "/data/app/SECRET/lib/arm64/libpjsua2.so"
                imageAddr = "0x7f00"
            }))
        })
        breadcrumbs = listOf(
            Breadcrumb("call_active").apply { category = "teltedor.state" },
            Breadcrumb("SECRET").apply { category = "teltedor.state" },
            Breadcrumb("call_active").apply { category = "SECRET" },
        )
        debugMeta = DebugMeta().apply {
            images = listOf(DebugImage().apply { imageAddr = "0x7f00"; arch = "arm64" }, DebugImage().apply { codeFile = "/SECRET/base.odex" })
        }
    }

    private fun json(event: SentryEvent) = StringWriter().also { JsonSerializer(SentryOptions()).serialize(event, it) }.toString()

    @Test
    fun sanitizeKeepsOnlyTheAllowListAndOnlyEventsAfterConsent() {
        val clean = DiagnosticEventPolicy.sanitize(event(2_000), consentSince = 1_000)!!
        assertFalse(json(clean), "SECRET" in json(clean))
        assertEquals(listOf(release, "2010", "production", "java"), listOf(clean.release, clean.dist, clean.environment, clean.platform))
        assertEquals(mapOf("failure_category" to "audio_setup"), clean.tags)
        assertEquals("0.0.0.0", clean.user!!.ipAddress)
        val frame = clean.exceptions!!.single().stacktrace!!.frames!!.single()
        assertEquals(listOf("IllegalStateException", "CallAudioRouter.kt", "setSpeakerphone", "libpjsua2.so"), listOf(clean.exceptions!!.single().type, frame.filename, frame.function, frame.`package`))
        assertEquals(listOf("call_active"), clean.breadcrumbs!!.map { it.message })
        assertEquals(listOf("libpjsua2.so"), clean.debugMeta!!.images!!.map { it.codeFile })
        for (other in listOf("app.other.participant@0.2.9+2010", "app.teltedor.participant@0.2.9")) {
            assertNull(DiagnosticEventPolicy.sanitize(event(2_000).apply { release = other }, 1_000)!!.release)
        }
        assertNull(DiagnosticEventPolicy.sanitize(event(999), consentSince = 1_000))
        assertNull(DiagnosticEventPolicy.sanitize(event(2_000), consentSince = 0))
    }

    @Test
    fun transportSendsOnlySanitizedEventsWhileConsentCoversThem() {
        val options = SentryOptions()
        val event = event(System.currentTimeMillis())
        val delivered = mutableListOf<SentryEnvelope>()
        val delegate = ITransportFactory { _, _ ->
            object : ITransport {
                override fun send(envelope: SentryEnvelope, hint: Hint) { delivered += envelope }
                override fun flush(timeoutMillis: Long) {}
                override fun getRateLimiter() = null
                override fun close(isRestarting: Boolean) {}
                override fun close() {}
            }
        }
        var consent = 0L
        val transport = DiagnosticTransportFactory({ consent }, delegate).create(options, RequestDetails("https://127.0.0.1/", emptyMap()))
        val attachment = SentryEnvelopeItem.fromAttachment(options.serializer, options.logger, Attachment("SECRET".toByteArray(), "log.txt"), 1000)
        val envelope = SentryEnvelope(event.eventId, null, listOf(SentryEnvelopeItem.fromEvent(options.serializer, event), attachment))
        transport.send(envelope, Hint())
        consent = event.timestamp.time + 1
        transport.send(envelope, Hint())
        assertTrue(delivered.isEmpty())
        consent = event.timestamp.time
        transport.send(envelope, Hint())
        val item = delivered.single().items.single()
        assertEquals(SentryItemType.Event, item.header.type)
        val sent = item.getEvent(options.serializer)!!
        assertFalse("SECRET" in json(sent))
        assertEquals(release, sent.release)
    }

    @Test
    fun handledReportsAtMostSixAnHourAndOneCategoryEveryTenMinutes() {
        assertTrue(ParticipantDiagnostics.setConsent(ApplicationProvider.getApplicationContext(), true))
        Host.settle(5000) { ParticipantDiagnostics.isReady() }
        val looper = shadowOf(Looper.getMainLooper())
        val reported = mutableListOf<String?>()
        // Sees each captured report and keeps it from leaving the device.
        Sentry.getCurrentScopes().options.addEventProcessor(object : EventProcessor {
            override fun process(event: SentryEvent, hint: Hint): SentryEvent? { reported += event.getTag("failure_category"); return null }
        })
        val report = { category: DiagnosticFailure -> ParticipantDiagnostics.handled(category, IllegalStateException()) }
        report(DiagnosticFailure.CALL_EVENT)
        report(DiagnosticFailure.CALL_EVENT)
        ParticipantDiagnostics.handled(DiagnosticFailure.SIP_UNEXPECTED, CancellationException())
        listOf(DiagnosticFailure.CALL_CLEANUP, DiagnosticFailure.SIP_UNEXPECTED, DiagnosticFailure.AUDIO_SETUP, DiagnosticFailure.INTERNAL_TEST).forEach(report)
        looper.idleFor(Duration.ofMinutes(10))
        report(DiagnosticFailure.CALL_EVENT)
        report(DiagnosticFailure.CALL_CLEANUP)
        looper.idleFor(Duration.ofMinutes(50))
        report(DiagnosticFailure.CALL_CLEANUP)
        assertEquals(listOf("call_event", "call_cleanup", "sip_unexpected", "audio_setup", "internal_test", "call_event", "call_cleanup"), reported)
    }
}
