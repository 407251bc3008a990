package app.teltedor.participant.pjsip

import app.teltedor.participant.BuildConfig
import app.teltedor.participant.sip.CallControlResult
import app.teltedor.participant.sip.CallInitiationResult
import app.teltedor.participant.sip.RegistrationResult
import app.teltedor.participant.sip.SipAccountCredentials
import app.teltedor.participant.sip.SipMediaEvent
import app.teltedor.participant.sip.SipMediaStatus
import app.teltedor.participant.sip.TeltedorDialTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SipAdapterRulesTest {
    @Test
    fun registrationEventReadsStatusCodeAndExpiry() {
        assertEquals(PjsipRuntimeEvent.RegistrationEstablished, registrationEvent(0, 200, 300))
        assertEquals(PjsipRuntimeEvent.RegistrationLost, registrationEvent(0, 200, 0))
        assertEquals(PjsipRuntimeEvent.RegistrationLost, registrationEvent(171039, 200, 300))
        assertEquals(PjsipRuntimeEvent.RegistrationLost, registrationEvent(0, 403, 0))
        assertNull(registrationEvent(0, 100, 300))
    }

    @Test
    fun incomingTeltedorNumberTakesOnlySixDigitsFromTwo() {
        assertEquals("234567", incomingTeltedorNumber("<sips:234567@voip.participant.example>"))
        assertEquals("234567", incomingTeltedorNumber(" \"Eva\" <SIP:234567@voip.participant.example> "))
        assertNull(incomingTeltedorNumber("sips:134567@voip.participant.example"))
        assertNull(incomingTeltedorNumber("sips:2345678@voip.participant.example"))
        assertNull(incomingTeltedorNumber("tel:234567"))
        assertNull(incomingTeltedorNumber(null))
    }

    @Test
    fun adapterHoldsOneCallAndDropsEndedOrForeignCallbacks() = runBlocking {
        FarPhone.reset()
        val adapter = PjsipSipMediaAdapter(PjsipEndpointLifecycle(ReflectivePjsipRuntime()), ReflectivePjsipAccountRuntime())
        val seen = mutableListOf<SipMediaEvent>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { adapter.events.collect { seen += it } }
        val server = "sips://${BuildConfig.SIP_HOST}:5061"
        assertEquals(RegistrationResult.Registered, adapter.register(SipAccountCredentials(server, "anna.becker", "secret")))
        val target = TeltedorDialTarget.fromDialedNumber("203456", server)!!

        assertEquals(CallInitiationResult.Started, adapter.startTeltedorCall(target))
        assertEquals(CallInitiationResult.Rejected("Es läuft bereits ein anderer Anruf."), adapter.startTeltedorCall(target))
        val busy = (seen.last() as SipMediaEvent.CallConnecting).callId
        FarPhone.busy()
        assertEquals(SipMediaEvent.CallBusy(busy), seen.last())
        adapter.onRuntimeEvent(PjsipRuntimeEvent.Ended(busy.value))
        adapter.onRuntimeEvent(PjsipRuntimeEvent.Active(busy.value, true))
        assertEquals(SipMediaEvent.CallBusy(busy), seen.last())

        assertEquals(CallInitiationResult.Started, adapter.startTeltedorCall(target))
        val answered = (seen.last() as SipMediaEvent.CallConnecting).callId
        FarPhone.answer()
        assertEquals(SipMediaEvent.CallActive(answered, SipMediaStatus.ACTIVE), seen.last())
        val before = seen.size
        listOf(
            PjsipRuntimeEvent.Active(99, true), PjsipRuntimeEvent.Connecting(99),
            PjsipRuntimeEvent.Ended(99), PjsipRuntimeEvent.Incoming(98, "234567"),
        ).forEach(adapter::onRuntimeEvent)
        assertEquals(before, seen.size)
        assertEquals(CallControlResult.Completed, adapter.endActiveCall())
        assertEquals(listOf(SipMediaEvent.CallEnded(answered)), seen.drop(before))
        assertEquals(CallControlResult.Rejected("Es läuft kein Anruf."), adapter.endActiveCall())
        collector.cancel()
    }
}
