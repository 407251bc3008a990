/*
 * Decides whether an incoming-call push is new. IncomingCallPushProcessor checks it first. Each
 * accepted call id is then stored in SharedPreferences with the time it was accepted, so a repeat
 * within one minute is rejected even after the process restarts.
 */
package app.teltedor.participant

import android.content.Context
import app.teltedor.participant.call.IncomingCallPushProcessor

internal class PersistentPushDeduplicator(context: Context) {
    private val preferences = context.getSharedPreferences("teltedor.participant.incoming-pushes", Context.MODE_PRIVATE)
    private val processor = IncomingCallPushProcessor(
        nowMillis = System::currentTimeMillis,
    )

    fun accept(callId: String, issuedAtMillis: Long): Boolean {
        if (!processor.accept(callId, issuedAtMillis)) return false
        val previous = preferences.getLong(callId, 0)
        // getLong returns 0 when there is no entry, so 0 means the call id has not been seen.
        if (previous != 0L && System.currentTimeMillis() - previous < MAX_AGE_MILLIS) return false
        val editor = preferences.edit()
        // Drops every entry that is not a recent timestamp.
        preferences.all.forEach { (storedCallId, value) ->
            if (value !is Long || System.currentTimeMillis() - value >= MAX_AGE_MILLIS) editor.remove(storedCallId)
        }
        // commit writes synchronously, so the entry is saved before true is returned.
        editor.putLong(callId, System.currentTimeMillis()).commit()
        return true
    }

    private companion object {
        const val MAX_AGE_MILLIS = 60_000L
    }
}
