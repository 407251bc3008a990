/*
 * The call screen shared by MainActivity and ParticipantIncomingCallActivity: who is on the line,
 * the call state in words, the latest status message and the buttons that fit the state. It holds
 * only whether the keypad is open; everything else comes from the caller, and every action goes
 * back through a callback.
 */
package app.teltedor.participant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.teltedor.participant.call.CallState

@Composable
fun InCallScreen(
    state: CallState,
    muted: Boolean,
    speaker: Boolean,
    status: String?,
    onAnswer: () -> Unit,
    onReject: () -> Unit,
    onHangUp: () -> Unit,
    onMute: (Boolean) -> Unit,
    onSpeaker: (Boolean) -> Unit,
    onDtmf: (Char) -> Unit,
    onClose: () -> Unit,
    peerNumber: String?,
    contact: ParticipantContact?,
) {
    var keypad by remember { mutableStateOf(false) }
    val danger = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                contact?.name ?: peerNumber?.grouped() ?: "Unbekannte Nummer",
                Modifier.padding(top = 48.dp),
                style = MaterialTheme.typography.headlineLarge,
            )
            if (contact != null && peerNumber != null) Text(peerNumber.grouped())
            Text(
                when (state) {
                    CallState.OUTGOING -> "Verbindung wird aufgebaut…"
                    CallState.INCOMING -> "Eingehender Anruf"
                    CallState.CONNECTED -> "Verbunden"
                    CallState.BUSY -> "Besetzt"
                    CallState.UNAVAILABLE -> "Nicht erreichbar"
                    CallState.ENDED, CallState.OFFLINE -> "Anruf beendet"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            status?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when (state) {
                CallState.INCOMING -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onAnswer, Modifier.weight(1f).heightIn(min = 56.dp)) { Text("Annehmen") }
                    Button(onReject, Modifier.weight(1f).heightIn(min = 56.dp), colors = danger) { Text("Ablehnen") }
                }
                CallState.OUTGOING, CallState.CONNECTED -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CallToggle("Stumm", muted) { onMute(!muted) }
                        CallToggle("Lautsprecher", speaker) { onSpeaker(!speaker) }
                        CallToggle("Tastenfeld", keypad) { keypad = !keypad }
                    }
                    if (keypad) {
                        listOf("123", "456", "789", "*0#").forEach { keys ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                keys.forEach { digit ->
                                    OutlinedButton({ onDtmf(digit) }, Modifier.weight(1f).heightIn(min = 56.dp)) {
                                        Text(digit.toString(), style = MaterialTheme.typography.titleLarge)
                                    }
                                }
                            }
                        }
                    }
                    Button(onHangUp, Modifier.fillMaxWidth().heightIn(min = 56.dp), colors = danger) { Text("Auflegen") }
                }
                else -> Button(onClose, Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("Schließen") }
            }
        }
    }
}

/**
 * A switched-on toggle is a filled button, a switched-off one an outlined button; screen readers
 * hear "an" or "aus".
 */
@Composable
private fun RowScope.CallToggle(label: String, checked: Boolean, onClick: () -> Unit) {
    val modifier = Modifier
        .weight(1f)
        .heightIn(min = 56.dp)
        .semantics { stateDescription = if (checked) "an" else "aus" }
    if (checked) Button(onClick, modifier) { Text(label) } else OutlinedButton(onClick, modifier) { Text(label) }
}
