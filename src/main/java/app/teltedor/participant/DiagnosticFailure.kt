/*
 * The lowercased entry names are the only accepted failure_category values.
 */
package app.teltedor.participant

enum class DiagnosticFailure {
    CALL_EVENT,
    CALL_CLEANUP,
    SIP_UNEXPECTED,
    AUDIO_SETUP,
    INTERNAL_TEST,
}
