/*
 * Drives the participant's main Compose screen and connects it to the SIP client, call coordinator
 * and registration recovery, which live on shared runtime and application objects. ParticipantApp
 * keeps every piece of UI state in remembered variables and hands helpers setter lambdas so they
 * can write results back. SIP events flow through SipEventCollector, deep-link intents start
 * enrollment, and each resume starts a contact sync. The blocking helpers run on background
 * executors and post results back with runOnUiThread, which happens only when the context is an
 * Activity. Contact and own-number writes take a lock on ParticipantPushRegistration and re-check
 * the stored credentials first, so a result for a replaced account is not written.
 */
package app.teltedor.participant

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.teltedor.participant.call.CallCoordinator
import app.teltedor.participant.call.CallEvent
import app.teltedor.participant.call.CallState
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.pjsip.EnrollmentLinkClient
import app.teltedor.participant.pjsip.ParticipantSipClient
import app.teltedor.participant.sip.CallControlResult
import app.teltedor.participant.sip.CallInitiationResult
import app.teltedor.participant.sip.EnrollmentFailure
import app.teltedor.participant.sip.EnrollmentFailureReason
import app.teltedor.participant.sip.SecureSipTransportPolicy
import app.teltedor.participant.sip.SipAccountCredentials
import app.teltedor.participant.sip.SipCallId
import app.teltedor.participant.sip.SipMediaEvent
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root composable holding all screen state. Every value is remembered without keys, so initial
 * reads such as credentialStore.load() happen once per composition, and later changes arrive only
 * through the setter lambdas passed to effects and MainContent.
 */
@Composable
private fun ParticipantApp(
    intent: Intent,
    permissions: CallPermissionState,
    requestPermission: (String) -> Unit,
) {
    val context = LocalContext.current
    // The coordinator, client and reconciler are shared instances on ParticipantSipRuntime, so
    // they outlive this composition and remember only caches the reference.
    val coordinator = remember { ParticipantSipRuntime.coordinator }
    val sipClient = remember { ParticipantSipRuntime.client }
    val eventReconciler = remember { ParticipantSipRuntime.reconciler }
    // Seeded from the coordinator so a recreated screen shows the current call state instead of a
    // default.
    var state by remember { mutableStateOf(coordinator.state) }
    // Starts from the stored account; the deep-link enrollment effect below and the phone reset
    // change it afterwards.
    var enrollmentStatus by remember { mutableStateOf(if (AndroidKeystoreSipCredentialStore(context.applicationContext).load() != null) "Status: eingerichtet" else "Status: nicht eingerichtet") }
    // Peer number and incoming call are read from the runtime so a call that was in progress when
    // the activity was recreated is shown again.
    var peerNumber by remember { mutableStateOf(ParticipantSipRuntime.callPeerNumber) }
    var incomingCall by remember { mutableStateOf(ParticipantSipRuntime.incomingCall) }
    var enrollmentAttempt by remember { mutableStateOf(0) }
    var enrollmentFailure by remember { mutableStateOf<EnrollmentFailureReason?>(null) }
    var dialStatus by remember { mutableStateOf<String?>(null) }
    val localStore = remember { ParticipantLocalStore(context.applicationContext) }
    var callHistory by remember { mutableStateOf(localStore.callHistory()) }
    val credentialStore = remember { AndroidKeystoreSipCredentialStore(context.applicationContext) }
    var ownNumber by remember { mutableStateOf(credentialStore.load()?.teltedorNumber) }
    var enrolled by remember { mutableStateOf(credentialStore.load() != null) }
    // A null decision means the user has not chosen yet, which together with enrolled makes the
    // consent dialog appear.
    var diagnosticConsent by remember { mutableStateOf(DiagnosticConsentStore(context.applicationContext).decision) }
    var requestDiagnosisConsent by remember { mutableStateOf(false) }
    var diagnosisConsentClosed by remember { mutableStateOf(false) }
    var diagnosisConsentError by remember { mutableStateOf<String?>(null) }
    var localReset by remember { mutableStateOf(ResetStatus.IDLE) }
    val recovery = remember {
        (context.applicationContext as ParticipantApplication).registrationRecovery
    }
    val connectionStatus by recovery.status.collectAsState()
    var contacts by remember { mutableStateOf(localStore.contacts()) }
    var muted by remember { mutableStateOf(false) }
    val audioRouter = remember {
        (context.applicationContext as ParticipantApplication).audioRouter
    }
    val speakerphone by audioRouter.speakerphone.collectAsState()
    var controlStatus by remember { mutableStateOf<String?>(null) }
    val outgoingEntryIdState = remember { mutableStateOf<String?>(null) }
    var outgoingEntryId by outgoingEntryIdState
    // These two maps are kept as MutableState objects rather than delegated vars because
    // SipEventCollector receives them directly and reads and replaces the maps itself across
    // events.
    val historyIds = remember { mutableStateOf(emptyMap<SipCallId, String>()) }
    val callStartedAt = remember { mutableStateOf(emptyMap<SipCallId, Long>()) }
    val scope = rememberCoroutineScope()
    var contactStatus by remember { mutableStateOf<String?>(null) }

    // Keyed on the remembered client, so this runs once per composition. A pending incoming call
    // stored on the runtime is first replayed through the reconciler so state matches it, then
    // collect suspends for as long as the composable stays on screen.
    LaunchedEffect(sipClient) {
        ParticipantSipRuntime.incomingCall?.let { call ->
            incomingCall = call
            state = eventReconciler.accept(SipMediaEvent.IncomingCall(call))
        }
        sipClient.events.collect(
            SipEventCollector(
                pendingOutgoingHistoryId = outgoingEntryIdState,
                incomingCall = { value -> incomingCall = value },
                peerNumber = { value -> peerNumber = value },
                controlStatus = { value -> controlStatus = value },
                context = context,
                callHistoryIds = historyIds,
                activeCallStartedAt = callStartedAt,
                localStore = localStore,
                callHistory = { value -> callHistory = value },
                audioRouter = audioRouter,
                muted = { value -> muted = value },
                state = { value -> state = value },
                eventReconciler = eventReconciler,
            ),
        )
    }

    // Whenever state changes to ENDED, BUSY or UNAVAILABLE, audio routing is reset and mute and
    // the control message are cleared, so the next call starts with default audio settings.
    LaunchedEffect(state) {
        if (state == CallState.ENDED || state == CallState.BUSY || state == CallState.UNAVAILABLE) {
            audioRouter.reset()
            muted = false
            controlStatus = null
        }
    }

    // On first composition an already stored account gets one connection retry, with the same
    // checks as the retry button.
    LaunchedEffect(sipClient) {
        if (credentialStore.load() != null) {
            retryConnection(
                credentialStore = credentialStore,
                recovery = recovery,
                context = context,
                localStore = localStore,
                contacts = { value -> contacts = value },
                contactStatus = { value -> contactStatus = value },
                ownNumber = { value -> ownNumber = value },
            )
        }
    }
    // Needs the hosting ComponentActivity's lifecycle. The observer starts a contact sync on IO at
    // every resume while credentials exist, and it is removed on dispose so it does not outlive
    // the composition.
    DisposableEffect(localStore) {
        val owner = context as ComponentActivity
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Credentials are read at resume time. syncContacts compares them with the store
                // again before writing, so an account replaced during the request keeps its own
                // contacts.
                credentialStore.load()?.let { credentials ->
                    scope.launch(Dispatchers.IO) {
                        syncContacts(
                            credentialStore = credentialStore,
                            localStore = localStore,
                            context = context,
                            contacts = { value -> contacts = value },
                            contactStatus = { value -> contactStatus = value },
                            credentials = credentials,
                        )
                    }
                }
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Reruns when the intent changes or enrollmentAttempt is incremented through
    // onEnrollmentAttemptIncrement, which retries the same link. An intent without a data string
    // does nothing.
    LaunchedEffect(intent, enrollmentAttempt) {
        val deepLink = intent.dataString ?: return@LaunchedEffect
        enrollmentFailure = null
        enrollmentStatus = "Status: Einrichtung läuft…"
        withContext(Dispatchers.IO) {
            // runCatching turns any throwable from setupEnrollment into a Result, and onSuccess
            // and onFailure then run back on the effect's own context, not on IO.
            runCatching { setupEnrollment(deepLink, credentialStore, localStore) }
        }.onSuccess { credentials ->
            enrolled = true
            ownNumber = credentials.teltedorNumber
            contacts = localStore.contacts()
            enrollmentStatus = "Status: eingerichtet"
            // Registration recovery is resumed before the post-enrollment sync, and
            // credentialsChanged is called only after that sync has finished.
            recovery.resume()
            withContext(Dispatchers.IO) {
                syncAfterEnrollment(
                    credentials = credentials,
                    context = context,
                    recovery = recovery,
                    credentialStore = credentialStore,
                    localStore = localStore,
                    contacts = { value -> contacts = value },
                    contactStatus = { value -> contactStatus = value },
                )
            }
            recovery.credentialsChanged()
        }.onFailure { error ->
            val reason = (error as? EnrollmentFailure)?.reason
                ?: EnrollmentFailureReason.SERVICE_UNAVAILABLE
            enrollmentFailure = reason
            enrollmentStatus = "Status: ${reason.userMessage}"
            // Recovery is notified on failure too, so it re-reads whatever credentials are stored
            // after the failed attempt.
            recovery.credentialsChanged()
        }
    }

    ParticipantTheme {
        // The consent dialog appears only with no active call (OFFLINE) and no local reset in
        // progress, and only if it was requested or the user is enrolled, undecided and has not
        // dismissed it. For example, enrolled with a null decision and closed false shows it, and
        // a saved decision sets closed to true and hides it.
        if (
            state == CallState.OFFLINE
            && (
                requestDiagnosisConsent
                || (enrolled && diagnosticConsent == null && !diagnosisConsentClosed)
            )
            && localReset == ResetStatus.IDLE
        ) {
            DiagnosisConsentDialog(
                error = diagnosisConsentError,
                onDecision = { consent ->
                    saveDiagnosticConsent(
                        context = context,
                        setDiagnosticConsent = { value -> diagnosticConsent = value },
                        setRequestDiagnosisConsent = { value -> requestDiagnosisConsent = value },
                        setDiagnosisConsentClosed = { value -> diagnosisConsentClosed = value },
                        setDiagnosisConsentError = { value -> diagnosisConsentError = value },
                        consent = consent,
                    )
                },
            )
        }

        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // State goes down as plain values, and each on… lambda writes back into one of this
            // composable's variables, so changes made in MainContent recompose this whole tree.
            MainContent(
                permissions = permissions,
                requestPermission = requestPermission,
                state = state,
                peerNumber = peerNumber,
                contacts = contacts,
                muted = muted,
                speakerphone = speakerphone,
                controlStatus = controlStatus,
                context = context,
                sipClient = sipClient,
                coordinator = coordinator,
                audioRouter = audioRouter,
                connectionStatus = connectionStatus,
                enrollmentStatus = enrollmentStatus,
                enrollmentFailure = enrollmentFailure,
                callHistory = callHistory,
                dialStatus = dialStatus,
                contactStatus = contactStatus,
                ownNumber = ownNumber,
                diagnosticConsent = diagnosticConsent,
                diagnosisConsentError = diagnosisConsentError,
                enrolled = enrolled,
                localReset = localReset,
                localStore = localStore,
                credentialStore = credentialStore,
                recovery = recovery,
                scope = scope,
                incomingCall = incomingCall,
                outgoingEntryId = outgoingEntryId,
                onLocalReset = { value -> localReset = value },
                onStateSync = { value -> state = value },
                onIncomingCallClear = { incomingCall = null },
                onEnrollmentAttemptIncrement = { enrollmentAttempt++ },
                onDiagnosticConsentUpdate = { consent, requested, dismissed, error ->
                    diagnosticConsent = consent
                    requestDiagnosisConsent = requested
                    diagnosisConsentClosed = dismissed
                    diagnosisConsentError = error
                },
                onRequestDiagnosisConsent = { value -> requestDiagnosisConsent = value },
                onDiagnosisConsentClosed = { value -> diagnosisConsentClosed = value },
                onContactsUpdate = { value -> contacts = value },
                onContactStatusUpdate = { value -> contactStatus = value },
                onControlStatus = { value -> controlStatus = value },
                onStartDial = { number ->
                    startDial(
                        permissions = permissions,
                        dialStatus = { value -> dialStatus = value },
                        connectionStatus = connectionStatus,
                        sipClient = sipClient,
                        context = context,
                        localStore = localStore,
                        peerNumber = { value -> peerNumber = value },
                        state = { value -> state = value },
                        coordinator = coordinator,
                        outgoingEntryId = { value -> outgoingEntryId = value },
                        callHistory = { value -> callHistory = value },
                        number = number,
                    )
                },
                onRetryConnection = {
                    retryConnection(
                        credentialStore = credentialStore,
                        recovery = recovery,
                        context = context,
                        localStore = localStore,
                        contacts = { value -> contacts = value },
                        contactStatus = { value -> contactStatus = value },
                        ownNumber = { value -> ownNumber = value },
                    )
                },
                onCallHistoryUpdate = { value -> callHistory = value },
                onOutgoingEntryIdUpdate = { value -> outgoingEntryId = value },
                onDialStatusUpdate = { value -> dialStatus = value },
                onMutedUpdate = { value -> muted = value },
                onEnrollmentCleared = { ownNumber = null; enrolled = false; enrollmentStatus = "Status: nicht eingerichtet" },
            )
        }
    }
}

/**
 * Stops at the first failed check, microphone permission and then connection, and shows that
 * reason instead of dialing. The dial runs on a new single-thread executor, and its result is
 * handled only when the context is an Activity. Otherwise the result is dropped with no UI update.
 */
internal fun startDial(
    permissions: CallPermissionState,
    dialStatus: (String?) -> Unit,
    connectionStatus: SipConnectionStatus,
    sipClient: ParticipantSipClient,
    context: Context,
    localStore: ParticipantLocalStore,
    peerNumber: (String?) -> Unit,
    state: (CallState) -> Unit,
    coordinator: CallCoordinator,
    outgoingEntryId: (String?) -> Unit,
    callHistory: (List<ParticipantCallHistoryEntry>) -> Unit,
    number: String,
) {
    if (!permissions.microphone) {
        dialStatus("Zum Telefonieren braucht TelteDor Zugriff auf dein Mikrofon. Öffne oben die Berechtigungen.")
        return
    }
    if (!connectionStatus.canCall) {
        dialStatus(connectionStatus.detail)
        return
    }
    val executor = Executors.newSingleThreadExecutor()
    executor.execute {
        val result = sipClient.dialTeltedorNumber(number)
        (context as? Activity)?.runOnUiThread {
            when (result) {
                // History is refreshed only if recordSuccessfulDial returned an entry. The peer
                // number is also stored on the runtime, which is where a recreated screen reads it
                // back. The state shown is whatever the coordinator returns for StartOutgoing.
                CallInitiationResult.Started -> {
                    localStore.recordSuccessfulDial(number)?.let { outgoingEntry ->
                        outgoingEntryId(outgoingEntry.id)
                        callHistory(localStore.callHistory())
                    }
                    ParticipantSipRuntime.callPeerNumber = number
                    peerNumber(number)
                    state(coordinator.dispatch(CallEvent.StartOutgoing))
                    dialStatus(null)
                }
                is CallInitiationResult.Rejected -> dialStatus(result.userMessage)
            }
        }
    }
    // The queued dial still runs; the thread ends after it instead of idling.
    executor.shutdown()
}

/**
 * Missing credentials, an unexpected server or no internet all end in a single credentialsChanged
 * call with no sync. Otherwise recovery resumes, and a background thread syncs push registration
 * and contacts, notifies recovery, and fetches the own number if it is missing.
 */
internal fun retryConnection(
    credentialStore: AndroidKeystoreSipCredentialStore,
    recovery: SipRegistrationRecovery,
    context: Context,
    localStore: ParticipantLocalStore,
    contacts: (List<ParticipantContact>) -> Unit,
    contactStatus: (String?) -> Unit,
    ownNumber: (String?) -> Unit,
) {
    val credentials = credentialStore.load()
    // The stored server must equal one fixed value, and any other server is treated the same as
    // having no credentials.
    if (credentials == null || credentials.server != "sips://${BuildConfig.SIP_HOST}:${SecureSipTransportPolicy.tlsPort}") {
        recovery.credentialsChanged()
        return
    }
    if (!hasInternetConnection(context)) {
        recovery.credentialsChanged()
        return
    }
    recovery.resume()
    val executor = Executors.newSingleThreadExecutor()
    executor.execute {
        ParticipantPushRegistration.sync(context.applicationContext)
        syncContacts(
            credentialStore = credentialStore,
            localStore = localStore,
            context = context,
            contacts = contacts,
            contactStatus = contactStatus,
            credentials = credentials,
        )
        recovery.credentialsChanged()
        // The own number is fetched only when the stored credentials lack it. If the request
        // fails, nothing is stored and no message is shown.
        if (credentials.teltedorNumber == null) {
            runCatching {
                EnrollmentLinkClient(
                    BuildConfig.ENROLLMENT_HOST,
                    BuildConfig.SIP_HOST,
                ).ownNumber(credentials)
            }.onSuccess { number ->
                synchronized(ParticipantPushRegistration) {
                    // Only store the number if the account was not replaced in the meantime.
                    if (credentialStore.load() == credentials) {
                        // copy changes only teltedorNumber and keeps the stored username, password
                        // and server. The check above compares the whole credentials object, so
                        // even a number saved meanwhile by another path blocks this write.
                        credentialStore.save(credentials.copy(teltedorNumber = number))
                        (context as? Activity)?.runOnUiThread {
                            ownNumber(number)
                        }
                    }
                }
            }
        }
    }
    executor.shutdown()
}

/**
 * Fetches contacts for the given credentials and, on success, replaces the local contact list
 * while holding the same ParticipantPushRegistration lock that retryConnection uses. Here only
 * username and password are compared, so a stored credentials record that differs just in
 * teltedorNumber still accepts the result. On failure the stored contacts are kept and only a
 * message is shown.
 */
internal fun syncContacts(
    credentialStore: AndroidKeystoreSipCredentialStore,
    localStore: ParticipantLocalStore,
    context: Context,
    contacts: (List<ParticipantContact>) -> Unit,
    contactStatus: (String?) -> Unit,
    credentials: SipAccountCredentials,
) {
    runCatching {
        EnrollmentLinkClient(
            BuildConfig.ENROLLMENT_HOST,
            BuildConfig.SIP_HOST,
        ).contacts(credentials)
    }.onSuccess { synced ->
        synchronized(ParticipantPushRegistration) {
            // Skip the result if the stored account changed while the request was running.
            val stored = credentialStore.load()
            if (stored == null ||
                stored.username != credentials.username ||
                stored.password != credentials.password
            ) {
                return@synchronized
            }
            // Each contact id gets a "guardian:" prefix, so a synced contact with id 7 is stored
            // as "guardian:7".
            localStore.replaceContacts(
                synced.map { contact ->
                    ParticipantContact(
                        id = "guardian:${contact.id}",
                        name = contact.name,
                        teltedorNumber = contact.teltedorNumber,
                        callAllowed = contact.callAllowed,
                        avatar = contact.avatar,
                        photo = contact.photo,
                        availability = contact.availability,
                    )
                },
            )
            (context as? Activity)?.runOnUiThread {
                // The list is read back from the store rather than taken from the mapped list, so
                // the UI shows exactly what replaceContacts saved.
                contacts(localStore.contacts())
                contactStatus("Kontakte aktualisiert.")
            }
        }
    }.onFailure {
        (context as? Activity)?.runOnUiThread {
            contactStatus("Kontakte konnten nicht aktualisiert werden. Gespeicherte Kontakte bleiben erhalten.")
        }
    }
}

/**
 * Returns true only when an active network exists and declares the INTERNET capability. That
 * capability is declared by the network and not validated, so a captive portal can still return
 * true.
 */
fun hasInternetConnection(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Maps a call-control result to text: Completed gives the caller's success message, and Rejected
 * gives its own userMessage.
 */
private fun CallControlResult.messageOr(successMessage: String): String =
    when (this) {
        CallControlResult.Completed -> successMessage
        is CallControlResult.Rejected -> userMessage
    }

/**
 * On a successful save the decision is applied and the dialog closed with its error cleared. On
 * failure only the error is set, so the decision stays null, closed stays false, and the dialog
 * stays open showing the message until a later save succeeds.
 */
fun saveDiagnosticConsent(
    context: Context,
    setDiagnosticConsent: (Boolean) -> Unit,
    setRequestDiagnosisConsent: (Boolean) -> Unit,
    setDiagnosisConsentClosed: (Boolean) -> Unit,
    setDiagnosisConsentError: (String?) -> Unit,
    consent: Boolean,
) {
    if (ParticipantDiagnostics.setConsent(context.applicationContext, consent)) {
        setDiagnosticConsent(consent)
        setRequestDiagnosisConsent(false)
        setDiagnosisConsentClosed(true)
        setDiagnosisConsentError(null)
    } else {
        setDiagnosisConsentError(
            "Die Einstellung konnte nicht gespeichert werden. Bitte versuche es erneut.",
        )
    }
}

/**
 * The launcher activity. The intent is held in state, so a link that arrives through onNewIntent
 * reaches ParticipantApp and runs its enrollment effect again. The call permissions are read from
 * Android on every resume and after every request.
 */
class MainActivity : ComponentActivity() {
    private var currentIntent by mutableStateOf(Intent())
    private var permissions by mutableStateOf(CallPermissionState())
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { readPermissions() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentIntent = intent
        readPermissions()
        setContent { ParticipantApp(currentIntent, permissions, ::requestPermission) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        currentIntent = intent
    }

    override fun onResume() {
        super.onResume()
        readPermissions()
    }

    /** A channel that was never created counts as not blocked. */
    private fun readPermissions() {
        val notifications = getSystemService(NotificationManager::class.java)
        permissions = CallPermissionState(
            microphone = granted(Manifest.permission.RECORD_AUDIO),
            notifications = (Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS)) &&
                notifications.areNotificationsEnabled(),
            incomingChannel = notifications.getNotificationChannel(ParticipantIncomingNotification.CHANNEL_ID)
                ?.importance != NotificationManager.IMPORTANCE_NONE,
            fullScreen = Build.VERSION.SDK_INT < 34 || notifications.canUseFullScreenIntent(),
        )
    }

    private fun granted(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Full-screen intents are allowed on their own settings page. Otherwise the rule of
     * ParticipantIncomingCallActivity.requestAnswer applies: a permission asked before that needs
     * no rationale is no longer prompted by Android, so the app settings open instead, as they do
     * for a granted permission whose notifications or channel are switched off.
     */
    private fun requestPermission(permission: String) {
        if (permission == Manifest.permission.USE_FULL_SCREEN_INTENT) {
            startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:$packageName")))
            return
        }
        val preferences = getSharedPreferences("call-permission-requests", MODE_PRIVATE)
        if (
            granted(permission) ||
            (preferences.getBoolean(permission, false) && !shouldShowRequestPermissionRationale(permission))
        ) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        } else {
            preferences.edit().putBoolean(permission, true).apply()
            permissionRequest.launch(permission)
        }
    }
}

/**
 * Everything under the call-permission notice: the call screen while a call is live or has just
 * ended, otherwise the home screen with its bottom navigation. It keeps only the destination, the
 * search term and the reset confirmation; every other change goes up through the on… callbacks.
 */
@Composable
private fun MainContent(
    permissions: CallPermissionState,
    requestPermission: (String) -> Unit,
    state: CallState,
    peerNumber: String?,
    contacts: List<ParticipantContact>,
    muted: Boolean,
    speakerphone: Boolean,
    controlStatus: String?,
    context: Context,
    sipClient: ParticipantSipClient,
    coordinator: CallCoordinator,
    audioRouter: CallAudioRouter,
    connectionStatus: SipConnectionStatus,
    enrollmentStatus: String,
    enrollmentFailure: EnrollmentFailureReason?,
    callHistory: List<ParticipantCallHistoryEntry>,
    dialStatus: String?,
    contactStatus: String?,
    ownNumber: String?,
    diagnosticConsent: Boolean?,
    diagnosisConsentError: String?,
    enrolled: Boolean,
    localReset: ResetStatus,
    localStore: ParticipantLocalStore,
    credentialStore: AndroidKeystoreSipCredentialStore,
    recovery: SipRegistrationRecovery,
    scope: CoroutineScope,
    incomingCall: SipCallId?,
    outgoingEntryId: String?,
    onLocalReset: (ResetStatus) -> Unit,
    onStateSync: (CallState) -> Unit,
    onIncomingCallClear: () -> Unit,
    onEnrollmentAttemptIncrement: () -> Unit,
    onDiagnosticConsentUpdate: (Boolean?, Boolean, Boolean, String?) -> Unit,
    onRequestDiagnosisConsent: (Boolean) -> Unit,
    onDiagnosisConsentClosed: (Boolean) -> Unit,
    onContactsUpdate: (List<ParticipantContact>) -> Unit,
    onContactStatusUpdate: (String?) -> Unit,
    onControlStatus: (String?) -> Unit,
    onStartDial: (String) -> Unit,
    onRetryConnection: () -> Unit,
    onCallHistoryUpdate: (List<ParticipantCallHistoryEntry>) -> Unit,
    onOutgoingEntryIdUpdate: (String?) -> Unit,
    onDialStatusUpdate: (String?) -> Unit,
    onMutedUpdate: (Boolean) -> Unit,
    onEnrollmentCleared: () -> Unit,
) {
    val destination = remember { mutableStateOf(Destination.CONTACTS) }
    val query = remember { mutableStateOf("") }
    val resetConfirmation = remember { mutableStateOf(false) }
    // ParticipantCallEventCollector dismisses an ended call on the coordinator after two seconds;
    // dispatching Dismissed here too brings this screen's state along and is ignored once done.
    LaunchedEffect(state) {
        if (state == CallState.ENDED || state == CallState.BUSY || state == CallState.UNAVAILABLE) {
            delay(2000L)
            onStateSync(coordinator.dispatch(CallEvent.Dismissed))
        }
    }
    Column(Modifier.fillMaxSize()) {
        CallPermissionNotice(permissions, requestPermission)
        if (state != CallState.OFFLINE) {
            InCallScreen(
                state, muted, speakerphone, controlStatus,
                {
                    // As in ParticipantIncomingCallActivity: without the microphone the call keeps
                    // ringing while Android asks.
                    incomingCall?.let { callId ->
                        if (!permissions.microphone) {
                            onControlStatus("Damit dich die andere Person hören kann, braucht TelteDor Zugriff auf dein Mikrofon.")
                            requestPermission(Manifest.permission.RECORD_AUDIO)
                        } else {
                            ParticipantTelecom.startForegroundCall(context)
                            ParticipantTelecom.answer(sipClient, callId) {
                                onControlStatus("Der Anruf konnte nicht angenommen werden. Versuche es erneut.")
                            }
                        }
                    }
                },
                { incomingCall?.let { callId -> ParticipantTelecom.decline(sipClient, callId) } },
                { ParticipantTelecom.disconnect(sipClient) },
                { on ->
                    scope.launch {
                        val result = withContext(Dispatchers.IO) { sipClient.setMuted(on) }
                        if (result == CallControlResult.Completed) onMutedUpdate(on)
                        onControlStatus(result.messageOr(if (on) "Mikrofon stumm geschaltet." else "Mikrofon wieder an."))
                    }
                },
                { on -> audioRouter.setSpeakerphone(on, onControlStatus) },
                { digit ->
                    scope.launch {
                        val result = withContext(Dispatchers.IO) { sipClient.sendDtmf(digit) }
                        onControlStatus((result as? CallControlResult.Rejected)?.userMessage)
                    }
                },
                { onStateSync(coordinator.dispatch(CallEvent.Dismissed)) },
                peerNumber, contacts.approvedContact(peerNumber),
            )
        } else {
            Scaffold(
                Modifier.weight(1f),
                bottomBar = {
                    NavigationBar {
                        Destination.entries.forEach { item ->
                            NavigationBarItem(
                                selected = destination.value == item,
                                onClick = { destination.value = item },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(item.label) },
                            )
                        }
                    }
                },
            ) { insets ->
                ParticipantHomeScreenContent(
                    insets = insets,
                    destinationState = destination,
                    ownNumber = ownNumber,
                    enrollmentFailure = enrollmentFailure,
                    connection = connectionStatus,
                    onRetry = onRetryConnection,
                    dialStatus = dialStatus,
                    enrollmentStatus = enrollmentStatus,
                    contacts = contacts,
                    queryState = query,
                    history = callHistory,
                    // Still offered after a reset, so its outcome stays readable.
                    canReset = enrolled || localReset != ResetStatus.IDLE,
                    onRetryEnrollment = onEnrollmentAttemptIncrement,
                    onDial = onStartDial,
                    onFavorite = { id ->
                        localStore.toggleFavorite(id)
                        onContactsUpdate(localStore.contacts())
                    },
                    onRefreshContacts = {
                        credentialStore.load()?.let { credentials ->
                            scope.launch(Dispatchers.IO) {
                                syncContacts(
                                    credentialStore = credentialStore,
                                    localStore = localStore,
                                    context = context,
                                    contacts = onContactsUpdate,
                                    contactStatus = onContactStatusUpdate,
                                    credentials = credentials,
                                )
                            }
                        }
                    },
                    contactSyncStatus = contactStatus,
                    diagnosticConsent = diagnosticConsent == true,
                    diagnosticConsentError = diagnosisConsentError,
                    onDiagnosticConsentChanged = { consent ->
                        if (ParticipantDiagnostics.setConsent(context.applicationContext, consent)) {
                            onDiagnosticConsentUpdate(consent, false, true, null)
                        } else {
                            onDiagnosticConsentUpdate(
                                diagnosticConsent, false, true,
                                "Die Einstellung konnte nicht gespeichert werden. Bitte versuche es erneut.",
                            )
                        }
                    },
                    resetStatus = localReset,
                    resetConfirmationState = resetConfirmation,
                )
            }
        }
    }
    if (resetConfirmation.value) {
        AlertDialog(
            onDismissRequest = { resetConfirmation.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        resetConfirmation.value = false
                        onLocalReset(ResetStatus.RUNNING)
                        scope.launch {
                            // Under the lock that contact, own-number and registration writes
                            // take, so none of them stores anything for the removed account.
                            val cleared = withContext(Dispatchers.IO) {
                                runCatching {
                                    synchronized(ParticipantPushRegistration) {
                                        sipClient.logout()
                                        ParticipantPushRegistration.reset(context.applicationContext)
                                        localStore.clear()
                                        clearParticipantPushHistory(context)
                                    }
                                }.also { recovery.credentialsChanged() }.isSuccess
                            }
                            onContactsUpdate(localStore.contacts())
                            onCallHistoryUpdate(localStore.callHistory())
                            onIncomingCallClear()
                            onOutgoingEntryIdUpdate(null)
                            onDialStatusUpdate(null)
                            onContactStatusUpdate(null)
                            onControlStatus(null)
                            if (credentialStore.load() == null) onEnrollmentCleared()
                            onLocalReset(if (cleared) ResetStatus.COMPLETE else ResetStatus.FAILED)
                        }
                    },
                ) { Text("Zurücksetzen") }
            },
            dismissButton = {
                TextButton(onClick = { resetConfirmation.value = false }) { Text("Abbrechen") }
            },
            title = { Text("Telefon zurücksetzen?") },
            text = {
                Text(
                    "Dieses Telefon wird abgemeldet, und die Einrichtung, deine Kontakte und der " +
                        "Anrufverlauf werden gelöscht. Danach braucht es einen neuen Einrichtungslink.",
                )
            },
        )
    }
}
