/*
 * Shows a call-permission banner and a details dialog, both driven by a CallPermissionState whose
 * needsAttention, microphone, notifications, incomingChannel and fullScreen flags decide what
 * appears. When needsAttention is false nothing is drawn. Otherwise a one-line banner names the
 * highest-priority missing item, and its Details button opens an AlertDialog. The dialog lists
 * each missing item with a button that passes a manifest permission string to the caller's request
 * callback. Whether the dialog is open is held in local remembered state, separate from the
 * permission flags.
 */
package app.teltedor.participant

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CallPermissionNotice(
    state: CallPermissionState,
    request: (String) -> Unit
) {
    // Remembered before the early return, so the flag is kept while the banner is hidden. If it
    // was true when needsAttention turned false, the dialog reopens as soon as attention is needed
    // again.
    var details by remember { mutableStateOf(false) }
    // needsAttention comes from the state, not from the flags checked below. If it is true while
    // microphone, notifications and incomingChannel are all true, the headline falls through to
    // the lock-screen text.
    if (!state.needsAttention) return
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Outlined.Info, contentDescription = null)
            // The order sets the priority: microphone, then notifications or channel, then full
            // screen. For example, with the microphone granted and notifications and fullScreen
            // both denied, the headline is the notifications text, while the dialog still shows
            // both the notifications and the full-screen sections.
            val headline = when {
                !state.microphone -> "Mikrofon für Anrufe freigeben"
                !state.notifications || !state.incomingChannel -> "Anrufbenachrichtigungen einschalten"
                else -> "Anrufe auf dem Sperrbildschirm anzeigen"
            }
            Text(
                headline,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // The 48dp minimum height keeps a usable touch target for this and every other button
            // in the composable.
            TextButton(
                onClick = { details = true },
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("Details") }
        }
    }
    if (details) {
        // Both dismissing and Schließen only clear the flag. A request button leaves the dialog
        // open, so a section disappears only when the caller supplies a state with that flag set.
        AlertDialog(
            onDismissRequest = { details = false },
            confirmButton = {
                TextButton(
                    onClick = { details = false },
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text("Schließen") }
            },
            title = { Text("Erlaubnisse für Anrufe") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    if (!state.microphone) {
                        Text("Mikrofon", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Damit dich die andere Person im Gespräch hören kann, braucht TelteDor Zugriff auf dein Mikrofon. Ohne diese Freigabe kannst du keine Anrufe starten oder annehmen. Wähle bei der Android-Abfrage „Bei Nutzung der App“."
                        )
                        Button(
                            onClick = { request(Manifest.permission.RECORD_AUDIO) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        ) { Text("Mikrofon bei Nutzung der App erlauben") }
                    }
                    // A missing notification permission and a disabled incoming-call channel share
                    // one section. The button only requests POST_NOTIFICATIONS, so the channel is
                    // covered just by the advice to enable it in settings.
                    if (!state.notifications || !state.incomingChannel) {
                        Text("Anrufbenachrichtigungen", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Damit du eingehende Anrufe auch bemerkst, wenn die App im Hintergrund ist, zeigt TelteDor eine Anrufbenachrichtigung an. Ohne sie kannst du Anrufe verpassen. Aktiviere in den Einstellungen auch „Eingehende Anrufe“ und den Klingelton."
                        )
                        Button(
                            onClick = { request(Manifest.permission.POST_NOTIFICATIONS) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        ) { Text("Anrufbenachrichtigungen erlauben") }
                    }
                    // This section is independent of the two above, so it can appear alone or
                    // together with them.
                    if (!state.fullScreen) {
                        Text("Anrufbildschirm", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Damit bei gesperrtem oder ausgeschaltetem Bildschirm der Anrufbildschirm erscheint, erlaube TelteDor Vollbildbenachrichtigungen. Ohne diese Freigabe kannst du den Anruf über die Benachrichtigung annehmen oder ablehnen. Android entscheidet, ob ein Vollbild oder eine Anrufbenachrichtigung erscheint."
                        )
                        Button(
                            onClick = { request(Manifest.permission.USE_FULL_SCREEN_INTENT) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        ) { Text("Vollbildbenachrichtigungen erlauben") }
                    }
                    // Shown for every combination of missing items. Its settings fallback depends
                    // on how request handles a permission that Android no longer prompts for.
                    Text(
                        "Falls Android nicht erneut nachfragt, öffnen wir die App-Einstellungen. Du kannst die Freigabe dort ändern und anschließend zu TelteDor zurückkehren."
                    )
                }
            }
        )
    }
}
