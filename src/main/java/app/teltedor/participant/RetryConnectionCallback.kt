/*
 * Exposes connection retry as a no-argument callback. Each invoke passes the same seven captured
 * references to retryConnection, so repeated retries share one SipRegistrationRecovery, the same
 * stores, and the same contact, sync-status and own-number state holders.
 */
package app.teltedor.participant

import android.content.Context

import androidx.compose.runtime.MutableState

import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore

/**
 * Forwards a retry request to the connection retry.
 */
internal class RetryConnectionCallback(
    private val credentialStore: AndroidKeystoreSipCredentialStore,
    private val registrationRecovery: SipRegistrationRecovery,
    private val context: Context,
    private val localStore: ParticipantLocalStore,
    private val contacts: MutableState<List<ParticipantContact>>,
    private val contactSyncStatus: MutableState<String?>,
    private val ownNumber: MutableState<String?>
) : () -> Unit {

    override fun invoke(): Unit = retryConnection(
        credentialStore,
        registrationRecovery,
        context,
        localStore,
        { contacts.value = it },
        { contactSyncStatus.value = it },
        { ownNumber.value = it }
    )
}
