/*
 * Runs a contact sync, then a push registration sync, then tells registration recovery that
 * credentials changed, all as one suspending step that returns a Result.
 */
package app.teltedor.participant

import android.content.Context
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.sip.SipAccountCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

private class ContactAndPushSyncAction(
    private val credentials: SipAccountCredentials,
    private val context: Context,
    private val registrationRecovery: SipRegistrationRecovery,
    private val credentialStore: AndroidKeystoreSipCredentialStore,
    private val localStore: ParticipantLocalStore,
    private val contacts: (List<ParticipantContact>) -> Unit,
    private val contactSyncStatus: (String?) -> Unit,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        // runCatching turns any exception into a failure result and skips the remaining steps, so
        // recovery is told only after both syncs succeed. Cancellation is caught the same way and
        // is not rethrown.
        return runCatching {
    syncContacts(
            credentialStore = credentialStore,
            localStore = localStore,
            context = context,
            contacts = contacts,
            contactStatus = contactSyncStatus,
            credentials = credentials,
        )
    ParticipantPushRegistration.sync(context.applicationContext)
    registrationRecovery.credentialsChanged()
}
    }
}

/** Runs ContactAndPushSyncAction after an enrollment; its Result is not used by the caller. */
internal suspend fun syncAfterEnrollment(
    credentials: SipAccountCredentials,
    context: Context,
    recovery: SipRegistrationRecovery,
    credentialStore: AndroidKeystoreSipCredentialStore,
    localStore: ParticipantLocalStore,
    contacts: (List<ParticipantContact>) -> Unit,
    contactStatus: (String?) -> Unit,
): Result<Unit> = coroutineScope {
    ContactAndPushSyncAction(credentials, context, recovery, credentialStore, localStore, contacts, contactStatus)(this)
}
