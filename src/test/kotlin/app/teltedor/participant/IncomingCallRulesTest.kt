/*
 * Checks the incoming-call rules piece by piece, without enrollment or the far end. It covers how
 * pushes are filtered by id and age, in memory and in shared preferences, and how the Telecom call
 * registry tracks reports by token. It also checks the teardown the event collector performs when
 * a call's terminal event arrives. Each test builds its parts directly and drives them through
 * their public calls, so the order of calls in each test is part of what it checks.
 */
package app.teltedor.participant

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import androidx.test.core.app.ApplicationProvider
import app.teltedor.participant.call.CallEvent
import app.teltedor.participant.call.CallState
import app.teltedor.participant.call.IncomingCallPushProcessor
import app.teltedor.participant.sip.SipCallId
import app.teltedor.participant.sip.SipMediaEvent
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallRulesTest {
    private val app = ApplicationProvider.getApplicationContext<ParticipantApplication>()

    @Test
    fun pushIsAcceptedOnceAndOnlyWhileRecent() {
        val now = 100_000L
        // The clock is fixed at 100_000 ms; accept takes a push id and the time it was issued.
        val processor = IncomingCallPushProcessor({ now })
        // A blank id is refused.
        assertFalse(processor.accept(" ", now))
        // Issued 60_001 ms before now is too old and 1 ms in the future is refused, while exactly
        // 60_000 ms old is still accepted, so the limit is inclusive.
        assertFalse(processor.accept("a", now - 60_001))
        assertFalse(processor.accept("a", now + 1))
        assertTrue(processor.accept("a", now - 60_000))
        // The same id is refused a second time within the window, while a new id passes.
        assertFalse(processor.accept("a", now))
        assertTrue(processor.accept("b", now))

        val issued = System.currentTimeMillis()
        val pushes = app.getSharedPreferences("teltedor.participant.incoming-pushes", Context.MODE_PRIVATE)
        // c3 is stored 61 seconds old, next to a string entry that is no timestamp, so that
        // pruning can be seen.
        pushes.edit().putLong("c3", issued - 61_000).putString("junk", "x").commit()
        assertTrue(PersistentPushDeduplicator(app).accept("c1", issued))
        // A new deduplicator is a restarted process: the stored id still counts for a minute.
        assertFalse(PersistentPushDeduplicator(app).accept("c1", issued))
        // Too old by a second, c2 is refused and not stored.
        assertFalse(PersistentPushDeduplicator(app).accept("c2", issued - 61_000))
        // By now the stale c3 and the junk entry are gone, leaving only c1.
        assertEquals(setOf("c1"), pushes.all.keys)
        // Since its old entry was pruned, c3 with a fresh time is accepted and stored again.
        assertTrue(PersistentPushDeduplicator(app).accept("c3", issued))
        assertEquals(setOf("c1", "c3"), pushes.all.keys)
    }

    @Test
    fun registryTokensActivationAndEnd() {
        val disconnected = mutableListOf<String>()
        val activated = mutableListOf<String>()
        // The first callback disconnects a connection whose report was replaced; the second
        // activates one.
        val registry = TelecomCallRegistry<String>({ disconnected += it }, { activated += it })
        // report gives a token that tells this report of call 1 apart from any later one with the
        // same id.
        val first = registry.report(1)
        // Marked active before a connection exists, so activation waits until one attaches with
        // the right token.
        registry.active(1)
        assertFalse(registry.attach(1, first + 1, "stale"))
        assertTrue(registry.attach(1, first, "a"))
        assertEquals(listOf("a"), activated)
        // Only the first attach for a token counts; "a" stays the connection.
        assertFalse(registry.attach(1, first, "b"))
        assertEquals("a", registry.connection(1, first))
        assertNull(registry.connection(1, first + 1))

        // Reporting call 1 again issues a new token and disconnects the connection attached to the
        // old one.
        val second = registry.report(1)
        assertNotEquals(first, second)
        assertEquals(listOf("a"), disconnected)
        assertFalse(registry.isCurrent(1, first))
        // Ending with the old token leaves the new report untouched, so "c" can still attach.
        registry.end(1, first)
        assertTrue(registry.attach(1, second, "c"))
        // The pending activation did not carry over to the new report.
        assertEquals(listOf("a"), activated)
        var closed: String? = null
        // end hands the connection to the callback, and by then the report is no longer current.
        registry.end(1, second) { closed = it; assertFalse(registry.isCurrent(1, second)) }
        assertEquals("c", closed)
        // Ending through end does not go through the disconnect callback, and a later active call
        // finds nothing to activate.
        assertEquals(listOf("a"), disconnected)
        registry.active(1)
        assertEquals(listOf("a"), activated)
    }

    @Test
    fun terminalEventTearsDownEveryPartOfTheCall() = runBlocking {
        // reported registers call 7 and returns its token; the extras carry both so the service
        // can match the request.
        val token = ParticipantConnectionService.reported(SipCallId(7))
        val extras = Bundle().apply { putLong(ParticipantTelecom.EXTRA_CALL_ID, 7); putLong(ParticipantTelecom.EXTRA_CALL_TOKEN, token) }
        val connection = Robolectric.setupService(ParticipantConnectionService::class.java)
            .onCreateIncomingConnection(null, ConnectionRequest(null, null, extras))
        // The speaker route is set so that teardown can be seen turning it off.
        connection.onCallEndpointChanged(CallEndpoint("Lautsprecher", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID())))
        ParticipantIncomingNotification.show(app, SipCallId(7), token)
        ParticipantTelecom.startForegroundCall(app)
        // Cleared so that nextStartedService below is the stop request from teardown.
        shadowOf(app).clearStartedServices()
        ParticipantSipRuntime.coordinator.dispatch(CallEvent.Incoming)
        ParticipantSipRuntime.incomingCallerNumber = "203456"
        // Call 8 is pending as well, to show that ending call 7 leaves its id alone.
        ParticipantSipRuntime.incomingCall = SipCallId(8)
        val collector = ParticipantCallEventCollector(app.scope, app)

        // CallUnavailable for call 7 is the terminal event under test.
        collector.emit(SipMediaEvent.CallUnavailable(SipCallId(7)))
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        assertEquals(DisconnectCause.REMOTE, connection.disconnectCause.code)
        assertFalse(ParticipantConnectionService.isCurrent(7, token))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals(ParticipantCallService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertFalse(app.audioRouter.speakerphone.value)
        assertNull(ParticipantSipRuntime.incomingCallerNumber)
        // Another call still pending keeps its id; two seconds later the ended call is dismissed.
        assertEquals(SipCallId(8), ParticipantSipRuntime.incomingCall)
        assertEquals(CallState.ENDED, ParticipantSipRuntime.coordinator.state)
        // Two seconds of main-looper time move the coordinator from ENDED to OFFLINE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(CallState.OFFLINE, ParticipantSipRuntime.coordinator.state)

        // Ending call 8 clears the pending id.
        collector.emit(SipMediaEvent.CallEnded(SipCallId(8)))
        assertNull(ParticipantSipRuntime.incomingCall)
    }
}
