/*
 * Builds the scrollable body of the participant home screen: a fixed header, the current
 * destination's title, then banners and one of three bodies (contacts, recents or settings) picked
 * by `destinationState`. Data arrives as plain values. Results go back up through callbacks such
 * as `onDial`, `onFavorite` and `onRetry`. The only state this code writes itself is `queryState`,
 * and `resetConfirmationState` is passed straight to `resetContent`. The contacts and recents
 * search fields share one `queryState`, so a term typed on one destination is still applied after
 * switching to the other. Filtering and sorting run again on every recomposition, with no caching.
 */
package app.teltedor.participant

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMade
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneInTalk
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.teltedor.participant.sip.EnrollmentFailureReason
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Scrollable body of the participant home screen, placed inside the scaffold insets.
 */
@Composable
fun ParticipantHomeScreenContent(
    insets: PaddingValues,
    destinationState: MutableState<Destination>,
    ownNumber: String?,
    enrollmentFailure: EnrollmentFailureReason?,
    connection: SipConnectionStatus,
    onRetry: () -> Unit,
    dialStatus: String?,
    enrollmentStatus: String?,
    contacts: List<ParticipantContact>,
    queryState: MutableState<String>,
    history: List<ParticipantCallHistoryEntry>,
    canReset: Boolean,
    onRetryEnrollment: () -> Unit,
    onDial: (String) -> Unit,
    onFavorite: (String) -> Unit,
    onRefreshContacts: () -> Unit,
    contactSyncStatus: String?,
    diagnosticConsent: Boolean,
    diagnosticConsentError: String?,
    onDiagnosticConsentChanged: (Boolean) -> Unit,
    resetStatus: ResetStatus,
    resetConfirmationState: MutableState<Boolean>,
) {
    // Reading `destinationState.value` here subscribes this composable to it, so a destination
    // change recomposes the whole body. That swaps the title, the scroll state and the `when`
    // branch below together.
    val destination = destinationState.value
    // `TopCenter` alignment centres the width-capped column on wide screens, and `padding(insets)`
    // keeps everything clear of the scaffold's bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(insets),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Each destination keeps its own scroll position.
        val scrollState = key(destination) { rememberScrollState() }
        // `widthIn(max = 560.dp)` comes before `fillMaxSize`, so the column fills the space but
        // never grows wider than 560dp. The horizontal padding comes after `verticalScroll`, so it
        // sits inside the scrolling area. `spacedBy(24.dp)` adds gaps only between children that
        // are actually composed, so optional banners that are absent leave no empty gap.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The header row is identical on every destination; `weight(1f)` gives the app name
            // all the width the icon leaves.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative (`contentDescription` null) because the app name next to
                // it already carries the meaning for screen readers.
                Icon(
                    Icons.Outlined.PhoneInTalk,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(28.dp),
                )
                Text(
                    "TelteDor",
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // Only this headline, taken from `destination.label`, changes with the destination in
            // the top part of the screen.
            Text(destination.label, style = MaterialTheme.typography.headlineLarge)
            // The own TelteDor number stays selectable so it can be copied.
            ownNumber?.takeIf { destination == Destination.CONTACTS }?.let { teltedorNumber ->
                SelectionContainer { OwnNumberSelection(teltedorNumber) }
            }
            // The failure card shows on every destination whenever `enrollmentFailure` is
            // non-null. Its presence also suppresses `SetupPanel` in the contacts branch, so the
            // two never appear together.
            enrollmentFailure?.let { failure ->
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) { EnrollmentFailureContent(failure, onRetryEnrollment) }
            }
            // The connection banner is composed on every destination, and `onRetry` is handed to
            // it unchanged.
            ConnectionBanner(connection, onRetry)
            // Dial feedback appears only while `dialStatus` is non-null, above the
            // destination-specific content.
            dialStatus?.let { Feedback(it) }
            when (destination) {
                Destination.CONTACTS -> {
                    // Refreshes the clock used to show contact availability.
                    val availabilityNow = produceState(initialValue = Instant.now()) {
                        while (true) {
                            delay(60_000)
                            value = Instant.now()
                        }
                    }
                    // The setup panel appears only when setup is required and no enrollment
                    // failure is being shown in its place.
                    if (connection == SipConnectionStatus.SETUP_REQUIRED && enrollmentFailure == null) {
                        SetupPanel(enrollmentStatus)
                    }
                    // This covers three cases. No contacts with setup done shows the placeholder.
                    // A non-empty list shows search and results. No contacts while
                    // `SETUP_REQUIRED` shows nothing here beyond the setup panel or failure card.
                    if (contacts.isEmpty() && connection != SipConnectionStatus.SETUP_REQUIRED) {
                        EmptyMessage(
                            icon = Icons.Outlined.PeopleAlt,
                            title = "Deine Kontakte sind bald hier",
                            detail = "Deine Betreuungsperson richtet deine Kontakte ein. " +
                                "Sobald sie übertragen wurden, erscheinen sie hier.",
                        )
                    } else if (contacts.isNotEmpty()) {
                        SearchField(
                            value = queryState.value,
                            onValueChange = { newValue -> queryState.value = newValue },
                            label = "Kontakt suchen",
                        )
                        // Trimming stops stray spaces from defeating a match. An empty term
                        // matches every contact, because `contains("")` is true.
                        val searchTerm = queryState.value.trim()
                        // Contacts with `callAllowed` false are dropped before searching, so they
                        // never appear even with an empty query. Name matching ignores case, but
                        // number matching is a plain substring test. Sorting puts favourites first
                        // (`true` sorts before `false` when descending), then orders by name using
                        // `String` comparison, which is case-sensitive. Example: Anna (favourite),
                        // Bernd, Carla (favourite) sorts to Anna, Carla, Bernd.
                        val filtered = contacts
                            .filter { it.callAllowed }
                            .filter {
                                it.name.contains(searchTerm, ignoreCase = true) ||
                                    it.teltedorNumber.contains(searchTerm)
                            }
                            .sortedWith(
                                compareByDescending<ParticipantContact> { it.isFavorite }
                                    .thenBy { it.name },
                            )
                        // This message also appears with an empty query when every contact has
                        // `callAllowed` false, since the list is empty either way.
                        if (filtered.isEmpty()) {
                            EmptyMessage(
                                icon = Icons.Outlined.Search,
                                title = "Keine passenden Kontakte",
                                detail = "Versuche einen anderen Namen oder eine andere TelteDor-Nummer.",
                            )
                        } else {
                            // Every row follows `connection.canCall` for its enabled state; a tap
                            // dials by `teltedorNumber`, while the favourite toggle reports the
                            // contact's `id`.
                            filtered.forEach { contact ->
                                ContactRow(
                                    contact = contact,
                                    now = availabilityNow.value,
                                    enabled = connection.canCall,
                                    onClick = { onDial(contact.teltedorNumber) },
                                    onFavoriteClick = { onFavorite(contact.id) },
                                )
                            }
                        }
                    }
                }
                Destination.RECENTS -> {
                    // An empty history shows its own placeholder, without the search field.
                    if (history.isEmpty()) {
                        EmptyMessage(
                            icon = Icons.Outlined.History,
                            title = "Noch keine Anrufe",
                            detail = "Deine ausgehenden Anrufe auf diesem Telefon erscheinen hier.",
                        )
                    } else {
                        SearchField(
                            value = queryState.value,
                            onValueChange = { newValue -> queryState.value = newValue },
                            label = "Anruf suchen",
                        )
                        // An entry is kept if its number contains the term, or if a saved contact
                        // with exactly that number has a name containing the term, ignoring case.
                        // Here `contacts` is not filtered by `callAllowed`, so a name search also
                        // finds calls to contacts who can no longer be called. Example: term "ann"
                        // keeps an entry for 0123 when a contact Anna has number 0123.
                        val searchTerm = queryState.value.trim()
                        val filteredHistory = history
                            .filter {
                                it.teltedorNumber.contains(searchTerm) ||
                                    contacts.any { saved ->
                                        saved.teltedorNumber == it.teltedorNumber &&
                                            saved.name.contains(searchTerm, ignoreCase = true)
                                    }
                            }
                        // After the no-match message, the `forEach` below runs over an empty list
                        // and draws nothing.
                        if (filteredHistory.isEmpty()) {
                            EmptyMessage(
                                icon = Icons.Outlined.Search,
                                title = "Keine passenden Anrufe",
                                detail = "Versuche einen anderen Namen oder eine andere TelteDor-Nummer.",
                            )
                        }
                        filteredHistory.forEach { entry ->
                            val contact = contacts.approvedContact(entry.teltedorNumber)
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Avatar(
                                    name = contact?.name.orEmpty(),
                                    icon = Icons.AutoMirrored.Outlined.CallMade,
                                    avatarUri = contact?.avatar,
                                    photoUri = contact?.photo,
                                )
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .padding(horizontal = 14.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text(
                                        contact?.name ?: entry.teltedorNumber.grouped(),
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    Text(
                                        historyDetails(entry),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Redialling needs both a callable connection and a resolved
                                // contact with `callAllowed`. A null contact gives `null == true`,
                                // which is false, so unknown numbers cannot be redialled from
                                // here.
                                IconButton(
                                    onClick = { onDial(entry.teltedorNumber) },
                                    enabled = connection.canCall && contact?.callAllowed == true,
                                ) {
                                    Icon(
                                        Icons.Outlined.Call,
                                        contentDescription = contact?.name ?: entry.teltedorNumber.grouped(),
                                    )
                                }
                            }
                            // A divider follows every entry, including the last one.
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                    }
                }
                // The settings sections appear in a fixed order. The "Kontakte" and "Telefon
                // zurücksetzen" sections are both gated on `canReset`.
                Destination.SETTINGS -> {
                    Section("Dieses Telefon") {
                        // The connection state, enrollment status and own number are passed
                        // through unchanged to the device section.
                        deviceSettingsContent(connection, enrollmentStatus, ownNumber)
                    }
                    if (canReset) Section("Kontakte") {
                        contactSettingsContent(onRefreshContacts, contactSyncStatus)
                    }
                    Section("Datenschutz") {
                        // The consent flag and its error are shown as given; changes only travel
                        // up through `onDiagnosticConsentChanged`, so the switch reflects whatever
                        // the caller stores.
                        privacyContent(
                            diagnosticConsent = diagnosticConsent,
                            diagnosticConsentError = diagnosticConsentError,
                            onDiagnosticConsentChanged = onDiagnosticConsentChanged,
                        )
                    }
                    Section("Über TelteDor") {
                        AboutContent()
                    }
                    if (canReset) Section("Telefon zurücksetzen") {
                        resetContent(resetStatus, resetConfirmationState)
                    }
                }
            }
            // This adds 12dp after the last child, on top of the 24dp column spacing, so scrolled
            // content does not end flush with the bottom edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * The own number, grouped in threes; the caller wraps it in a SelectionContainer.
 */
@Composable
private fun OwnNumberSelection(teltedorNumber: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "Deine TelteDor-Nummer",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(teltedorNumber.grouped(), style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * The retry button appears only for reasons where the same link can still succeed.
 */
@Composable
private fun EnrollmentFailureContent(reason: EnrollmentFailureReason, onRetry: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Einrichtung fehlgeschlagen", style = MaterialTheme.typography.titleMedium)
        Text(reason.userMessage, style = MaterialTheme.typography.bodyMedium)
        if (reason.retryable) Button(onClick = onRetry) { Text("Erneut versuchen") }
    }
}

/**
 * Offers a new connection attempt whenever calls are not possible, except before setup, when there
 * is nothing to connect yet.
 */
@Composable
private fun ConnectionBanner(connection: SipConnectionStatus, onRetry: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (connection.canCall) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(connection.title, style = MaterialTheme.typography.titleMedium)
            Text(connection.detail, style = MaterialTheme.typography.bodyMedium)
            if (!connection.canCall && connection != SipConnectionStatus.SETUP_REQUIRED) {
                OutlinedButton(onClick = onRetry) { Text("Erneut verbinden") }
            }
        }
    }
}

@Composable
private fun Feedback(message: String) {
    Text(
        message,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shown while the phone is not set up; the status line tells whether an enrollment is running.
 */
@Composable
private fun SetupPanel(enrollmentStatus: String?) {
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("So richtest du TelteDor ein", style = MaterialTheme.typography.titleMedium)
            Text(
                "Öffne auf diesem Telefon den Einrichtungslink, den du von deiner Betreuungsperson bekommen hast.",
                style = MaterialTheme.typography.bodyMedium,
            )
            enrollmentStatus?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun EmptyMessage(icon: ImageVector, title: String, detail: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(40.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(
            detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
        singleLine = true,
    )
}

/**
 * The row dials when enabled; the favourite toggle works either way.
 */
@Composable
private fun ContactRow(
    contact: ParticipantContact,
    now: Instant,
    enabled: Boolean,
    onClick: () -> Unit,
    onFavoriteClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(contact.name, Icons.Outlined.Person, contact.avatar, contact.photo)
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(contact.name, style = MaterialTheme.typography.titleMedium)
            Text(
                contact.teltedorNumber.grouped(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (contact.availability?.isDoNotDisturb(now) == true) {
                Text("Bitte nicht stören", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        IconButton(onClick = onFavoriteClick) {
            Icon(
                if (contact.isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = "Favorit",
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Shows the photo, else the avatar, when its URI can be read and decoded; otherwise the name's
 * initial, or the icon when there is no name.
 */
@Composable
private fun Avatar(name: String, icon: ImageVector, avatarUri: String?, photoUri: String?) {
    val context = LocalContext.current
    val image by produceState<ImageBitmap?>(null, photoUri, avatarUri) {
        value = withContext(Dispatchers.IO) {
            listOfNotNull(photoUri, avatarUri).firstNotNullOfOrNull { uri ->
                runCatching {
                    context.contentResolver.openInputStream(Uri.parse(uri))?.use(BitmapFactory::decodeStream)
                }.getOrNull()
            }?.asImageBitmap()
        }
    }
    Surface(Modifier.size(48.dp), shape = CircleShape, color = MaterialTheme.colorScheme.secondaryContainer) {
        Box(contentAlignment = Alignment.Center) {
            val bitmap = image
            when {
                bitmap != null -> Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                name.isNotBlank() -> Text(name.trim().take(1).uppercase(), style = MaterialTheme.typography.titleMedium)
                else -> Icon(icon, contentDescription = null)
            }
        }
    }
}

/**
 * Groups a number in threes, so 123456 reads 123 456.
 */
internal fun String.grouped(): String = chunked(3).joinToString(" ")

/**
 * Date and time of the call, and its length once it was connected: "17.12.2026, 14:05 · 2:13 min".
 */
private fun historyDetails(entry: ParticipantCallHistoryEntry): String {
    val started = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.GERMANY)
        .format(Instant.ofEpochMilli(entry.startedAtEpochMillis).atZone(ZoneId.systemDefault()))
    val duration = entry.durationSeconds?.let { " · %d:%02d min".format(it / 60, it % 60) }
    return started + duration.orEmpty()
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        content()
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

@Composable
private fun deviceSettingsContent(connection: SipConnectionStatus, enrollmentStatus: String?, ownNumber: String?) {
    Text("Verbindung: ${connection.title}", style = MaterialTheme.typography.bodyLarge)
    enrollmentStatus?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
    SelectionContainer {
        Text(
            "TelteDor-Nummer: ${ownNumber?.grouped() ?: "noch nicht bekannt"}",
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun contactSettingsContent(onRefreshContacts: () -> Unit, contactSyncStatus: String?) {
    OutlinedButton(onClick = onRefreshContacts) { Text("Kontakte aktualisieren") }
    contactSyncStatus?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun privacyContent(
    diagnosticConsent: Boolean,
    diagnosticConsentError: String?,
    onDiagnosticConsentChanged: (Boolean) -> Unit,
) {
    DiagnosisSettings(diagnosticConsent, diagnosticConsentError, onDiagnosticConsentChanged)
}

@Composable
private fun AboutContent() {
    Text("TelteDor", style = MaterialTheme.typography.bodyLarge)
    Text(
        "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The button only asks for confirmation; the caller runs the reset and reports it in resetStatus.
 */
@Composable
private fun resetContent(resetStatus: ResetStatus, resetConfirmationState: MutableState<Boolean>) {
    Text(
        "Entfernt die Einrichtung, deine Kontakte und den Anrufverlauf von diesem Telefon.",
        style = MaterialTheme.typography.bodyMedium,
    )
    OutlinedButton(
        onClick = { resetConfirmationState.value = true },
        enabled = resetStatus != ResetStatus.RUNNING,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text("Telefon zurücksetzen") }
    when (resetStatus) {
        ResetStatus.IDLE -> null
        ResetStatus.RUNNING -> "Das Telefon wird zurückgesetzt…"
        ResetStatus.COMPLETE -> "Das Telefon wurde zurückgesetzt."
        ResetStatus.FAILED -> "Das Zurücksetzen hat nicht geklappt. Bitte versuche es erneut."
    }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
}
