/*
 * Contract for loading, saving and clearing stored SIP account credentials.
 */
package app.teltedor.participant.pjsip

import app.teltedor.participant.sip.SipAccountCredentials

interface SipCredentialStore {
    fun load(): SipAccountCredentials?

    fun save(credentials: SipAccountCredentials)

    fun clear()
}
