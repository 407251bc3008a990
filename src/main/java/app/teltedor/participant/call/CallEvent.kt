/*
 * Closed set of inputs to the call state machine. Being sealed, with data-free singleton objects,
 * lets the coordinator's when cover every case without an else branch.
 */
package app.teltedor.participant.call

sealed interface CallEvent {
    data object AccountReady : CallEvent
    data object RegistrationLost : CallEvent
    data object NetworkLost : CallEvent
    data object StartOutgoing : CallEvent
    data object Incoming : CallEvent
    data object Answered : CallEvent
    data object Declined : CallEvent
    data object Ended : CallEvent
    data object RemoteBusy : CallEvent
    data object RemoteUnavailable : CallEvent
    data object Timeout : CallEvent
    data object AndroidCallDisconnected : CallEvent
    data object ProcessRecreated : CallEvent
    data object Dismissed : CallEvent
}
