/*
 * Checks ParticipantLocalData's dial history: only six-digit numeric dials are recorded, each new
 * entry goes in front, and a duration attaches only to the entry with the matching id.
 */
package app.teltedor.participant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LocalDataRulesTest {
    @Test
    fun historyKeepsValidDialsNewestFirstAndDurationsByEntry() {
        val data = ParticipantLocalData(emptyList())
        val first = data.recordSuccessfulDial("203456")!!
        val second = data.recordSuccessfulDial("204711")!!
        listOf("20345", "2034567", "20345a", "").forEach { assertNull(it, data.recordSuccessfulDial(it)) }
        assertEquals(listOf(second, first), data.history)
        assertNull(first.durationSeconds)

        data.recordCallDuration(first.id, 65)
        // An unknown id leaves the history as it was.
        data.recordCallDuration("unknown", 9)
        assertEquals(listOf(second, first.copy(durationSeconds = 65)), data.history)
    }
}
