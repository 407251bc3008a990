/*
 * Orders contacts so favorites come first, leaving all else equal.
 */
package app.teltedor.participant

/**
 * Compares two [ParticipantContact]s by favorite status only — favorites sort before
 * non-favorites with no name ordering inside each group. Pair this with
 * [NameTiebreakComparator] for a final alphabetical pass.
 */
internal class FavoriteFirstComparator : Comparator<ParticipantContact> {
    /**
     * Arguments are swapped because false sorts before true; two favorites, or two non-favorites,
     * compare as 0.
     */
    override fun compare(a: ParticipantContact, b: ParticipantContact): Int =
        compareValues(b.isFavorite, a.isFavorite)
}
