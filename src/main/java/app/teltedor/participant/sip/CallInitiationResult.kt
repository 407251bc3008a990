/*
 * Outcome of starting a call, either started or rejected with a message.
 */
package app.teltedor.participant.sip

sealed interface CallInitiationResult {
    data object Started : CallInitiationResult

    data class Rejected(val userMessage: String) : CallInitiationResult
}
