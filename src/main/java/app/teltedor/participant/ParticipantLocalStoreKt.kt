/*
 * Contact-list helpers: approvedContact returns a contact only when exactly one call-allowed
 * contact has that valid number, and none or duplicates give null.
 */
@file:JvmName("ParticipantLocalStoreKt")

package app.teltedor.participant

import app.teltedor.participant.sip.TeltedorDialNumber

fun List<ParticipantContact>.approvedContact(number: String?): ParticipantContact? {
    if (number == null || !isValidTeltedorNumber(number)) return null
    return filter { it.callAllowed && it.teltedorNumber == number }.singleOrNull()
}

fun isValidTeltedorNumber(number: String): Boolean =
    TeltedorDialNumber.isValid(number)
