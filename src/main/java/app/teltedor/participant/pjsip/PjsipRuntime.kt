/*
 * Abstracts the four PJSIP endpoint lifecycle steps behind an interface.
 */
package app.teltedor.participant.pjsip

interface PjsipRuntime {
    fun createEndpoint()
    fun initializeEndpoint()
    fun startEndpoint()
    fun destroyEndpoint()
}
