/*
 * Lists the states of a reset, from idle to its outcome.
 */
package app.teltedor.participant

enum class ResetStatus {
    IDLE,
    RUNNING,
    COMPLETE,
    FAILED,
}
