/*
 * An immutable contact record; its flags default to false, and avatar, photo and availability
 * default to null.
 */
package app.teltedor.participant

import app.teltedor.participant.sip.ContactAvailability

data class ParticipantContact(
    val id: String,
    val name: String,
    val teltedorNumber: String,
    val isFavorite: Boolean = false,
    val callAllowed: Boolean = false,
    val avatar: String? = null,
    val photo: String? = null,
    val availability: ContactAvailability? = null,
)
