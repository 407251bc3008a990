/*
 * Wraps twenty-one captured values as a no-argument function, so they can go wherever a () -> Unit
 * is expected; invoke forwards them to invokeParticipantAppAction. The BoxScope, stores, SIP
 * client, coordinator and recovery are held by reference, so every call uses the objects given at
 * construction, while the MutableState holders expose whatever values they hold at call time.
 */
package app.teltedor.participant

import android.content.Context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState

import app.teltedor.participant.call.CallCoordinator
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.pjsip.ParticipantSipClient

/**
 * Action that hands its captured values to the participant app action.
 */
class ParticipantAppLambda(
    val firstState: MutableState<*>,
    val boxScope: BoxScope,
    val context: Context,
    val credentialStore: AndroidKeystoreSipCredentialStore,
    val sipClient: ParticipantSipClient,
    val localStore: ParticipantLocalStore,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
    val ninthState: MutableState<*>,
    val tenthState: MutableState<*>,
    val eleventhState: MutableState<*>,
    val twelfthState: MutableState<*>,
    val coordinator: CallCoordinator,
    val thirteenthState: MutableState<*>,
    val fourteenthState: MutableState<*>,
    val registrationRecovery: SipRegistrationRecovery,
) : () -> Unit {

    /**
     * The fourteen MutableState<*> arguments look the same to the compiler, so this list must
     * follow the callee's parameter order by hand; a swapped pair would pass type checking and
     * reach the wrong parameter.
     */
    override fun invoke(): Unit = invokeParticipantAppAction(
        firstState,
        boxScope,
        context,
        credentialStore,
        sipClient,
        localStore,
        secondState,
        thirdState,
        fourthState,
        fifthState,
        sixthState,
        seventhState,
        eighthState,
        ninthState,
        tenthState,
        eleventhState,
        twelfthState,
        coordinator,
        thirteenthState,
        fourteenthState,
        registrationRecovery
    )
}
