/*
 * Outcome of a call-control action, either completed or rejected with a message.
 */
package app.teltedor.participant.sip

sealed interface CallControlResult {
    data object Completed : CallControlResult

    data class Rejected(val userMessage: String) : CallControlResult
}
