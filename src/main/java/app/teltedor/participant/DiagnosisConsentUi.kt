/*
 * Compose screens for asking for, and later changing, consent to send crash diagnostics. Neither
 * composable holds state: the caller supplies the current flag and any error text, and gets the
 * user's choice back as a Boolean. Both screens show errors through the same private composable.
 * Both also open the same privacy page through the platform URI handler.
 */
package app.teltedor.participant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Both Datenschutz buttons use this constant, so the dialog and the settings always open the same
 * page.
 */
const val DIAGNOSTICS_PRIVACY_URL = "https://diagnose.example/datenschutz"

/**
 * The caller decides when to show or hide the dialog, and whether to show an error, based on what
 * onDecision did.
 */
@Composable
fun DiagnosisConsentDialog(
    error: String?,
    onDecision: (Boolean) -> Unit,
) {
    val uriHandler = LocalUriHandler.current

    AlertDialog(
        onDismissRequest = { onDecision(false) },
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = { onDecision(false) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) {
                    Text("Nicht senden")
                }
                OutlinedButton(
                    onClick = { onDecision(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) {
                    Text("Fehlerberichte senden")
                }
            }
        },
        title = { Text("Anonyme Fehlerberichte") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = "Hilf uns, TelteDor zuverlässiger zu machen. " +
                        "Bei Abstürzen und technischen Fehlern werden technische Diagnosedaten, " +
                        "etwa App-Version und Fehlerstelle, an Sentry übertragen. " +
                        "Die technischen Diagnosedaten werden von Sentry in Frankfurt (Deutschland) gespeichert.",
                )
                Text("Du kannst die Übermittlung jederzeit in den Einstellungen ein- bzw. ausschalten.")

                TextButton(
                    onClick = { uriHandler.openUri(DIAGNOSTICS_PRIVACY_URL) },
                ) {
                    Text("Datenschutz")
                }
                error?.let { DiagnosisConsentError(it) }
            }
        },
    )
}

/**
 * The switch shows enabled exactly as it is passed in. It only flips if the caller updates enabled
 * after onChanged.
 */
@Composable
fun DiagnosisSettings(
    enabled: Boolean,
    error: String?,
    onChanged: (Boolean) -> Unit,
) {
    val uriHandler = LocalUriHandler.current

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Fehlerdiagnose", style = MaterialTheme.typography.titleMedium)
            Text(
                text = if (enabled) "Automatische Fehlerberichte eingeschaltet" else "Automatische Fehlerberichte ausgeschaltet",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Switch(
            checked = enabled,
            onCheckedChange = onChanged,
            modifier = Modifier.semantics { contentDescription = "Automatische Fehlerberichte" },
        )
    }
    // The error and the privacy button are emitted after the Row without their own container, so
    // the caller's layout decides where they go.
    error?.let { DiagnosisConsentError(it) }
    TextButton(onClick = { uriHandler.openUri(DIAGNOSTICS_PRIVACY_URL) }) {
        Text("Datenschutz")
    }
}

/**
 * The polite live region makes screen readers announce the error when it appears or changes,
 * without interrupting other speech.
 */
@Composable
private fun DiagnosisConsentError(error: String) {
    Text(
        text = error,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.semantics {
            liveRegion = LiveRegionMode.Polite
        },
    )
}
