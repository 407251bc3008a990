/*
 * Declares what the SIP layer needs from a PJSIP account runtime: one account created from
 * credentials, its registration, and call control. Event delivery and network-change notification
 * default to doing nothing. Answering, declining, DTMF and muting throw
 * UnsupportedOperationException unless an implementation overrides them, so callers must expect
 * that exception.
 */
package app.teltedor.participant.pjsip

import app.teltedor.participant.sip.SipAccountCredentials

interface PjsipAccountRuntime {
  /** Setzt den Empfänger für Ereignisse der Laufzeit. */
  fun setEventListener(listener: (PjsipRuntimeEvent) -> Unit) = Unit

  fun createAccount(credentials: SipAccountCredentials)

  /** Meldet der Laufzeit einen Netzwerkwechsel. */
  fun notifyNetworkChanged() = Unit

  fun refreshRegistration()

  fun destroyAccount()

  fun makeCall(destinationUri: String)

  /** Lässt einen eingehenden Anruf klingeln. */
  fun ringIncomingCall(callId: Long)

  /** Nimmt den aktuellen eingehenden Anruf an. */
  fun answerCall(callId: Long) {
    // Implementations without incoming-call support inherit this, so answerCall fails with an
    // exception instead of ignoring the call.
    throw UnsupportedOperationException("Incoming-call controls are unavailable")
  }

  /** Lehnt einen eingehenden Anruf ab. */
  fun declineCall(callId: Long) {
    throw UnsupportedOperationException("Incoming-call controls are unavailable")
  }

  fun endCall()

  /** Sendet ein Tastatursignal. */
  fun sendDtmf(digit: Char) {
    throw UnsupportedOperationException("Tastentöne sind nicht verfügbar.")
  }

  /** Schaltet das Mikrofon stumm. */
  fun setMuted(muted: Boolean) {
    throw UnsupportedOperationException("Die Audiosteuerung ist nicht verfügbar.")
  }
}
