/*
 * Downloads SIP account credentials from an enrollment link and stores them. It returns them in a
 * Result that carries any download, parsing or storage failure.
 */
package app.teltedor.participant

import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.pjsip.EnrollmentLinkClient
import app.teltedor.participant.sip.SipAccountCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

private class EnrollmentSetupAction(
    private val link: String,
    private val credentialStore: AndroidKeystoreSipCredentialStore,
    private val localStore: ParticipantLocalStore,
) : suspend (CoroutineScope) -> Result<SipAccountCredentials> {
    override suspend fun invoke(scope: CoroutineScope): Result<SipAccountCredentials> {
        return runCatching {
    val parsed = EnrollmentLinkClient(
        BuildConfig.ENROLLMENT_HOST,
        BuildConfig.SIP_HOST,
    ).download(link)
    // Checking for cancellation after the download keeps a cancelled setup from saving credentials
    // or clearing contacts.
    coroutineContext.ensureActive()
    // Using the ParticipantPushRegistration object as a lock keeps the compare, clear and save
    // from interleaving with other code that locks the same object.
    synchronized(ParticipantPushRegistration) {
        // Switching to another account drops the contacts cached for the previous one.
        val cachedAccount = credentialStore.load()?.username
        if (cachedAccount != parsed.username) localStore.clearContacts()
        credentialStore.save(parsed)
    }
    parsed
}
    }
}

/** Runs EnrollmentSetupAction and returns the stored credentials, or throws its failure. */
internal suspend fun setupEnrollment(
    link: String,
    credentialStore: AndroidKeystoreSipCredentialStore,
    localStore: ParticipantLocalStore,
): SipAccountCredentials =
    coroutineScope { EnrollmentSetupAction(link, credentialStore, localStore)(this) }.getOrThrow()
