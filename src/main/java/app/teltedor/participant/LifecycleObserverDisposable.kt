/*
 * Returned from a Compose DisposableEffect so that, when the effect leaves composition or
 * restarts, the observer it registered is removed from the lifecycle.
 */
package app.teltedor.participant

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes the lifecycle observer when the effect is disposed.
 */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
