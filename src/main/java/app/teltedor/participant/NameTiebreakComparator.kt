/*
 * Composes a primary contact ordering with a case-insensitive name fallback so ties break
 * alphabetically.
 */
package app.teltedor.participant

import java.util.Locale

/**
 * Wraps a base comparator with a trailing locale-safe, case-insensitive [ParticipantContact.name]
 * tiebreaker, applied only when the base comparator reports a tie.
 */
internal class NameTiebreakComparator(
    private val thenBy: Comparator<ParticipantContact>,
) : Comparator<ParticipantContact> {
    override fun compare(a: ParticipantContact, b: ParticipantContact): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // Locale.ROOT makes lowercasing independent of device locale; "Ann" and "ANN" still tie at
        // 0.
        return compareValues(
            a.name.lowercase(Locale.ROOT),
            b.name.lowercase(Locale.ROOT),
        )
    }
}
