/*
 * Decides from a weekly schedule in a named time zone whether a contact is in do-not-disturb at a
 * given instant. The constructor requires a known zone id and exactly seven days with distinct
 * dayOfWeek values.
 */
package app.teltedor.participant.sip

import java.time.Instant
import java.time.ZoneId

data class ContactAvailability(
    val enabled: Boolean,
    val timeZone: String,
    val days: List<Day>,
) {
    init {
        require(timeZone in ZoneId.getAvailableZoneIds())
        require(days.size == 7 && days.map { it.dayOfWeek }.toSet().size == 7)
    }

    /**
     * When disabled, this always returns false. A day without a window counts as do-not-disturb
     * all day; otherwise the contact is do-not-disturb outside [start, end). With 540–1020, 16:59
     * gives minute 1019 and returns false, while 17:00 gives 1020 and returns true.
     */
    fun isDoNotDisturb(at: Instant = Instant.now()): Boolean {
        if (!enabled) return false
        val time = at.atZone(ZoneId.of(timeZone))
        // java.time numbers days from 1 for Monday to 7 for Sunday, matching dayOfWeek.
        val configuredDay = days.single { it.dayOfWeek == time.dayOfWeek.value }
        val start = configuredDay.startMinute ?: return true
        val end = configuredDay.endMinute ?: return true
        val minute = time.hour * 60 + time.minute
        return minute !in start until end
    }

    data class Day(
        val dayOfWeek: Int,
        val startMinute: Int?,
        val endMinute: Int?,
    ) {
        init {
            require(dayOfWeek in 1..7)
            // Start and end are either both null or both set.
            require((startMinute == null) == (endMinute == null))
            if (startMinute != null && endMinute != null) {
                // A window runs forward within one day and cannot wrap past midnight. An end of
                // 1440 reaches midnight.
                require(startMinute in 0 until endMinute)
                require(endMinute <= 1_440)
            }
        }
    }
}
