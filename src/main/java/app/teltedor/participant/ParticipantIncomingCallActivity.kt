/*
 * Shows the ringing or ongoing screen for one call, identified by the id and token intent extras,
 * and finishes whenever ParticipantConnectionService no longer reports that pair as current. It
 * reads the caller number and pending incoming call from ParticipantSipRuntime and collects client
 * events to switch to connected or to close. Screen actions are routed to reject, disconnect,
 * mute, speakerphone and DTMF. Answering always goes through requestAnswer, which checks the
 * microphone permission, starts the foreground call and then asks the connection service to
 * answer. The answering and answerRequested flags keep that from running twice, and mute and
 * answering survive recreation through saved state.
 */
package app.teltedor.participant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import app.teltedor.participant.call.CallState
import app.teltedor.participant.sip.CallControlResult
import app.teltedor.participant.sip.SipMediaEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ParticipantIncomingCallActivity : ComponentActivity() {
    /**
     * On grant the whole answer flow restarts with its guards, and on denial only the status
     * changes while the call keeps ringing.
     */
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            requestAnswer()
        } else {
            status =
                "Ohne Mikrofonfreigabe kannst du den Anruf nicht annehmen. " +
                "Erlaube das Mikrofon in den App-Einstellungen oder lehne den Anruf ab."
        }
    }
    /**
     * With a SupervisorJob, a failing control job does not cancel the event collector. The scope
     * is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var state by mutableStateOf(CallState.INCOMING)
    /**
     * Once set, requestAnswer returns early, so a second tap or a repeated intent cannot answer
     * again.
     */
    private var answering = false
    private var status by mutableStateOf<String?>(null)
    private var muted by mutableStateOf(false)
    private var peerNumber by mutableStateOf<String?>(null)
    /**
     * This is a pending answer from the ANSWER_INCOMING action. It is consumed only while resumed,
     * in onResume or onNewIntent.
     */
    private var answerRequested = false
    /**
     * A missing extra reads as 0, which is why current() checks hasExtra before comparing id and
     * token.
     */
    private val id get() = intent.getLongExtra(ParticipantTelecom.EXTRA_CALL_ID, 0)
    private val token get() = intent.getLongExtra(ParticipantTelecom.EXTRA_CALL_TOKEN, 0)

    private fun current() = intent.hasExtra(ParticipantTelecom.EXTRA_CALL_ID) &&
        intent.hasExtra(ParticipantTelecom.EXTRA_CALL_TOKEN) &&
        ParticipantConnectionService.isCurrent(id, token)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!current()) {
            finish()
            return
        }
        peerNumber = ParticipantSipRuntime.incomingCallerNumber
        // If the runtime still holds this id as incoming, the call is ringing. Otherwise, for
        // example after recreation once the call was answered, it is shown as connected.
        state = if (ParticipantSipRuntime.incomingCall?.value == id) {
            CallState.INCOMING
        } else {
            CallState.CONNECTED
        }
        muted = savedInstanceState?.getBoolean("muted") == true
        // A connected call counts as answered, so requestAnswer does nothing for it.
        answering = savedInstanceState?.getBoolean("answering") == true || state == CallState.CONNECTED
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // This applies only on a fresh start. After recreation the action was already handled, so
        // it is not replayed.
        answerRequested = savedInstanceState == null &&
            intent.action == "app.teltedor.participant.ANSWER_INCOMING"
        // UNDISPATCHED begins collecting right away on this thread, before setContent. Every event
        // first rechecks current(), and events for other call ids are ignored.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ParticipantSipRuntime.client.events.collect { event ->
                if (!current()) finish() else when (event) {
                    is SipMediaEvent.CallActive -> if (event.callId.value == id) {
                        state = CallState.CONNECTED
                        status = null
                    }

                    is SipMediaEvent.CallEnded -> if (event.callId.value == id) finish()
                    is SipMediaEvent.CallBusy -> if (event.callId.value == id) finish()
                    is SipMediaEvent.CallUnavailable -> if (event.callId.value == id) finish()
                    else -> Unit
                }
            }
        }
        setContent {
            MaterialTheme {
                val app = application as ParticipantApplication
                val router = app.audioRouter
                val speaker by router.speakerphone.collectAsState()
                val localStore = remember { ParticipantLocalStore(this) }
                var contacts by remember { mutableStateOf(localStore.contacts()) }
                // The observer is registered for as long as the composition lives and removed
                // through the returned stop function.
                DisposableEffect(localStore) {
                    val stopObserving = localStore.observeContacts { contacts = it }
                    onDispose(stopObserving)
                }
                // Callbacks in order are answer, reject, hang up, mute, speakerphone, DTMF and
                // close. Local muted changes only when the client reports Completed.
                InCallScreen(
                    state, muted, speaker, status,
                    { requestAnswer() },
                    {
                        // The reject is sent only for a still-current call, but the screen closes
                        // either way.
                        if (current()) {
                            ParticipantConnectionService.reject(id, token)
                        }
                        finish()
                    },
                    {
                        if (current()) ParticipantTelecom.disconnect(ParticipantSipRuntime.client)
                    },
                    { on -> control { ParticipantSipRuntime.client.setMuted(on).also { if (it == CallControlResult.Completed) withContext(Dispatchers.Main) { muted = on } } } },
                    { on -> if (current()) router.setSpeakerphone(on) { status = it } },
                    { digit -> control { ParticipantSipRuntime.client.sendDtmf(digit) } },
                    { finish() }, peerNumber, contacts.approvedContact(peerNumber)
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!current()) {
            finish()
            return
        }
        // This answers a request that arrived through onCreate or through onNewIntent while not
        // resumed.
        if (answerRequested) {
            answerRequested = false
            requestAnswer()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val newId = intent.getLongExtra(ParticipantTelecom.EXTRA_CALL_ID, 0)
        val newToken = intent.getLongExtra(ParticipantTelecom.EXTRA_CALL_TOKEN, 0)
        // The comparison must happen before setIntent, because id and token read the current
        // intent.
        val changedCall = id != newId || token != newToken
        setIntent(intent)
        peerNumber = ParticipantSipRuntime.incomingCallerNumber
        // A different call resets per-call UI state, while a repeated intent for the same call
        // keeps it.
        if (changedCall) {
            state = CallState.INCOMING
            answering = false
            muted = false
            status = null
        }
        answerRequested = intent.action == "app.teltedor.participant.ANSWER_INCOMING"
        if (!current()) {
            finish()
            return
        }
        // If not yet resumed, the flag stays set and onResume answers instead.
        if (
            answerRequested &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            answerRequested = false
            requestAnswer()
        }
    }

    private fun requestAnswer() {
        // It returns when already answering, when the call is stale, or when the runtime's
        // incoming call is a different id, such as one already connected.
        if (answering || !current() || ParticipantSipRuntime.incomingCall?.value != id) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            status = "Damit dich die andere Person hören kann, braucht TelteDor Zugriff auf dein Mikrofon."
            val preferences = getSharedPreferences("call-permission-requests", MODE_PRIVATE)
            val permission = Manifest.permission.RECORD_AUDIO
            // The preference records that the permission was asked before. If it was asked and no
            // rationale is due, the system dialog is no longer shown, so app settings are opened
            // instead.
            if (
                preferences.getBoolean(permission, false) &&
                !shouldShowRequestPermissionRationale(permission)
            ) {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            } else {
                preferences.edit().putBoolean(permission, true).apply()
                microphone.launch(permission)
            }
            return
        }
        // On failure answering stays false, so the user can try again.
        runCatching { ParticipantTelecom.startForegroundCall(this) }.onFailure {
            status = "Der Anruf konnte nicht gestartet werden. Versuche es erneut."
            return
        }
        // The flag is set before asking the service, so events or taps arriving meanwhile cannot
        // trigger a second answer.
        answering = true
        status = "Anruf wird angenommen…"
        ParticipantConnectionService.answer(id, token)
    }

    /**
     * A stale call closes the screen instead of running the action. The action runs on IO, and
     * status becomes the Rejected message or null, so a successful action clears an earlier
     * message.
     */
    private fun control(action: suspend () -> CallControlResult) {
        if (!current()) {
            finish()
            return
        }
        scope.launch {
            val result = withContext(Dispatchers.IO) { action() }
            status = (result as? CallControlResult.Rejected)?.userMessage
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These values are read back in onCreate.
        outState.putBoolean("answering", answering)
        outState.putBoolean("muted", muted)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Cancelling first stops the event collector before the activity is torn down.
        scope.cancel()
        super.onDestroy()
    }
}
