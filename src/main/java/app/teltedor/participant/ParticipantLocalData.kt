/*
 * The contacts and dial history that ParticipantLocalStore loads for one change. Each change
 * replaces a list in place, and the store then writes contacts or history back.
 */
package app.teltedor.participant

import java.util.UUID

internal class ParticipantLocalData(
    contacts: List<ParticipantContact>,
    history: List<ParticipantCallHistoryEntry> = emptyList(),
) {
    var contacts = contacts
        private set
    var history = history
        private set

    /** Favorites follow the numbers, so a contact whose number is in the set is a favorite. */
    fun replaceContacts(contacts: List<ParticipantContact>, favoriteNumbers: Set<String>) {
        this.contacts = contacts.map { it.copy(isFavorite = it.teltedorNumber in favoriteNumbers) }
    }

    /** Adds the newest entry first; a number that is not a valid TelteDor number adds nothing. */
    fun recordSuccessfulDial(teltedorNumber: String): ParticipantCallHistoryEntry? {
        if (!isValidTeltedorNumber(teltedorNumber)) return null
        val entry = ParticipantCallHistoryEntry(
            id = UUID.randomUUID().toString(),
            teltedorNumber = teltedorNumber,
            startedAtEpochMillis = System.currentTimeMillis(),
        )
        history = listOf(entry) + history
        return entry
    }

    fun recordCallDuration(id: String, durationSeconds: Long) {
        history = history.map { if (it.id == id) it.copy(durationSeconds = durationSeconds) else it }
    }

    fun toggleFavorite(id: String) {
        contacts = contacts.map { if (it.id == id) it.copy(isFavorite = !it.isFavorite) else it }
    }
}
