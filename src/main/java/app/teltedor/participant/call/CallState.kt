/*
 * States of one call, from OFFLINE through live calls to outcomes.
 */
package app.teltedor.participant.call

enum class CallState { OFFLINE, OUTGOING, INCOMING, CONNECTED, BUSY, UNAVAILABLE, ENDED }
