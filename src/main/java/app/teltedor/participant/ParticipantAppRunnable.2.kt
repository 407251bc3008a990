/*
 * Packs eighteen values into a Runnable so they can be handed to runParticipantAppTask later, on
 * whatever thread or queue runs it. The constructor only stores references, and run forwards them
 * unchanged each time, so the task reads each state's current contents rather than a snapshot
 * taken at construction.
 */
package app.teltedor.participant

import android.content.Context

import androidx.compose.runtime.MutableState

import app.teltedor.participant.call.CallCoordinator

/**
 * Runnable that hands its captured values to the participant app task.
 */
class ParticipantAppRunnable(
    val firstState: MutableState<*>,
    val context: Context,
    val secondState: MutableState<*>,
    val value: Any?,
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
) : Runnable {

    override fun run() {
        // Arguments are positional and fourteen of them share the type MutableState<*>, so
        // swapping two states still compiles; this order must match runParticipantAppTask's
        // parameter order exactly.
        runParticipantAppTask(
            firstState,
            context,
            secondState,
            value,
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
}
