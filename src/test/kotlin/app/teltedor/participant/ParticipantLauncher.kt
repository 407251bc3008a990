/*
 * The start: runs the app under Robolectric as Android would. Not a test (the default test run
 * leaves it out); run it with
 *   mvn -q test -Dtest=ParticipantLauncher [-Dlink=https://control.participant.example/connect/app/<token>]
 * It does the host's part only: registers the device stand-ins, starts the control-server
 * stand-in, launches MainActivity (with the link as ACTION_VIEW data when given), lets it settle,
 * prints the texts on screen and saves a screenshot under target/screenshots/.
 */
package app.teltedor.participant

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParticipantLauncher {
    companion object {
        @JvmStatic
        @BeforeClass
        fun device() = Host.installDevice()
    }

    @Test
    fun start() {
        Host.network(connected = true)
        val activity = Host.launch(System.getProperty("link")?.takeIf { it.isNotBlank() }).get()
        Host.settle(6000)
        println("---- TelteDor on screen ----")
        Host.texts(activity).forEach { println(it) }
        println("---- screenshot: ${Host.screenshot(activity, "start").absolutePath}")
    }
}
