package app.teltedor.participant.call

import app.teltedor.participant.call.CallState.BUSY
import app.teltedor.participant.call.CallState.CONNECTED
import app.teltedor.participant.call.CallState.ENDED
import app.teltedor.participant.call.CallState.INCOMING
import app.teltedor.participant.call.CallState.OFFLINE
import app.teltedor.participant.call.CallState.OUTGOING
import app.teltedor.participant.call.CallState.UNAVAILABLE
import app.teltedor.participant.sip.SipCallId
import app.teltedor.participant.sip.SipMediaEvent
import app.teltedor.participant.sip.SipMediaStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class CallRulesTest {
    @Test
    fun coordinatorMovesOnlyAlongItsTable() {
        listOf(
            Triple(OFFLINE, CallEvent.StartOutgoing, OUTGOING),
            Triple(INCOMING, CallEvent.StartOutgoing, INCOMING),
            Triple(OFFLINE, CallEvent.Answered, OFFLINE),
            Triple(OUTGOING, CallEvent.Answered, CONNECTED),
            Triple(OUTGOING, CallEvent.RemoteBusy, BUSY),
            Triple(CONNECTED, CallEvent.RemoteBusy, ENDED),
            Triple(OUTGOING, CallEvent.RemoteUnavailable, UNAVAILABLE),
            Triple(INCOMING, CallEvent.RemoteUnavailable, ENDED),
            Triple(OUTGOING, CallEvent.Declined, ENDED),
            Triple(CONNECTED, CallEvent.Ended, ENDED),
            Triple(OFFLINE, CallEvent.Ended, OFFLINE),
            Triple(CONNECTED, CallEvent.Dismissed, CONNECTED),
            Triple(BUSY, CallEvent.Dismissed, OFFLINE),
            Triple(ENDED, CallEvent.StartOutgoing, ENDED),
            Triple(CONNECTED, CallEvent.NetworkLost, OFFLINE),
            Triple(INCOMING, CallEvent.AndroidCallDisconnected, OFFLINE),
        ).forEach { (from, event, to) ->
            val coordinator = CallCoordinator(from)
            assertEquals("$from + $event", to, coordinator.dispatch(event))
            assertEquals(to, coordinator.state)
        }
    }

    @Test
    fun reconcilerMapsSipEventsToCallEvents() {
        val id = SipCallId(3)
        listOf(
            Triple(OFFLINE, SipMediaEvent.IncomingCall(id, "234567"), INCOMING),
            Triple(OFFLINE, SipMediaEvent.CallConnecting(id), OUTGOING),
            Triple(OUTGOING, SipMediaEvent.CallActive(id, SipMediaStatus.ACTIVE), CONNECTED),
            Triple(CONNECTED, SipMediaEvent.CallEnded(id), ENDED),
            Triple(OUTGOING, SipMediaEvent.CallBusy(id), BUSY),
            Triple(OUTGOING, SipMediaEvent.CallUnavailable(id), UNAVAILABLE),
            Triple(CONNECTED, SipMediaEvent.RegistrationLost, CONNECTED),
            Triple(ENDED, SipMediaEvent.RegistrationLost, OFFLINE),
            Triple(OUTGOING, SipMediaEvent.RegistrationEstablished, OUTGOING),
            Triple(CONNECTED, SipMediaEvent.NetworkChanged, CONNECTED),
            Triple(INCOMING, SipMediaEvent.Diagnostic("x"), INCOMING),
        ).forEach { (from, event, to) ->
            val coordinator = CallCoordinator(from)
            assertEquals("$from + $event", to, SipEventReconciler(coordinator).accept(event))
            assertEquals(to, coordinator.state)
        }
    }
}
