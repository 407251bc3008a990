/*
 * Wraps a contact sync as a suspending function of a coroutine scope: invoking it ignores the
 * scope and runs syncContacts with the account credentials, both stores, the context and the two
 * contact state holders captured at construction.
 */
package app.teltedor.participant

import android.content.Context
import androidx.compose.runtime.MutableState
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.sip.SipAccountCredentials
import kotlinx.coroutines.CoroutineScope

private class ContactSyncObserverAction(
    private val credentials: SipAccountCredentials,
    private val credentialStore: AndroidKeystoreSipCredentialStore,
    private val localStore: ParticipantLocalStore,
    private val context: Context,
    private val contacts: MutableState<List<ParticipantContact>>,
    private val contactSyncStatus: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Nothing is caught here, so a failure inside syncContacts propagates to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        syncContacts(
                credentialStore = credentialStore,
                localStore = localStore,
                context = context,
                contacts = { contacts.value = it },
                contactStatus = { contactSyncStatus.value = it },
                credentials = credentials,
            )
    }
}
