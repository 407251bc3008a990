/*
 * Lists the registration, network and call events the PJSIP runtime reports; call events carry the
 * native call id.
 */
package app.teltedor.participant.pjsip

sealed interface PjsipRuntimeEvent {
    data object RegistrationEstablished : PjsipRuntimeEvent
    data object RegistrationLost : PjsipRuntimeEvent
    data object NetworkChanged : PjsipRuntimeEvent
    /**
     * The caller number defaults to null when none was extracted.
     */
    data class Incoming(val callId: Long, val callerNumber: String? = null) : PjsipRuntimeEvent
    data class Connecting(val callId: Long) : PjsipRuntimeEvent
    /**
     * Reports whether media is flowing on an active call.
     */
    data class Active(val callId: Long, val mediaActive: Boolean) : PjsipRuntimeEvent
    data class Ended(val callId: Long) : PjsipRuntimeEvent
    data class Busy(val callId: Long) : PjsipRuntimeEvent
    data class Unavailable(val callId: Long) : PjsipRuntimeEvent
    /**
     * Wraps any thrown error.
     */
    data class Failure(val cause: Throwable) : PjsipRuntimeEvent
}
