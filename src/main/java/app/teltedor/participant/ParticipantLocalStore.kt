/*
 * Stores the participant's contacts, favorite numbers and dial history as JSON strings in one
 * private SharedPreferences file. Each change rebuilds a ParticipantLocalData from the stored
 * lists, lets it apply the change, then writes the result back with commit(), so every read goes
 * through contacts() or callHistory() rather than a field. Favorites are held twice: as a flag on
 * each contact and as a separate set of numbers, which is read before contacts change.
 * Construction migrates older contact keys once, and observeContacts pushes contact changes to
 * callers.
 *
 * The contact-list helpers at the end: approvedContact returns a contact only when exactly one
 * call-allowed contact has that valid number, and none or duplicates give null.
 */
package app.teltedor.participant

import android.content.Context
import android.content.SharedPreferences
import app.teltedor.participant.pjsip.ContactAvailabilityJson
import app.teltedor.participant.sip.TeltedorDialNumber
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ParticipantLocalStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    init {
        // Migrate contacts kept under older keys into the current cache.
        if (!preferences.contains(CONTACTS_KEY)) {
            // When this key exists it is decoded in full, even if that yields an empty list; only
            // when it is absent is the older "contacts" value used, and then only entries marked
            // managed are kept.
            val legacyContacts = preferences.getString("guardian-contacts", null)
                ?.let(::decodeContacts)
                ?: decodeContacts(preferences.getString("contacts", null), managedOnly = true)
            // Writing the cache key here, even as an empty array on a fresh install, is what stops
            // this migration from running on the next construction.
            saveContacts(legacyContacts)
            preferences.edit()
                .remove("contacts")
                .remove("guardian-contacts")
                .remove("guardian-contacts-updated")
                .commit()
        }
    }

    fun contacts(): List<ParticipantContact> =
        decodeContacts(preferences.getString(CONTACTS_KEY, null))

    fun observeContacts(onChange: (List<ParticipantContact>) -> Unit): () -> Unit {
        // A null key is reported when the preferences are cleared.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == CONTACTS_KEY) onChange(contacts())
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Emits the current list once before any change. SharedPreferences keeps listeners only
        // weakly, so the caller must hold the returned lambda, which captures the listener, for as
        // long as it wants updates.
        onChange(contacts())
        return { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    @Synchronized
    fun replaceContacts(contacts: List<ParticipantContact>) {
        // Read before the contacts change, because with no stored set favoriteNumbers() falls back
        // to the flags on the current contacts.
        val favoriteNumbers = favoriteNumbers()
        val model = ParticipantLocalData(contacts = contacts())
        model.replaceContacts(contacts, favoriteNumbers)
        // Storing the set makes it the source for later favoriteNumbers() calls, so favorites stay
        // tied to numbers, not ids, across replacements.
        preferences.edit().putStringSet(FAVORITES_KEY, favoriteNumbers).commit()
        saveContacts(model.contacts)
    }

    @Synchronized
    fun clearContacts() {
        // With the set removed and no contacts left, a later favoriteNumbers() fallback yields an
        // empty set.
        preferences.edit().remove(FAVORITES_KEY).commit()
        saveContacts(emptyList())
    }

    /**
     * Copies the stored set, because SharedPreferences forbids changing the instance it returns.
     * With no stored set it derives one from the contacts: a favorite contact numbered N and a
     * non-favorite contact give {N}.
     */
    private fun favoriteNumbers(): Set<String> =
        preferences.getStringSet(FAVORITES_KEY, null)?.toSet()
            ?: contacts().filter { it.isFavorite }.map { it.teltedorNumber }.toSet()

    fun recordSuccessfulDial(teltedorNumber: String): ParticipantCallHistoryEntry? {
        val model = ParticipantLocalData(contacts = contacts(), history = callHistory())
        val record = model.recordSuccessfulDial(teltedorNumber)
        // History is written only when the model produced a record; a null result leaves storage
        // untouched.
        if (record != null) saveHistory(model.history)
        return record
    }

    fun recordCallDuration(id: String, durationSeconds: Long) {
        val model = ParticipantLocalData(contacts = contacts(), history = callHistory())
        model.recordCallDuration(id, durationSeconds)
        // Saved unconditionally, even when no entry matches id.
        saveHistory(model.history)
    }

    @Synchronized
    fun toggleFavorite(id: String) {
        val model = ParticipantLocalData(contacts(), callHistory())
        // An unknown id returns before anything is written.
        val contact = model.contacts.firstOrNull { it.id == id } ?: return
        val favoriteNumbers = favoriteNumbers().toMutableSet()
        // Decided from the flag before model.toggleFavorite changes it, so the number set and the
        // contact flag flip in step.
        if (contact.isFavorite) favoriteNumbers.remove(contact.teltedorNumber)
        else favoriteNumbers.add(contact.teltedorNumber)
        model.toggleFavorite(id)
        preferences.edit().putStringSet(FAVORITES_KEY, favoriteNumbers).commit()
        saveContacts(model.contacts)
    }

    fun callHistory(): List<ParticipantCallHistoryEntry> =
        decodeHistory(preferences.getString(HISTORY_KEY, null))

    @Synchronized
    fun clear() {
        // Removes every key, the contacts cache included. Observers then get a null key and an
        // empty list, and the migration only runs again when a new store is constructed.
        preferences.edit().clear().commit()
    }

    /**
     * A null avatar or photo makes org.json drop that key, which decodeContacts reads back as
     * null.
     */
    private fun saveContacts(contacts: List<ParticipantContact>) {
        val encoded = JSONArray()
        contacts.forEach { contact ->
            encoded.put(
                JSONObject()
                    .put("id", contact.id)
                    .put("name", contact.name)
                    .put("number", contact.teltedorNumber)
                    .put("favorite", contact.isFavorite)
                    .put("callAllowed", contact.callAllowed)
                    .put("avatar", contact.avatar)
                    .put("photo", contact.photo)
                    .put("availability", ContactAvailabilityJson.encode(contact.availability)),
            )
        }
        preferences.edit()
            .putString(CONTACTS_KEY, encoded.toString())
            .commit()
    }

    private fun decodeContacts(
        encoded: String?,
        managedOnly: Boolean = false,
    ): List<ParticipantContact> {
        if (encoded == null) return emptyList()
        // An entry that is missing id, name or number, or is not an object, throws, and
        // runCatching then returns an empty list for the whole array, not just that entry.
        return runCatching {
            val array = JSONArray(encoded)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val id = item.getString("id")
                    val name = item.getString("name")
                    val number = item.getString("number")
                    // Entries not marked callAllowed are dropped, so the cache only ever returns
                    // callable contacts; managedOnly also requires managed=true and is used only
                    // by the migration.
                    if (
                        item.optBoolean("callAllowed", false) &&
                        (!managedOnly || item.optBoolean("managed", false)) &&
                        id.isNotBlank() &&
                        name.isNotBlank() &&
                        isValidTeltedorNumber(number)
                    ) add(
                        ParticipantContact(
                            id = id,
                            name = name,
                            teltedorNumber = number,
                            isFavorite = item.optBoolean("favorite", false),
                            callAllowed = item.optBoolean("callAllowed", false),
                            avatar = item.optString("avatar")
                                .takeIf { it.isNotBlank() && it != "null" },
                            photo = item.optString("photo")
                                .takeIf { it.isNotBlank() && it != "null" },
                            availability = ContactAvailabilityJson.decode(
                                item.optJSONObject("availability"),
                            ),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A null durationSeconds drops the key; decodeHistory reads the missing key as -1 and turns it
     * back into null.
     */
    private fun saveHistory(history: List<ParticipantCallHistoryEntry>) {
        val array = JSONArray()
        history.forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("number", entry.teltedorNumber)
                    .put("startedAt", entry.startedAtEpochMillis)
                    .put("durationSeconds", entry.durationSeconds),
            )
        }
        preferences.edit().putString(HISTORY_KEY, array.toString()).commit()
    }

    private fun decodeHistory(encoded: String?): List<ParticipantCallHistoryEntry> {
        if (encoded == null) return emptyList()
        return runCatching {
            val array = JSONArray(encoded)
            buildList {
                for (index in 0 until array.length()) {
                    // A plain string is an older entry form that holds only a number. It gets
                    // startedAt 0 and a new random id on every decode until the history is saved
                    // again. Values of any other type are skipped.
                    when (val entry = array.get(index)) {
                        is String -> entry.takeIf(::isValidTeltedorNumber)?.let {
                            add(ParticipantCallHistoryEntry(UUID.randomUUID().toString(), it, 0))
                        }
                        is JSONObject -> {
                            val number = entry.optString("number")
                            if (isValidTeltedorNumber(number)) add(
                                ParticipantCallHistoryEntry(
                                    id = entry.optString("id").ifBlank { UUID.randomUUID().toString() },
                                    teltedorNumber = number,
                                    startedAtEpochMillis = entry.optLong("startedAt", 0),
                                    durationSeconds = entry.optLong("durationSeconds", -1)
                                        .takeIf { it >= 0 },
                                ),
                            )
                        }
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * These key names are the stored format, so renaming one loses existing data; the absence of
     * CONTACTS_KEY is what triggers migration.
     */
    private companion object {
        const val PREFERENCES_NAME = "teltedor.participant.local-data"
        const val HISTORY_KEY = "dial-history"
        const val CONTACTS_KEY = "guardian-contact-cache-v2"
        const val FAVORITES_KEY = "contact-favorite-numbers"
    }
}

fun List<ParticipantContact>.approvedContact(number: String?): ParticipantContact? {
    if (number == null || !isValidTeltedorNumber(number)) return null
    return filter { it.callAllowed && it.teltedorNumber == number }.singleOrNull()
}

fun isValidTeltedorNumber(number: String): Boolean =
    TeltedorDialNumber.isValid(number)
