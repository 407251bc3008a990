/*
 * Lists the lifecycle states an endpoint passes through.
 */
package app.teltedor.participant.pjsip

enum class EndpointState {
    NEW,
    RUNNING,
    STOPPED,
    DESTROYED
}
