/*
 * Ties the credential store to SIP registration so that stored credentials follow the outcome of
 * each registration.
 */
package app.teltedor.participant.pjsip

import app.teltedor.participant.sip.RegistrationResult
import app.teltedor.participant.sip.SipAccountCredentials
import app.teltedor.participant.sip.SipMediaPort

/**
 * Combines secure local storage with the SIP adapter. Credentials are stored only when their
 * registration is not rejected, and stored credentials that get rejected are cleared.
 */
internal class EnrolledSipAccountManager(
    private val sipMedia: SipMediaPort,
    private val credentialStore: SipCredentialStore
) {
    suspend fun restore(): RegistrationResult {
        // With nothing stored, the result is a rejection and register is never called.
        val credentials = credentialStore.load()
            ?: return RegistrationResult.Rejected("Das Telefon muss zuerst eingerichtet werden.")

        return sipMedia.register(credentials).also { result ->
            if (result is RegistrationResult.Rejected) {
                credentialStore.clear()
            }
        }
    }

    suspend fun replace(credentials: SipAccountCredentials): RegistrationResult {
        // The old account is unregistered and its stored credentials removed before the new
        // account is registered.
        sipMedia.unregister()
        credentialStore.clear()

        return sipMedia.register(credentials).also { result ->
            if (result !is RegistrationResult.Rejected) {
                credentialStore.save(credentials)
            }
        }
    }

    suspend fun revoke() {
        // Because finally does not catch, an exception from unregister still reaches the caller
        // after the store is cleared.
        try {
            sipMedia.unregister()
        } finally {
            // Local credentials are cleared even if unregistering fails.
            credentialStore.clear()
        }
    }
}
