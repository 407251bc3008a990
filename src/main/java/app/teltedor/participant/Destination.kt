/*
 * Lists the three navigation destinations, each pairing a German label with an outlined Material
 * icon.
 */
package app.teltedor.participant

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Destination(val label: String, val icon: ImageVector) {
    CONTACTS("Kontakte", Icons.Outlined.PeopleAlt),
    RECENTS("Verlauf", Icons.Outlined.History),
    SETTINGS("Einstellungen", Icons.Outlined.Settings),
}
