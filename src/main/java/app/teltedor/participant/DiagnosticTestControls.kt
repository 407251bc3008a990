/*
 * Provides a composable entry point whose body is empty.
 */
package app.teltedor.participant

import androidx.compose.runtime.Composable

object DiagnosticTestControls {
    // Renders nothing.
    @Composable
    fun Content() {
    }
}
