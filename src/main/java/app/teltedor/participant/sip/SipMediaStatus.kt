/*
 * Media negotiation states carried by CallActive events.
 */
package app.teltedor.participant.sip

enum class SipMediaStatus {
    NONE,
    NEGOTIATING,
    ACTIVE,
    FAILED,
}
