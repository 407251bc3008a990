/*
 * Accepts each non-blank incoming-call push ID at most once, and only while its issue time is
 * recent.
 */
package app.teltedor.participant.call

class IncomingCallPushProcessor(
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val maxAgeMillis: Long = 60_000,
) {
    private val handled = linkedSetOf<String>()
    fun accept(callId: String, issuedAtMillis: Long): Boolean {
        if (callId.isBlank()) return false
        val age = nowMillis() - issuedAtMillis
        // With the default 60_000, a push issued 61 s ago or 1 s ahead is rejected.
        if (age !in 0..maxAgeMillis) return false
        return handled.add(callId)
    }
}
