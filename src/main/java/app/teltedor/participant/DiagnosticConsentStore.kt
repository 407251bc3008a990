/*
 * Persists the diagnostic consent decision in private shared preferences, together with when it
 * was granted.
 */
package app.teltedor.participant

import android.content.Context
import android.content.SharedPreferences

class DiagnosticConsentStore(context: Context) {
    private val preferences = context.getSharedPreferences("diagnostic-consent", Context.MODE_PRIVATE)
    /**
     * Null means no decision has been stored yet.
     */
    val decision: Boolean? get() = preferences.takeIf { it.contains(KEY_ALLOWED) }?.getBoolean(KEY_ALLOWED, false)
    val since: Long get() = preferences.getLong(KEY_SINCE, 0L)
    /**
     * Refusing stores zero as the time; commit writes synchronously and returns whether the write
     * succeeded.
     */
    fun setDecision(allowed: Boolean): Boolean = preferences.edit().putBoolean(KEY_ALLOWED, allowed).putLong(KEY_SINCE, if (allowed) System.currentTimeMillis() else 0L).commit()
    private companion object { const val KEY_ALLOWED = "allowed"; const val KEY_SINCE = "since" }
}
