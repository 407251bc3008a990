/*
 * Runs SIP registration rounds one at a time on a loop fed by a conflated request channel, which
 * the public signals and a Registered-to-Rejected transition feed. Each round reads credentials
 * and network, publishes status, and connects, retrying every five seconds while enrolled, online
 * and not Registered.
 */
package app.teltedor.participant

import app.teltedor.participant.sip.RegistrationResult
import app.teltedor.participant.sip.SipAccountCredentials
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Serializes SIP connection rounds and retries rejected registrations while online. */
internal class SipRegistrationRecovery(
    scope: CoroutineScope,
    private val registration: StateFlow<RegistrationResult>,
    private val credentials: () -> SipAccountCredentials?,
    private val networkAvailable: () -> Boolean,
    private val connect: (SipAccountCredentials, forIncomingCalls: Boolean) -> Unit,
    private val invalidateNetwork: () -> Unit,
) {
    /**
     * Conflated, so signals sent while a round runs collapse into one pending request.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)
    private val mutableStatus = MutableStateFlow(SipConnectionStatus.SETUP_REQUIRED)
    val status: StateFlow<SipConnectionStatus> = mutableStatus.asStateFlow()
    /**
     * Cleared only when connect actually runs, so a refresh asked for while offline is kept for
     * the next attempt.
     */
    private val refreshRequested = AtomicBoolean()
    private val networkChanged = AtomicBoolean()
    private var enrolled = false
    private var online = false

    init {
        scope.launch {
            // Collecting a StateFlow first emits its current value, so starting previous from it
            // makes that emission trigger nothing.
            var previous = registration.value
            registration.collect { result ->
                publish()
                // Only a Registered to Rejected transition requests a new round; a rejection
                // following any other result does not.
                if (previous == RegistrationResult.Registered && result is RegistrationResult.Rejected) {
                    requests.trySend(Unit)
                }
                previous = result
            }
        }
        scope.launch {
            // Queues the first round so registration starts without waiting for a caller.
            requests.send(Unit)
            while (true) {
                requests.receive()
                while (true) {
                    val account = credentials()
                    enrolled = account != null
                    online = networkAvailable()
                    // Consumed once per round, so several networkChanged calls between rounds
                    // invalidate only once.
                    if (networkChanged.getAndSet(false)) invalidateNetwork()
                    publish()
                    if (account == null || !online) break
                    val refresh = refreshRequested.getAndSet(false)
                    try {
                        connect(account, refresh)
                        // Only after a connect that returned, so a thrown error stays shown.
                        publish()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        mutableStatus.value = SipConnectionStatus.REGISTRATION_FAILED
                    }
                    // For example, a Rejected result waits five seconds and loops, while losing
                    // the network ends the loop until the next request.
                    if (!(enrolled && online && registration.value != RegistrationResult.Registered)) break
                    // Retry after the interval unless a new request arrives first.
                    withTimeoutOrNull(5_000L) { requests.receive() }
                }
            }
        }
    }

    fun resume() {
        refreshRequested.set(true)
        requests.trySend(Unit)
    }

    fun networkChanged() {
        networkChanged.set(true)
        requests.trySend(Unit)
    }

    fun credentialsChanged() {
        requests.trySend(Unit)
    }

    private fun publish() {
        mutableStatus.value = when {
            !enrolled -> SipConnectionStatus.SETUP_REQUIRED
            !online -> SipConnectionStatus.OFFLINE
            else -> SipConnectionStatus.CONNECTING.afterRegistration(registration.value)
        }
    }
}
