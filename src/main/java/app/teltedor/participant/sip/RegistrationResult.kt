/*
 * Models SIP registration as pending, confirmed, or rejected with a participant-facing message;
 * because it is sealed, a when over it can cover all three cases exhaustively.
 */
package app.teltedor.participant.sip

sealed interface RegistrationResult {
    /** Registration has not been confirmed yet. */
    data object Pending : RegistrationResult

    /** Registration has been confirmed. */
    data object Registered : RegistrationResult

    /** Registration was rejected; carries a participant-facing message. */
    data class Rejected(val userMessage: String) : RegistrationResult
}
