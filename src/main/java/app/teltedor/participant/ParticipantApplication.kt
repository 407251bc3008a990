/*
 * Sets up process-wide SIP call handling when the app starts: diagnostics, a registration recovery
 * helper, a default-network callback and a collector for every SIP media event. Network callbacks
 * feed registrationRecovery, which runs on its own single-threaded IO scope. The main-thread scope
 * runs event collection and delayed call dismissal. Call-teardown steps pass through cleanup so
 * that one failing step cannot stop the others.
 */
package app.teltedor.participant

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.sip.SecureSipTransportPolicy
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ParticipantApplication : Application() {
    internal val audioRouter by lazy { CallAudioRouter(this) }
    /**
     * Available and lost networks are reported as network changes, while capability changes are
     * forwarded as credential changes.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = registrationRecovery.networkChanged()
        override fun onLost(network: Network) = registrationRecovery.networkChanged()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            registrationRecovery.credentialsChanged()
    }

    override fun onCreate() {
        super.onCreate()
        ParticipantDiagnostics.initialize(this)
        // Touching the lazy property starts registration recovery right away.
        registrationRecovery
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(networkCallback)
        ParticipantIncomingNotification.clear(this)
        // UNDISPATCHED starts collecting before onCreate returns, so events emitted during startup
        // are not missed; the collector receives this coroutine's scope.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ParticipantSipRuntime.client.events.collect(ParticipantCallEventCollector(this, this@ParticipantApplication))
        }
    }

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates. Any other exception is
     * logged and reported as CALL_CLEANUP rather than thrown, so callers can chain several cleanup
     * steps independently.
     */
    internal fun cleanup(action: () -> Unit) {
        try {
            action()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.w("ParticipantSip", "Call cleanup failed: ${cause.javaClass.simpleName}")
            ParticipantDiagnostics.handled(DiagnosticFailure.CALL_CLEANUP, cause)
        }
    }

    /**
     * SupervisorJob keeps one failed child, such as a dismissal delay, from cancelling the rest of
     * the scope. Main.immediate runs work inline when the caller is already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The recovery scope uses limitedParallelism(1), so its work runs one task at a time.
     * credentials yields null unless the stored server equals the single configured address.
     */
    internal val registrationRecovery by lazy {
        val credentialSource = AndroidKeystoreSipCredentialStore(this)
        SipRegistrationRecovery(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)),
            registration = ParticipantSipRuntime.client.registration,
            credentials = { credentialSource.load()?.takeIf { it.server == "sips://${BuildConfig.SIP_HOST}:${SecureSipTransportPolicy.tlsPort}" } },
            networkAvailable = { hasInternetConnection(this) },
            connect = { credentials, forIncomingCalls ->
                // Register only while the stored credentials still match the requested ones.
                synchronized(ParticipantPushRegistration) {
                    // The check and the registration run under the same monitor, so credentials
                    // replaced in the meantime are not registered.
                    if (credentialSource.load() == credentials) {
                        if (forIncomingCalls) {
                            ParticipantSipRuntime.client.registerForIncomingCall(credentials)
                        } else {
                            ParticipantSipRuntime.client.register(credentials)
                        }
                    }
                }
            },
            invalidateNetwork = { ParticipantSipRuntime.client.networkChanged() },
        )
    }
}

/**
 * Returns null when no incoming call is recorded, the approved contact's name when the number
 * matches one, and otherwise the raw number.
 */
fun incomingCallerLabel(context: Context): String? {
    val number = ParticipantSipRuntime.incomingCallerNumber ?: return null
    return ParticipantLocalStore(context).contacts().approvedContact(number)?.name ?: number
}
