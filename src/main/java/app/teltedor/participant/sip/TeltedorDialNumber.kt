/*
 * Accepts exactly six ASCII digits, returning null when valid or a German error message otherwise,
 * and isValid reduces that result to a Boolean.
 */
package app.teltedor.participant.sip

/** Rejects malformed local target numbers before they become SIP identities. */
object TeltedorDialNumber {
    fun validationMessage(number: String): String? =
        if (number.length == 6 && number.all { it in '0'..'9' }) {
            null
        } else {
            "Gib eine TelteDor-Nummer mit genau sechs Ziffern ein."
        }

    fun isValid(number: String): Boolean = validationMessage(number) == null
}
