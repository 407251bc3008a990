package app.teltedor.participant

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallPermissionTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    @Test
    fun missingMicrophoneIsAskedForThenSettledInAppSettings() {
        Host.network(connected = true)
        val controller = Host.launch()
        val activity = controller.get()
        assertTrue(Host.waitFor(activity, "Mikrofon für Anrufe freigeben"))
        Host.click(activity, "Details")
        val details = Host.texts(activity)
        assertTrue(details.containsAll(listOf("Erlaubnisse für Anrufe", "Mikrofon", "Anrufbenachrichtigungen")))
        Host.click(activity, "Mikrofon bei Nutzung der App erlauben")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The user refuses and Android stops asking: the same button now opens the app's settings.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.click(activity, "Mikrofon bei Nutzung der App erlauben")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:app.teltedor.participant", opened.dataString)
        // Granted there; back in the app the notice reads the state again.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller.pause().stop().restart().start().resume()
        Host.settle(500)
        val after = Host.texts(activity)
        assertFalse(after.toString(), "Mikrofon bei Nutzung der App erlauben" in after || "Mikrofon für Anrufe freigeben" in after)
        assertTrue(after.toString(), "Anrufbenachrichtigungen erlauben" in after)
    }
}
