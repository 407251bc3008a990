/*
 * Publishes the time into Compose produced state each minute until the producer coroutine is
 * cancelled.
 */
package app.teltedor.participant

import androidx.compose.runtime.ProduceStateScope
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Emits an [Instant] that updates at minute boundaries.
 *
 * The first tick fires immediately on producer start, then sleeps until the next minute
 * boundary (based on wall-clock time, so clock drift cannot accumulate).
 */
internal suspend fun ProduceStateScope<Instant>.tickAvailabilityTime() {
    while (true) {
        value = Instant.now()
        val nowMillis = System.currentTimeMillis()
        // At 45,300 ms past a minute it sleeps 14,700 ms; exactly on a boundary it sleeps a full
        // minute.
        delay(60_000L - Math.floorMod(nowMillis, 60_000L))
    }
}
