/*
 * Holds a credential, two stores, a context and two state holders, so contact synchronization can
 * be started later from a coroutine by calling sync, which forwards them to syncContacts.
 */
package app.teltedor.participant

import android.content.Context

import androidx.compose.runtime.MutableState

import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.sip.SipAccountCredentials

import kotlinx.coroutines.CoroutineScope

/**
 * Runs contact synchronization with the captured stores and state.
 */
internal class ContactSyncTask(
    private val credentials: SipAccountCredentials,
    private val credentialStore: AndroidKeystoreSipCredentialStore,
    private val localStore: ParticipantLocalStore,
    private val context: Context,
    private val contacts: MutableState<List<ParticipantContact>>,
    private val contactSyncStatus: MutableState<String?>
) {

    suspend fun sync(scope: CoroutineScope) {
        // credentials is first in the constructor but last here, to match syncContacts' parameter
        // order.
        syncContacts(
            credentialStore,
            localStore,
            context,
            { contacts.value = it },
            { contactSyncStatus.value = it },
            credentials
        )
    }
}
