/*
 * Moves the PJSIP endpoint through NEW, RUNNING, STOPPED and DESTROYED, calling the runtime's
 * create, initialize and start in that order. All transitions are synchronized, and DESTROYED is
 * final.
 */
package app.teltedor.participant.pjsip

class PjsipEndpointLifecycle(private val runtime: PjsipRuntime) : AutoCloseable {
  var state: EndpointState = EndpointState.NEW
    private set

  @Synchronized
  fun start() {
    check(state != EndpointState.DESTROYED) { "PJSIP endpoint has been destroyed" }
    if (state == EndpointState.RUNNING) return
    try {
      runtime.createEndpoint()
      runtime.initializeEndpoint()
      runtime.startEndpoint()
      state = EndpointState.RUNNING
    } catch (error: Throwable) {
      // A partly built endpoint is torn down, and teardown errors are ignored so the original
      // failure is rethrown. The state becomes STOPPED, so start can be retried.
      runCatching { runtime.destroyEndpoint() }
      state = EndpointState.STOPPED
      throw error
    }
  }

  @Synchronized
  fun stop() {
    if (state == EndpointState.NEW || state == EndpointState.STOPPED || state == EndpointState.DESTROYED) return
    runtime.destroyEndpoint()
    state = EndpointState.STOPPED
  }

  @Synchronized
  override fun close() {
    if (state == EndpointState.DESTROYED) return
    if (state == EndpointState.RUNNING) runtime.destroyEndpoint()
    state = EndpointState.DESTROYED
  }
}
