/*
 * Exposes a blocking SIP client that forwards each registration, dialing and call-control request
 * to a PjsipSipMediaAdapter on one dedicated worker thread. The caller waits for each result.
 * Event and registration flows are passed straight through from the adapter. The client remembers
 * the server of the last registration that was not rejected, and dialing builds its target from
 * it. Failures whose root cause is a reflection, linkage or cast error are reported to the
 * constructor callback.
 */
package app.teltedor.participant.pjsip

import android.util.Log

import app.teltedor.participant.sip.CallControlResult
import app.teltedor.participant.sip.CallInitiationResult
import app.teltedor.participant.sip.TeltedorDialTarget
import app.teltedor.participant.sip.RegistrationResult
import app.teltedor.participant.sip.SipAccountCredentials
import app.teltedor.participant.sip.SipCallId
import app.teltedor.participant.sip.SipMediaEvent

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

private const val TAG = "TelteDorSip"

internal class ParticipantSipClient(
    private val onUnexpectedFailure: (Throwable) -> Unit = {},
) {
    // Written on the worker thread inside nativeCall but read on the caller's thread in
    // dialTeltedorNumber, so it is volatile for cross-thread visibility.
    @Volatile
    private var registeredServer: String? = null

    // All native calls run one at a time on a single dedicated worker thread.
    private val nativeExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "TelteDor-SIP") }

    private val adapter = PjsipSipMediaAdapter(
        endpoint = PjsipEndpointLifecycle(ReflectivePjsipRuntime()),
        account = ReflectivePjsipAccountRuntime(),
        onRegistrationFailure = { throwable ->
            reportStructuralFailure(throwable)
            val failure = generateSequence(throwable) { it.cause }.last()
            val errorCode = Regex("(?:PJSIP|PJ)_[A-Z_]+|Code: *[0-9]+")
                .find(failure.message ?: "")?.value ?: "unknown"
            Log.w(
                TAG,
                "Registration failed: ${failure::class.java.simpleName} ($errorCode); " +
                    failure.stackTrace.take(6).joinToString { "${it.className}.${it.methodName}:${it.lineNumber}" },
            )
        },
    )

    val events: Flow<SipMediaEvent>
        get() = adapter.events
    val registration: StateFlow<RegistrationResult>
        get() = adapter.registration

    /**
     * Reports reflection, linkage and cast failures found at the root of the
     * cause chain to [onUnexpectedFailure]; errors thrown by the callback are ignored.
     */
    private fun reportStructuralFailure(throwable: Throwable) {
        // Walks cause links to the innermost throwable, so an ExecutionException wrapping a
        // ClassCastException is judged by the cast error.
        val failure = generateSequence(throwable) { it.cause }.last()
        if (
            failure is ReflectiveOperationException ||
            failure is LinkageError ||
            failure is ClassCastException
        ) {
            // Errors thrown by the callback are swallowed so that reporting never replaces the
            // original failure.
            runCatching { onUnexpectedFailure(failure) }
        }
    }

    private fun <T> nativeCall(operation: suspend () -> T): T =
        try {
            // runBlocking lets suspend adapter functions run on the worker, and get() blocks the
            // caller until they finish. This must not be invoked from the worker thread itself,
            // because get() would wait on a task queued behind the current one.
            nativeExecutor.submit(Callable { runBlocking { operation() } }).get()
        } catch (error: ExecutionException) {
            reportStructuralFailure(error)
            // The ExecutionException is rethrown unchanged, so callers see the adapter's error as
            // its cause.
            throw error
        }

    fun register(credentials: SipAccountCredentials): RegistrationResult = nativeCall {
        adapter.register(credentials).also {
            // A Rejected result leaves the previous server in place.
            if (it !is RegistrationResult.Rejected) registeredServer = credentials.server
        }
    }

    fun registerForIncomingCall(credentials: SipAccountCredentials): RegistrationResult = nativeCall {
        adapter.registerForIncomingCall(credentials).also {
            if (it !is RegistrationResult.Rejected) registeredServer = credentials.server
        }
    }

    fun dialTeltedorNumber(number: String): CallInitiationResult {
        // Before any registration the server is empty. An invalid number is rejected here without
        // a task being queued on the worker.
        val target = TeltedorDialTarget.fromDialedNumber(number, registeredServer.orEmpty())
            ?: return CallInitiationResult.Rejected("Gib eine TelteDor-Nummer mit genau sechs Ziffern ein.")
        return nativeCall { adapter.startTeltedorCall(target) }
    }

    fun answer(callId: SipCallId): CallControlResult {
        Log.i(TAG, "Answer requested: slot=${callId.value}")
        return nativeCall { adapter.answerIncomingCall(callId) }.also {
            Log.i(TAG, "Answer result: slot=${callId.value}, ${it::class.java.simpleName}")
        }
    }

    fun decline(callId: SipCallId): CallControlResult {
        Log.i(TAG, "Decline requested")
        return nativeCall { adapter.declineIncomingCall(callId) }.also {
            Log.i(TAG, "Decline result: ${it::class.java.simpleName}")
        }
    }
    fun end(): CallControlResult = nativeCall { adapter.endActiveCall() }
    fun setMuted(muted: Boolean): CallControlResult = nativeCall { adapter.setMuted(muted) }
    fun sendDtmf(digit: Char): CallControlResult = nativeCall { adapter.sendDtmf(digit) }
    fun networkChanged(): CallControlResult = nativeCall { adapter.notifyNetworkChanged() }

    fun logout() {
        nativeCall { adapter.unregister() }
        // Cleared only after unregister returns; if it throws, the old server stays recorded.
        registeredServer = null
    }

}
