package app.teltedor.participant

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.ParcelUuid
import android.telecom.CallEndpoint
import android.telecom.Connection
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CallAudioRouterTest {
    @Test
    fun speakerIsSwitchedOnTheAudioManagerWithoutTelecomAndThroughTelecomWithIt() {
        val app = ApplicationProvider.getApplicationContext<ParticipantApplication>()
        val audio = app.getSystemService(AudioManager::class.java)
        val router = CallAudioRouter(app)
        val results = mutableListOf<String?>()
        val device = { type: Int -> AudioDeviceInfoBuilder.newBuilder().setType(type).build() }
        shadowOf(audio).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        router.setSpeakerphone(true) { results += it }
        assertEquals(listOf<String?>(null), results)
        assertTrue(router.speakerphone.value)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        shadowOf(audio).lockCommunicationDevice(true)
        router.setSpeakerphone(false) { results += it }
        assertEquals("Der Audioausgang konnte nicht gewechselt werden.", results.last())
        assertTrue(router.speakerphone.value)
        shadowOf(audio).lockCommunicationDevice(false)
        router.reset()
        assertFalse(router.speakerphone.value)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNull(audio.communicationDevice)

        // With a Telecom call the route is Telecom's to change; the AudioManager is left alone.
        router.attach(object : Connection() {})
        router.setSpeakerphone(true) { results += it }
        assertEquals("Dieser Audioausgang ist nicht verfügbar.", results.last())
        val speaker = CallEndpoint("Lautsprecher", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        router.available(listOf(CallEndpoint("Hörer", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID())), speaker))
        router.setSpeakerphone(true) { results += it }
        assertEquals(3, results.size)
        assertFalse(router.speakerphone.value)
        router.changed(speaker)
        assertTrue(router.speakerphone.value)
        router.reset()
        assertFalse(router.speakerphone.value)
        assertNull(audio.communicationDevice)
    }
}
