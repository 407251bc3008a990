/*
 * Holds which call permissions are granted; all default to true, and needsAttention is true if any
 * is missing.
 */
package app.teltedor.participant

internal data class CallPermissionState(
    val microphone: Boolean = true,
    val notifications: Boolean = true,
    val incomingChannel: Boolean = true,
    val fullScreen: Boolean = true,
) { val needsAttention get() = !microphone || !notifications || !incomingChannel || !fullScreen }
