/*
 * The host's part under Robolectric, shared by the launcher and the tests: what Android, the
 * device and the servers would do, and no more. It registers the device keystore stand-in,
 * starts the control-server stand-in, gives the device a network, launches the app's activities,
 * lets the main looper and the app's background work settle, and reads, clicks and draws the screen.
 */
package app.teltedor.participant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import java.io.File
import java.net.BindException
import java.nio.file.Path
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.controlserver.ControlServer
import stubs.keystore.AndroidKeyStoreProvider

object Host {
    const val LINK = "https://${BuildConfig.ENROLLMENT_HOST}/connect/app/RsLWzpWCwMluZCOn5PtHYLuqjOxIUxr1AtDjgecq"
    private var server: ControlServer? = null

    /** Before the app starts: the device keystore exists and the control server answers. */
    fun installDevice() {
        AndroidKeyStoreProvider.install()
        startServer()
    }

    fun startServer() {
        if (server != null) return
        server = try {
            ControlServer(Path.of("stubs/control-server/data.json"), Path.of("target/tls/server.p12")).start()
        } catch (alreadyRunning: BindException) {
            null
        }
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    fun pushTokens(): Map<String, String> = server!!.pushTokens()

    /** A connected network with internet, as a device on Wi-Fi has. */
    fun network(connected: Boolean) {
        val manager = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        if (!connected) {
            connectivity.setDefaultNetworkActive(false)
            connectivity.setActiveNetworkInfo(null)
            return
        }
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        connectivity.setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * What Android does when the process starts and Robolectric leaves out: the manifest's
     * startup providers initialise WorkManager (here Robolectric's, running work at once) and Firebase.
     */
    fun startProviders() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        if (!WorkManager.isInitialized()) {
            WorkManagerTestInitHelper.initializeTestWorkManager(
                context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
        }
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    }

    fun launch(link: String? = null): ActivityController<MainActivity> {
        startProviders()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper while the app's background threads work, until [done] or the time is up. */
    fun settle(millis: Long = 1500, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitFor(activity: Activity, text: String, millis: Long = 5000): Boolean {
        settle(millis) { texts(activity).any { text in it } }
        return texts(activity).any { text in it }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The activity's window and every dialog shown over it, laid out first as the next drawn frame
     * would (Robolectric draws none, and Compose measures a Scaffold's content only in a frame).
     */
    private fun nodes(activity: Activity): List<SemanticsNode> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap(::composeRoots).onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }
    }

    private fun clickable(activity: Activity, label: String) = nodes(activity).first { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null &&
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label })
    }

    /** Clicks the clickable node whose text or description is [label]. */
    fun click(activity: Activity, label: String) {
        clickable(activity, label).config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Whether that node takes a tap (a disabled one still carries its click action). */
    fun enabled(activity: Activity, label: String): Boolean =
        clickable(activity, label).config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types [value] into the text field labelled [label]. */
    fun type(activity: Activity, label: String, value: String) {
        nodes(activity).first { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
        settle(300)
    }

    /** The device loses its network, and Android tells the registered network callbacks. */
    fun loseNetwork() {
        val manager = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)
        val lost = manager.activeNetwork!!
        network(connected = false)
        shadowOf(manager).networkCallbacks.forEach { it.onLost(lost) }
    }

    fun screenshot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog has its own window: drawn centred over the activity, as the screen shows it.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.forEach { dialog ->
            canvas.save()
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screenshots/$name.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
