/*
 * Wraps captured values as a one-argument function: each call passes the context, both stores, the
 * coroutine scope and the two contact state holders to disposableEffect, and returns what it
 * returns.
 */
package app.teltedor.participant

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import kotlinx.coroutines.CoroutineScope

private class DisposableEffectLambda(
    private val context: Context,
    private val store: AndroidKeystoreSipCredentialStore,
    private val scope: CoroutineScope,
    private val localStore: ParticipantLocalStore,
    private val contacts: MutableState<List<ParticipantContact>>,
    private val contactSyncStatus: MutableState<String?>,
) : (Any?) -> Any? {
    /**
     * The argument must be a DisposableEffectScope; any other value, including null, fails this
     * cast with an exception before disposableEffect runs.
     */
    override fun invoke(p1: Any?): Any? = disposableEffect(
                context,
                store,
                scope,
                localStore,
                contacts,
                contactSyncStatus,
        p1 as DisposableEffectScope,
    )
}
