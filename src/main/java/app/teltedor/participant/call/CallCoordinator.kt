/*
 * Holds one current call state and moves it through a fixed transition table as events are
 * dispatched. Any event may be sent at any time: one that doesn't fit the current state is ignored
 * rather than failing. Callers read the outcome from the value that dispatch returns or from
 * state, which only dispatch can change.
 */
package app.teltedor.participant.call

class CallCoordinator(initialState: CallState = CallState.OFFLINE) {
    var state: CallState = initialState
        private set

    fun dispatch(event: CallEvent): CallState {
        // A null from transition keeps the old state, so Answered while OFFLINE returns OFFLINE
        // unchanged.
        state = transition(state, event) ?: state
        return state
    }

    private fun transition(current: CallState, event: CallEvent): CallState? = when (event) {
        // These events force OFFLINE from every state, even in the middle of a connected call.
        CallEvent.AccountReady,
        CallEvent.RegistrationLost,
        CallEvent.NetworkLost,
        CallEvent.AndroidCallDisconnected,
        CallEvent.ProcessRecreated -> CallState.OFFLINE

        // Dismissed only clears the outcome states; while a call is live or already OFFLINE it is
        // ignored.
        CallEvent.Dismissed -> if (current == CallState.BUSY || current == CallState.UNAVAILABLE || current == CallState.ENDED) CallState.OFFLINE else null

        CallEvent.StartOutgoing -> if (current == CallState.OFFLINE) CallState.OUTGOING else null
        CallEvent.Incoming -> if (current == CallState.OFFLINE) CallState.INCOMING else null
        CallEvent.Answered -> if (current == CallState.INCOMING || current == CallState.OUTGOING) CallState.CONNECTED else null
        CallEvent.Declined, CallEvent.Timeout -> when (current) {
            CallState.INCOMING, CallState.OUTGOING, CallState.CONNECTED -> CallState.ENDED
            else -> null
        }
        CallEvent.Ended -> if (current == CallState.INCOMING || current == CallState.OUTGOING || current == CallState.CONNECTED) CallState.ENDED else null

        // BUSY and UNAVAILABLE can only be reached from OUTGOING; on an incoming or connected call
        // the same remote reply simply ends the call.
        CallEvent.RemoteBusy -> when (current) {
            CallState.OUTGOING -> CallState.BUSY
            CallState.INCOMING, CallState.CONNECTED -> CallState.ENDED
            else -> null
        }
        CallEvent.RemoteUnavailable -> when (current) {
            CallState.OUTGOING -> CallState.UNAVAILABLE
            CallState.INCOMING, CallState.CONNECTED -> CallState.ENDED
            else -> null
        }
    }
}
