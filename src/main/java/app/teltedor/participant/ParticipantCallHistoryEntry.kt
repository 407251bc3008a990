/*
 * Immutable call-history record; durationSeconds defaults to null when none is given.
 */
package app.teltedor.participant

data class ParticipantCallHistoryEntry(
    val id: String,
    val teltedorNumber: String,
    val startedAtEpochMillis: Long,
    val durationSeconds: Long? = null,
)
