/*
 * Maps PJSIP registration results to runtime events, or to null when no event applies.
 *
 * Adapts a PJSIP endpoint and account runtime to SipMediaPort. It turns port calls into
 * registration and call-control results, and turns runtime callbacks into SipMediaEvent emissions.
 * Registration starts the endpoint, creates or refreshes the account and publishes Pending through
 * the registration StateFlow; RegistrationEstablished or RegistrationLost callbacks later settle
 * it. Call state lives in outgoingCallPending, incomingCallId and activeCallId, while
 * terminalCalls remembers ended ids so that late callbacks for them are dropped; all of it is
 * guarded by the terminalCalls monitor. register must succeed before dialing, because
 * startDestination requires registered.
 */
package app.teltedor.participant.pjsip

import android.util.Log

import app.teltedor.participant.sip.CallControlResult
import app.teltedor.participant.sip.CallInitiationResult
import app.teltedor.participant.sip.TeltedorDialTarget
import app.teltedor.participant.sip.RegistrationResult
import app.teltedor.participant.sip.SecureSipTransportPolicy
import app.teltedor.participant.sip.SipAccountCredentials
import app.teltedor.participant.sip.SipCallId
import app.teltedor.participant.sip.SipMediaEvent
import app.teltedor.participant.sip.SipMediaPort
import app.teltedor.participant.sip.SipMediaStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

internal fun registrationEvent(
    status: Int,
    statusCode: Int,
    expiresSeconds: Long,
): PjsipRuntimeEvent? =
    when {
        // A nonzero status means the operation itself failed, so statusCode is ignored.
        status != 0 -> PjsipRuntimeEvent.RegistrationLost
        statusCode in 200..299 && expiresSeconds > 0L ->
            PjsipRuntimeEvent.RegistrationEstablished
        // A 2xx with zero expiry is an unregistration; for example, 200 with expires 0 gives
        // RegistrationLost.
        statusCode in 200..299 && expiresSeconds == 0L ->
            PjsipRuntimeEvent.RegistrationLost
        // A code below 200, such as 100, returns null.
        statusCode >= 300 -> PjsipRuntimeEvent.RegistrationLost
        else -> null
    }

// Extracts the six-digit number starting with 2 from a sip:/sips: URI, optionally in angle brackets.
internal fun incomingTeltedorNumber(remoteUri: String?): String? =
    remoteUri
        ?.trim()
        ?.let { Regex("(?:^|<)sips?:(2[0-9]{5})@[^<>\\s]+>?$", RegexOption.IGNORE_CASE).find(it) }
        ?.groupValues
        ?.get(1)

/**
 * onRegistrationFailure receives every exception thrown while registration is started or
 * refreshed, and does nothing by default.
 */
class PjsipSipMediaAdapter(
    private val endpoint: PjsipEndpointLifecycle,
    private val account: PjsipAccountRuntime,
    private val onRegistrationFailure: (Throwable) -> Unit = {},
) : SipMediaPort, AutoCloseable {
    // There is no replay and the buffer holds 32 events, so tryEmit never suspends; an event is
    // dropped if the buffer is full, and events emitted before anyone collects are lost.
    private val mutableEvents = MutableSharedFlow<SipMediaEvent>(extraBufferCapacity = 32)
    // Holds the ids already reported as ended, busy or unavailable, and doubles as the lock for
    // all mutable state here. Entries are removed only when an id reappears on an idle Incoming or
    // a pending Connecting, and the whole set is cleared by unregister.
    private val terminalCalls = linkedSetOf<Long>()
    // Starts as Rejected so collectors see "not registered" until register runs.
    private val mutableRegistration = MutableStateFlow<RegistrationResult>(RegistrationResult.Rejected("Die sichere Anmeldung wurde noch nicht gestartet."))
    val registration: StateFlow<RegistrationResult> = mutableRegistration.asStateFlow()

    private var currentCredentials: SipAccountCredentials? = null
    // registered means the account was created and dialing is allowed; it is cleared by a network
    // change or a lost registration.
    private var registered = false
    // Set only by the RegistrationEstablished callback; it decides whether a repeated register
    // reports Registered or Pending.
    private var registrationConfirmed = false
    // True between starting a create or refresh and the next registration callback.
    private var registrationPending = false
    private var outgoingCallPending = false
    private var incomingCallId: Long? = null
    private var activeCallId: Long? = null

    override val events: Flow<SipMediaEvent> = mutableEvents.asSharedFlow()

    init {
        account.setEventListener(::onRuntimeEvent)
    }

    override suspend fun register(credentials: SipAccountCredentials): RegistrationResult {
        // Blank fields are rejected before any runtime call or state change.
        if (credentials.server.isBlank() || credentials.username.isBlank() || credentials.password.isBlank()) {
            return RegistrationResult.Rejected("Die Zugangsdaten sind unvollständig.")
        }
        // A null from the policy means the server cannot be used securely, so nothing is started.
        val normalizedServer = SecureSipTransportPolicy.normalizedServer(credentials.server)
            ?: return RegistrationResult.Rejected(
                "Die sichere Telefonieverbindung ist nicht korrekt eingerichtet.",
            )
        return synchronized(terminalCalls) {
            // The number is dropped, so stored and incoming credentials that differ only there
            // compare equal below.
            val secureCredentials = credentials.copy(server = normalizedServer, teltedorNumber = null)
            return@synchronized when {
                // For the same credentials with a registration, attempt or call already under way,
                // nothing is restarted; the result is Registered only once a callback confirmed
                // it.
                currentCredentials == secureCredentials && (registered || registrationPending || hasCallInProgressLocked()) -> {
                    if (registrationConfirmed) RegistrationResult.Registered else RegistrationResult.Pending
                }
                // Different credentials are refused while any call, including a pending outgoing
                // one, is in progress.
                hasCallInProgressLocked() -> RegistrationResult.Rejected(
                    "Beende den aktuellen Anruf, bevor du die Zugangsdaten änderst.",
                )
                currentCredentials != secureCredentials -> {
                    // State is set to Pending before createAccount, and the flow is read
                    // afterwards. A callback delivered on this thread during createAccount can
                    // re-enter the monitor and is already reflected; a callback from another
                    // thread waits for the lock, so Pending is returned.
                    try {
                        endpoint.start()
                        currentCredentials = secureCredentials
                        registered = true
                        registrationConfirmed = false
                        registrationPending = true
                        mutableRegistration.value = RegistrationResult.Pending
                        account.createAccount(secureCredentials)
                        mutableRegistration.value
                    } catch (error: Throwable) {
                        onRegistrationFailure(error)
                        currentCredentials = null
                        registrationPending = false
                        registered = false
                        registrationConfirmed = false
                        RegistrationResult.Rejected("Die sichere Anmeldung konnte nicht gestartet werden.").also {
                            mutableRegistration.value = it
                        }
                    }
                }
                else -> {
                    // Reached for unchanged credentials with no registration, attempt or call, so
                    // only a refresh is sent.
                    try {
                        registrationPending = true
                        mutableRegistration.value = RegistrationResult.Pending
                        account.refreshRegistration()
                        mutableRegistration.value
                    } catch (error: Throwable) {
                        onRegistrationFailure(error)
                        // registrationPending is still true unless a callback ran during the
                        // refresh. If RegistrationLost already published Rejected, that result is
                        // kept; otherwise, including after RegistrationEstablished, the state is
                        // reset.
                        if (registrationPending || mutableRegistration.value !is RegistrationResult.Rejected) {
                            currentCredentials = null
                            registrationPending = false
                            registered = false
                            registrationConfirmed = false
                            RegistrationResult.Rejected("Die sichere Anmeldung konnte nicht gestartet werden.").also {
                                mutableRegistration.value = it
                            }
                        } else {
                            mutableRegistration.value
                        }
                    }
                }
            }
        }
    }

    // Needs a confirmed registration first, then forces another refresh and reports its outcome.
    // The lock is released between the two steps, so the call-in-progress check is repeated.
    suspend fun registerForIncomingCall(credentials: SipAccountCredentials): RegistrationResult {
        val basicRegistration = register(credentials)
        if (basicRegistration != RegistrationResult.Registered) {
            return basicRegistration
        }
        return synchronized(terminalCalls) {
            if (hasCallInProgressLocked()) {
                // While a call is in progress the registration is left pending instead of refreshed.
                registered = false
                registrationConfirmed = false
                mutableRegistration.value = RegistrationResult.Pending
                RegistrationResult.Pending
            } else try {
                registrationConfirmed = false
                registrationPending = true
                mutableRegistration.value = RegistrationResult.Pending
                account.refreshRegistration()
                mutableRegistration.value
            } catch (error: Throwable) {
                // The published state falls back to the earlier registration, while the caller is
                // told that the refresh failed.
                registrationConfirmed = registered
                registrationPending = false
                mutableRegistration.value = if (registered) {
                    RegistrationResult.Registered
                } else {
                    RegistrationResult.Rejected("Die sichere Anmeldung konnte nicht erneuert werden.")
                }
                onRegistrationFailure(error)
                RegistrationResult.Rejected("Die sichere Anmeldung konnte nicht erneuert werden.")
            }
        }
    }

    override suspend fun unregister() {
        // The id is captured before the account is destroyed, so a CallEnded can still be emitted
        // for it.
        val callIdToClear = synchronized(terminalCalls) { incomingCallId ?: activeCallId }
        try {
            account.destroyAccount()
        } catch (_: Throwable) {
            // Failures are ignored so that the local state below is always reset.
        }
        // This must run before incomingCallId and activeCallId are cleared below; otherwise
        // terminal() would see an unknown id and emit nothing.
        callIdToClear?.let { onRuntimeEvent(PjsipRuntimeEvent.Ended(it)) }
        synchronized(terminalCalls) {
            registered = false
            registrationConfirmed = false
            registrationPending = false
            mutableRegistration.value = RegistrationResult.Rejected("Die sichere Anmeldung wurde beendet.")
            currentCredentials = null
            outgoingCallPending = false
            incomingCallId = null
            activeCallId = null
            terminalCalls.clear()
        }
        // The endpoint is stopped only after all local state is reset.
        endpoint.stop()
    }

    override suspend fun startTeltedorCall(target: TeltedorDialTarget): CallInitiationResult =
        startDestination(target.destinationUri)

    // The check and the outgoingCallPending reservation happen under one lock, so a concurrent
    // start or an incoming call sees a call in progress; makeCall runs outside the lock.
    private fun startDestination(destinationUri: String): CallInitiationResult {
        val rejection = synchronized(terminalCalls) {
            when {
                !registered -> "Zum Anrufen muss das Telefon sicher angemeldet sein."
                hasCallInProgressLocked() -> "Es läuft bereits ein anderer Anruf."
                else -> {
                    outgoingCallPending = true
                    null
                }
            }
        }
        if (rejection != null) return CallInitiationResult.Rejected(rejection)
        return try {
            account.makeCall(destinationUri)
            CallInitiationResult.Started
        } catch (error: Throwable) {
            // The reservation is released so that a failed dial does not block later calls or
            // registration changes.
            synchronized(terminalCalls) { outgoingCallPending = false }
            CallInitiationResult.Rejected("Der freigegebene Anruf konnte nicht gestartet werden.")
        }
    }

    override suspend fun endActiveCall(): CallControlResult {
        if (!hasCallInProgress()) return CallControlResult.Rejected("Es läuft kein Anruf.")
        // With only an outgoing call pending there is no id yet, so no CallEnded is emitted here
        // and the state waits for runtime callbacks.
        val callIdToClear = synchronized(terminalCalls) { incomingCallId ?: activeCallId }
        return try {
            account.endCall()
            // A later runtime Ended for the same id is dropped by terminal(), because the id is
            // then in terminalCalls.
            callIdToClear?.let { onRuntimeEvent(PjsipRuntimeEvent.Ended(it)) }
            CallControlResult.Completed
        } catch (_: Throwable) {
            CallControlResult.Rejected("Der Anruf konnte nicht beendet werden.")
        }
    }

    override suspend fun answerIncomingCall(callId: SipCallId): CallControlResult {
        // Only the id currently held in incomingCallId can be answered; an id that ended or was
        // replaced is refused.
        if (!isCurrentIncomingCall(callId)) {
            return CallControlResult.Rejected("Der eingehende Anruf ist nicht mehr verfügbar.")
        }
        return control("Der eingehende Anruf konnte nicht angenommen werden.") {
            account.answerCall(callId.value)
        }
    }

    override suspend fun declineIncomingCall(callId: SipCallId): CallControlResult {
        if (!isCurrentIncomingCall(callId)) {
            return CallControlResult.Rejected("Der eingehende Anruf ist nicht mehr verfügbar.")
        }
        return control("Der eingehende Anruf konnte nicht abgelehnt werden.") {
            account.declineCall(callId.value)
            // The decline is reported as CallEnded immediately, without waiting for the runtime.
            onRuntimeEvent(PjsipRuntimeEvent.Ended(callId.value))
        }
    }

    override suspend fun setMuted(muted: Boolean): CallControlResult {
        if (!hasCallInProgress()) return CallControlResult.Rejected("Es läuft kein Anruf mit Audio.")
        return control("Die Audioeinstellung konnte nicht geändert werden.") {
            account.setMuted(muted)
        }
    }

    override suspend fun sendDtmf(digit: Char): CallControlResult {
        // Digit validation comes before the call check, so an invalid digit is refused even
        // without a call.
        if (digit !in DTMF_DIGITS) return CallControlResult.Rejected("Dieser Tastenton ist ungültig.")
        if (!hasCallInProgress()) return CallControlResult.Rejected("Es läuft kein Anruf mit Audio.")
        return control("Der Tastenton konnte nicht gesendet werden.") {
            account.sendDtmf(digit)
        }
    }

    // Unlike the other controls, this is not gated on a call in progress.
    override suspend fun notifyNetworkChanged(): CallControlResult {
        return control(
            "Die Netzwerkverbindung des Anrufs konnte nicht aktualisiert werden.",
        ) {
            // Registration is marked Pending without touching credentials, so dialing is refused
            // until RegistrationEstablished sets registered again.
            synchronized(terminalCalls) {
                if (currentCredentials != null) {
                    registered = false
                    registrationConfirmed = false
                    mutableRegistration.value = RegistrationResult.Pending
                }
            }
            account.notifyNetworkChanged()
            mutableEvents.tryEmit(SipMediaEvent.NetworkChanged)
        }
    }

    // Only the endpoint is closed; registration and call state are left as they are.
    override fun close() = endpoint.close()

    // Shared wrapper that turns any exception from action into Rejected with the given user-facing
    // message.
    private fun control(message: String, action: () -> Unit): CallControlResult = try {
        action()
        CallControlResult.Completed
    } catch (error: Throwable) {
        // Only the root exception type and a PJSIP status code are logged, not the full message.
        val root = generateSequence(error) { it.cause }.last()
        // A root message containing "Code: 42" logs "(Code: 42)"; a message that matches neither
        // form logs "(unknown)".
        val code = Regex("""(?:PJSIP|PJ)_[A-Z_]+|Code: *[0-9]+""")
            .find(root.message.orEmpty())
            ?.value
            ?: "unknown"
        Log.w("TelteDorSip", "Call control failed: ${root.javaClass.simpleName} ($code)")
        CallControlResult.Rejected(message)
    }

    // All decisions and state changes happen under the lock; emission and the ringing response
    // happen after it is released.
    internal fun onRuntimeEvent(runtimeEvent: PjsipRuntimeEvent) {
        val event = synchronized(terminalCalls) { when (runtimeEvent) {
            is PjsipRuntimeEvent.Incoming -> {
                // While idle, an earlier terminal record for this id is forgotten, so a reused id
                // can ring again. While a call is in progress, the incoming call is ignored and is
                // never rung.
                if (!hasCallInProgressLocked()) terminalCalls.remove(runtimeEvent.callId)
                if (runtimeEvent.callId in terminalCalls || hasCallInProgressLocked()) null else {
                    incomingCallId = runtimeEvent.callId
                    SipMediaEvent.IncomingCall(
                        SipCallId(runtimeEvent.callId),
                        runtimeEvent.callerNumber,
                    )
                }
            }
            is PjsipRuntimeEvent.Connecting -> {
                // A reused id is forgotten only while an outgoing call is pending. Connecting is
                // ignored while an incoming call exists, or when a different id is already active.
                if (outgoingCallPending) terminalCalls.remove(runtimeEvent.callId)
                if (runtimeEvent.callId in terminalCalls || incomingCallId != null) null else {
                    if (activeCallId == null || activeCallId == runtimeEvent.callId) {
                        outgoingCallPending = false
                        activeCallId = runtimeEvent.callId
                        SipMediaEvent.CallConnecting(SipCallId(runtimeEvent.callId))
                    } else null
                }
            }
            is PjsipRuntimeEvent.Active -> if (
                runtimeEvent.callId in terminalCalls || (
                    incomingCallId != runtimeEvent.callId &&
                        activeCallId != runtimeEvent.callId &&
                        !outgoingCallPending
                    )
            ) null else {
                // Active is accepted for the current incoming or active id, or for any id while an
                // outgoing call is pending; it then becomes the single active call.
                outgoingCallPending = false
                incomingCallId = null
                activeCallId = runtimeEvent.callId
                SipMediaEvent.CallActive(
                    SipCallId(runtimeEvent.callId),
                    if (runtimeEvent.mediaActive) {
                        SipMediaStatus.ACTIVE
                    } else {
                        SipMediaStatus.NEGOTIATING
                    },
                )
            }
            is PjsipRuntimeEvent.Ended -> terminal(
                runtimeEvent.callId,
                SipMediaEvent::CallEnded,
            )
            is PjsipRuntimeEvent.Busy -> terminal(
                runtimeEvent.callId,
                SipMediaEvent::CallBusy,
            )
            is PjsipRuntimeEvent.Unavailable -> terminal(
                runtimeEvent.callId,
                SipMediaEvent::CallUnavailable,
            )
            // A confirmed registration also restores registered after a network change had cleared
            // it.
            PjsipRuntimeEvent.RegistrationEstablished -> {
                registered = true
                registrationConfirmed = true
                registrationPending = false
                mutableRegistration.value = RegistrationResult.Registered
                SipMediaEvent.RegistrationEstablished
            }
            PjsipRuntimeEvent.RegistrationLost -> {
                registered = false
                registrationConfirmed = false
                registrationPending = false
                mutableRegistration.value =
                    RegistrationResult.Rejected("Die sichere Anmeldung ist fehlgeschlagen.")
                SipMediaEvent.RegistrationLost
            }
            // Failure details are never passed on; subscribers get only a fixed diagnostic text.
            PjsipRuntimeEvent.NetworkChanged -> SipMediaEvent.NetworkChanged
            is PjsipRuntimeEvent.Failure -> SipMediaEvent.Diagnostic("Secure SIP operation failed")
        }
        }
        // A null result means the callback was a duplicate, stale or ignored, and nothing is
        // emitted.
        if (event != null) mutableEvents.tryEmit(event)
        if (event is SipMediaEvent.IncomingCall) {
            try {
                // Ringing is sent only after IncomingCall is emitted. A failure adds a diagnostic
                // but keeps incomingCallId, so the call can still be answered or declined.
                account.ringIncomingCall(event.callId.value)
            } catch (_: Throwable) {
                mutableEvents.tryEmit(SipMediaEvent.Diagnostic("Incoming ringing response failed"))
            }
        }
    }

    // Must be called with the lock held. For example, Ended(7) with activeCallId 7 adds 7 to
    // terminalCalls, clears the call state and returns CallEnded(7); a second Ended(7) returns
    // null.
    private fun terminal(
        callId: Long,
        event: (SipCallId) -> SipMediaEvent,
    ): SipMediaEvent? {
        if (callId in terminalCalls || !isKnownCallLocked(callId)) return null
        terminalCalls += callId
        clearCallIfMatches(callId)
        return event(SipCallId(callId))
    }

    private fun nonTerminal(
        callId: Long,
        event: (SipCallId) -> SipMediaEvent,
    ): SipMediaEvent? {
        if (callId in terminalCalls) return null
        return event(SipCallId(callId))
    }

    private fun hasCallInProgress(): Boolean = synchronized(terminalCalls) {
        hasCallInProgressLocked()
    }

    // Any one of the three markers counts as busy for dialing, registration changes and audio
    // controls.
    private fun hasCallInProgressLocked(): Boolean = outgoingCallPending ||
        incomingCallId != null ||
        activeCallId != null

    // While an outgoing call is pending, any id is accepted, because its id may not have been
    // recorded yet.
    private fun isKnownCallLocked(callId: Long): Boolean = outgoingCallPending ||
        incomingCallId == callId || activeCallId == callId

    private fun isCurrentIncomingCall(callId: SipCallId): Boolean =
        synchronized(terminalCalls) { incomingCallId == callId.value }

    private fun clearCallIfMatches(callId: Long) {
        // A match clears all three markers, not just the matching one, since at most one call is
        // tracked.
        if (outgoingCallPending || incomingCallId == callId || activeCallId == callId) {
            incomingCallId = null
            activeCallId = null
            outgoingCallPending = false
        }
    }

    private companion object {
        /**
         * The sixteen characters accepted as DTMF tones.
         */
        const val DTMF_DIGITS = "0123456789*#ABCD"
    }
}
