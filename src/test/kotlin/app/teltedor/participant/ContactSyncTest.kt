package app.teltedor.participant

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactSyncTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
    }

    @Test
    fun contactSync() {
        Host.network(connected = true)
        val store = ParticipantLocalStore(ApplicationProvider.getApplicationContext())
        val stale = ParticipantContact("guardian:99", "Alte Nummer", "200099", callAllowed = true)
        val synced = (11..15).map { "guardian:$it" }
        fun ids() = store.contacts().map { it.id }.sorted()
        val controller = Host.launch(Host.LINK)
        val activity = controller.get()
        assertTrue(Host.waitFor(activity, "Maria Becker", 15000))
        assertEquals(synced, ids())
        Host.click(activity, "Favorit")
        store.replaceContacts(store.contacts() + stale)
        controller.pause().resume()
        Host.settle(15000) { stale !in store.contacts() }
        assertEquals(synced, ids())
        assertEquals(listOf("206020"), store.contacts().filter { it.isFavorite }.map { it.teltedorNumber })
        Host.stopServer()
        Host.click(activity, "Einstellungen")
        Host.click(activity, "Kontakte aktualisieren")
        assertTrue(Host.waitFor(activity, "Kontakte konnten nicht aktualisiert werden. Gespeicherte Kontakte bleiben erhalten.", 15000))
        assertEquals(synced, ids())
        Host.startServer()
        store.replaceContacts(store.contacts() + stale)
        Host.click(activity, "Kontakte aktualisieren")
        Host.settle(15000) { stale !in store.contacts() }
        assertEquals(synced, ids())
        assertTrue(Host.waitFor(activity, "Kontakte aktualisiert.", 15000))
    }
}
