/*
 * Turns the consent choice passed to it into a call to saveDiagnosticConsent. The call also
 * receives the context and the consent, prompt-requested, prompt-dismissed and error state holders
 * captured when this object was built.
 */
package app.teltedor.participant

import android.content.Context
import androidx.compose.runtime.MutableState

private class DiagnosticConsentCallback(
    private val context: Context,
    private val diagnosticConsent: MutableState<Boolean>,
    private val diagnosticPromptRequested: MutableState<Boolean>,
    private val diagnosticPromptDismissed: MutableState<Boolean>,
    private val diagnosticConsentError: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * consent is the value to save.
     */
    override fun invoke(consent: Boolean) {
        saveDiagnosticConsent(
            context = context,
            setDiagnosticConsent = { diagnosticConsent.value = it },
            setRequestDiagnosisConsent = { diagnosticPromptRequested.value = it },
            setDiagnosisConsentClosed = { diagnosticPromptDismissed.value = it },
            setDiagnosisConsentError = { diagnosticConsentError.value = it },
            consent = consent,
        )
    }
}
