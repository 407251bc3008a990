/*
 * Exercises the real classes below the screens with their inputs in hand. EnrollmentLinkClient
 * gets a connection factory that answers from memory and logs each URL it is asked for, so a test
 * can prove that a refused link or server never reaches the network. SipRegistrationRecovery runs
 * on runTest's virtual clock, with lambdas for the account, the network and the connect step. The
 * pjsip adapter registers against FarPhone, and ParticipantLocalStore is fed raw JSON through the
 * same SharedPreferences file it reads.
 */
package app.teltedor.participant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.teltedor.participant.pjsip.AndroidKeystoreSipCredentialStore
import app.teltedor.participant.pjsip.ContactAvailabilityJson
import app.teltedor.participant.pjsip.EnrollmentLinkClient
import app.teltedor.participant.pjsip.PjsipEndpointLifecycle
import app.teltedor.participant.pjsip.PjsipSipMediaAdapter
import app.teltedor.participant.pjsip.ReflectivePjsipAccountRuntime
import app.teltedor.participant.pjsip.ReflectivePjsipRuntime
import app.teltedor.participant.sip.CallInitiationResult
import app.teltedor.participant.sip.ContactAvailability
import app.teltedor.participant.sip.EnrollmentFailure
import app.teltedor.participant.sip.EnrollmentFailureReason.INVALID_LINK
import app.teltedor.participant.sip.EnrollmentFailureReason.NETWORK
import app.teltedor.participant.sip.EnrollmentFailureReason.SERVICE_UNAVAILABLE
import app.teltedor.participant.sip.EnrollmentLink
import app.teltedor.participant.sip.RegistrationResult
import app.teltedor.participant.sip.RegistrationResult.Pending
import app.teltedor.participant.sip.RegistrationResult.Registered
import app.teltedor.participant.sip.RegistrationResult.Rejected
import app.teltedor.participant.sip.SecureSipTransportPolicy
import app.teltedor.participant.sip.SipAccountCredentials
import app.teltedor.participant.sip.TeltedorDialTarget
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import javax.net.ssl.SSLException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarPhone
import org.robolectric.RobolectricTestRunner

/** The rules that starting, enrollment, registration, contacts and contact sync rest on. */
@RunWith(RobolectricTestRunner::class)
class ParticipantRulesTest {
    companion object {
        @JvmStatic @BeforeClass fun device() = Host.installDevice()
        private const val HOST = BuildConfig.ENROLLMENT_HOST
        private const val SIP = BuildConfig.SIP_HOST
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Must name the file ParticipantLocalStore reads, since localStore writes older JSON forms
     * here and reads them back through the store.
     */
    private val preferences = context.getSharedPreferences("teltedor.participant.local-data", Context.MODE_PRIVATE)
    private val anna = SipAccountCredentials("sips://$SIP:5061", "anna.becker", "secret", "201234")
    /**
     * Every URL the in-memory connection was opened for, in order; it is cleared only by hand.
     */
    private val requests = mutableListOf<URL>()

    /** The server's answer comes from here instead of the network. */
    private fun client(status: Int, body: String = "", failure: IOException? = null) =
        EnrollmentLinkClient(HOST, SIP) { url ->
            requests += url
            object : HttpURLConnection(url) {
                /**
                 * With failure set, reading the status throws it, as a broken connection or TLS
                 * handshake would; otherwise the given status is returned and body is served as
                 * the response.
                 */
                override fun getResponseCode(): Int = failure?.let { throw it } ?: status
                override fun getInputStream() = body.byteInputStream()
                override fun connect() = Unit
                override fun disconnect() = Unit
                override fun usingProxy() = false
            }
        }

    /**
     * Returns the reason of the EnrollmentFailure the block throws; a block that returns normally
     * makes the cast of null fail, so the test fails too.
     */
    private fun failure(block: () -> Unit) = (runCatching(block).exceptionOrNull() as EnrollmentFailure).reason

    @Test
    fun tokenFrom() {
        val ok = "https://$HOST/connect/app/"
        val token = "Ab0_-" + "x".repeat(27)
        assertEquals(token, EnrollmentLink.tokenFrom(ok + token, HOST))
        assertEquals(token, EnrollmentLink.tokenFrom("HTTPS://${HOST.uppercase()}/connect/app/$token", HOST))
        // 128 characters are still accepted, while 31 and 129 are refused below, so lengths 32
        // through 128 pass.
        assertEquals("a".repeat(128), EnrollmentLink.tokenFrom(ok + "a".repeat(128), HOST))
        // Refused: plain http, another host, an explicit :443 port, user info, a query, a
        // fragment, an extra path segment, /connect/web/ and a trailing dot.
        listOf("http://$HOST/connect/app/$token", ok.replace(HOST, "other.example") + token, ok.replace(HOST, "$HOST:443") + token,
            ok.replace("//", "//u@") + token, "$ok$token?a", "$ok$token#a", "$ok$token/x", ok.replace("app", "web") + token,
            ok + "a".repeat(31), ok + "a".repeat(129), "$ok$token.",
        ).forEach { assertNull(it, EnrollmentLink.tokenFrom(it, HOST)) }
    }

    @Test
    fun enrollmentLinkClientChecksStatusAndHost() {
        val account = """{"host":"$SIP","port":5061,"transport":"TLS","username":"u","password":"p","teltedorNumber":"201234"}"""
        // A link to another host fails as INVALID_LINK before any request is made, as the empty
        // requests list then shows.
        assertEquals(INVALID_LINK, failure { client(200, account).download(Host.LINK.replace(HOST, "other.example")) })
        assertEquals(emptyList<URL>(), requests)
        // 400 and 410 mean the link itself is bad, while a redirect such as 302 and a server error
        // such as 500 both mean the service is unavailable.
        mapOf(400 to INVALID_LINK, 410 to INVALID_LINK, 302 to SERVICE_UNAVAILABLE, 500 to SERVICE_UNAVAILABLE).forEach { (status, reason) -> assertEquals("$status", reason, failure { client(status).download(Host.LINK) }) }
        assertEquals(NETWORK, failure { client(0, failure = IOException()).download(Host.LINK) })
        // SSLException is itself an IOException, yet it maps to SERVICE_UNAVAILABLE rather than
        // NETWORK.
        assertEquals(SERVICE_UNAVAILABLE, failure { client(0, failure = SSLException("")).download(Host.LINK) })
        // An account for another host, the plain port 5060, a transport other than TLS, an empty
        // object or a non-JSON body are all refused.
        listOf(account.replace(SIP, "other.example"), account.replace("5061", "5060"), account.replace("TLS", "tcp"), "{}", "<html>")
            .forEach { assertEquals(it, SERVICE_UNAVAILABLE, failure { client(200, it).download(Host.LINK) }) }
        val credentials = SipAccountCredentials("sips://$SIP:5061", "u", "p", "201234")
        // The JSON's host and port come back as a sips server on the SIP host at port 5061.
        assertEquals(credentials, client(200, account).download(Host.LINK))
        // A number like 101234 is dropped to null while the download still succeeds; ownNumber
        // below throws on 102020 instead.
        assertNull(client(200, account.replace("201234", "101234")).download(Host.LINK).teltedorNumber)
        requests.clear()
        // Contacts are only fetched for credentials on the configured SIP host, and another host
        // fails with no request made.
        assertTrue(runCatching { client(200, "[]").contacts(credentials.copy(server = "sips://other.example:5061")) }.isFailure)
        assertEquals(emptyList<URL>(), requests)
        assertTrue(runCatching { client(401, "[]").contacts(credentials) }.isFailure)
        // Even a 401 answer shows that the request went to the device contacts path on the
        // enrollment host.
        assertEquals(URL("https://$HOST/api/v1/device/contacts"), requests.last())
        assertEquals("202020", client(200, """{"teltedorNumber":"202020"}""").ownNumber(credentials))
        assertTrue(runCatching { client(200, """{"teltedorNumber":"102020"}""").ownNumber(credentials) }.isFailure)
    }

    /** setupEnrollment keeps the contacts when the same account enrolls again and drops them for another. */
    @Test
    fun accountChangeDropsContacts() {
        val store = ParticipantLocalStore(context)
        val credentials = AndroidKeystoreSipCredentialStore(context)
        runBlocking { setupEnrollment(Host.LINK, credentials, store) }
        store.replaceContacts(listOf(ParticipantContact("guardian:11", "Maria Becker", "203456", callAllowed = true)))
        // The same link again yields the same account, so the one contact stays.
        runBlocking { setupEnrollment(Host.LINK, credentials, store) }
        assertEquals(1, store.contacts().size)
        // A link with another token enrolls another account (karl.schulz, per the last check), and
        // the first account's contacts are dropped.
        runBlocking { setupEnrollment(Host.LINK.replaceAfterLast('/', "aadyYhakXD4YQoCT1iEMQPQp58fVRZgq0cROMUw0"), credentials, store) }
        assertEquals(emptyList<ParticipantContact>(), store.contacts())
        assertEquals("karl.schulz", credentials.load()!!.username)
    }

    @Test
    fun secureTransportAndDialTarget() {
        // Surrounding spaces are trimmed, and scheme and host are lower-cased.
        assertEquals("sips://voip.example:5061", SecureSipTransportPolicy.normalizedServer(" SIPS://Voip.Example:5061 "))
        // Refused: plain sip, port 5060, no port, user info, a path, a query, an empty host and an
        // empty string.
        listOf("sip://voip.example:5061", "sips://voip.example:5060", "sips://voip.example", "sips://u@voip.example:5061",
            "sips://voip.example:5061/x", "sips://voip.example:5061?t=1", "sips://:5061", "")
            .forEach { assertNull(it, SecureSipTransportPolicy.normalizedServer(it)) }
        // The host in the URI is lower-cased like the normalized server.
        assertEquals("sips:203456@voip.example:5061", TeltedorDialTarget.fromDialedNumber("203456", "sips://Voip.Example:5061")!!.destinationUri)
        // Five- and seven-digit numbers, a letter, or a server the transport policy refuses give
        // no target.
        listOf("20345" to anna.server, "2034567" to anna.server, "20345a" to anna.server, "203456" to "sip://voip.example:5061",
            "203456" to "sips://voip.example:5060", "203456" to "")
            .forEach { (number, server) -> assertNull("$number $server", TeltedorDialTarget.fromDialedNumber(number, server)) }
    }

    @Test
    fun contactAvailabilityAndJson() {
        val zone = ZoneId.of("Europe/Berlin")
        // 5 January 2026 is a Monday.
        fun at(day: Int, hour: Int, minute: Int) = ZonedDateTime.of(2026, 1, 4 + day, hour, minute, 0, 0, zone).toInstant()
        // Monday to Friday allow minutes 540 to 1020 after midnight, that is 09:00 to 17:00;
        // Saturday and Sunday have no window.
        val week = (1..7).map { ContactAvailability.Day(it, if (it <= 5) 540 else null, if (it <= 5) 1020 else null) }
        val availability = ContactAvailability(true, zone.id, week)
        // Do-not-disturb holds outside the window: 08:59 yes, 09:00 and 16:59 no, and 17:00 yes,
        // so the end is exclusive; all of Saturday is do-not-disturb.
        assertEquals(
            listOf(true, false, false, true, true),
            listOf(at(1, 8, 59), at(1, 9, 0), at(1, 16, 59), at(1, 17, 0), at(6, 12, 0)).map(availability::isDoNotDisturb),
        )
        // 16:30 UTC on that Monday is 17:30 in Berlin's winter offset of +1, past the window's
        // end.
        assertTrue(availability.isDoNotDisturb(ZonedDateTime.of(2026, 1, 5, 16, 30, 0, 0, ZoneOffset.UTC).toInstant()))
        assertFalse(availability.copy(enabled = false).isDoNotDisturb(at(6, 12, 0)))
        // Rejected at construction: an unknown zone, six days, a week missing day 1 with day 2
        // twice, an empty window of 600 to 600, a start with no end, and an end past 1440.
        listOf({ availability.copy(timeZone = "Mars/Olympus") }, { availability.copy(days = week.drop(1)) },
            { availability.copy(days = week.drop(1) + week[1]) }, { ContactAvailability.Day(1, 600, 600) },
            { ContactAvailability.Day(1, 600, null) }, { ContactAvailability.Day(1, 0, 1441) })
            .forEach { assertTrue(runCatching(it).isFailure) }
        val json = ContactAvailabilityJson.encode(availability).toString()
        assertEquals(availability, ContactAvailabilityJson.decode(JSONObject(json)))
        assertNull(ContactAvailabilityJson.decode(null))
        // Malformed JSON decodes to null instead of throwing: a string for enabled, an unknown
        // zone, six days, or a day missing startMinute.
        listOf<JSONObject.() -> Unit>({ put("enabled", "yes") }, { put("timeZone", "Mars/Olympus") }, { getJSONArray("days").remove(6) },
            { getJSONArray("days").getJSONObject(0).remove("startMinute") })
            .forEach { assertNull(ContactAvailabilityJson.decode(JSONObject(json).apply(it))) }
    }

    @Test
    fun afterRegistration() {
        assertEquals(
            listOf(SipConnectionStatus.CONNECTING, SipConnectionStatus.REGISTERED, SipConnectionStatus.REGISTRATION_FAILED),
            listOf(Pending, Registered, Rejected("403")).map(SipConnectionStatus.OFFLINE::afterRegistration),
        )
        // Only REGISTERED and CALL_FAILED allow a call, so a failed call does not block the next
        // one.
        assertEquals(listOf(SipConnectionStatus.REGISTERED, SipConnectionStatus.CALL_FAILED), SipConnectionStatus.entries.filter { it.canCall })
    }

    /** Retries every five seconds while enrolled, online and not registered; a lost registration starts a round at once. */
    @Test
    fun registrationRecoveryRetries() = runTest {
        // Each connect sets this flow to answer, as a registrar's reply would.
        val registration = MutableStateFlow<RegistrationResult>(Pending)
        var answer: RegistrationResult = Rejected("403")
        var account: SipAccountCredentials? = anna
        var online = true
        val connects = mutableListOf<Boolean>()
        // The connect lambda records its refresh flag and publishes answer at once; the last
        // lambda does nothing here.
        val recovery = SipRegistrationRecovery(backgroundScope, registration, { account }, { online },
            { _, refresh -> connects += refresh; registration.value = answer }, {})
        // Advances virtual time, runs what became due, and returns how many connects have happened
        // so far.
        fun after(millis: Long): Int { advanceTimeBy(millis); runCurrent(); return connects.size }
        assertEquals(1, after(0))
        assertEquals(SipConnectionStatus.REGISTRATION_FAILED, recovery.status.value)
        assertEquals(1, after(4_999))
        // The retry fires at exactly 5000 ms, not at 4999.
        assertEquals(2, after(1))
        answer = Registered
        // The third round, at 10000 ms, is answered Registered, after which 60 s pass with no
        // connect.
        assertEquals(3, after(5_000))
        assertEquals(SipConnectionStatus.REGISTERED, recovery.status.value)
        assertEquals(3, after(60_000))
        // A lost registration starts a round at once instead of waiting five seconds.
        registration.value = Rejected("lost")
        assertEquals(4, after(0))
        // While offline, a lost registration starts nothing and the status becomes OFFLINE, and
        // resume starts nothing either.
        online = false
        registration.value = Rejected("lost")
        assertEquals(4, after(60_000))
        assertEquals(SipConnectionStatus.OFFLINE, recovery.status.value)
        recovery.resume()
        assertEquals(4, after(0))
        online = true
        // Coming back online through networkChanged connects at once, and this is the only round
        // so far with refresh set.
        recovery.networkChanged()
        assertEquals(5, after(0))
        assertEquals(listOf(false, false, false, false, true), connects)
        account = null
        // Without an account nothing connects, and the status becomes SETUP_REQUIRED.
        recovery.credentialsChanged()
        assertEquals(5, after(60_000))
        assertEquals(SipConnectionStatus.SETUP_REQUIRED, recovery.status.value)
    }

    @Test
    fun registerBranches() = runBlocking {
        FarPhone.reset()
        val failures = mutableListOf<Throwable>()
        // Collects errors the adapter reports; across all the calls below, exactly one arrives.
        val adapter = PjsipSipMediaAdapter(PjsipEndpointLifecycle(ReflectivePjsipRuntime()), ReflectivePjsipAccountRuntime()) { failures += it }
        val karl = SipAccountCredentials(anna.server, "karl.schulz", "secret")
        // A blank password and a non-sips server are rejected without sending a REGISTER, as the
        // zero code after them shows.
        assertEquals(Rejected("Die Zugangsdaten sind unvollständig."), adapter.register(anna.copy(password = " ")))
        assertEquals(Rejected("Die sichere Telefonieverbindung ist nicht korrekt eingerichtet."), adapter.register(anna.copy(server = "sip://${SIP}:5060")))
        assertEquals(0, FarPhone.lastRegistrationCode())
        assertEquals(Registered, adapter.register(anna))
        assertTrue(FarPhone.isRegistered())
        FarPhone.refuseRegistration()
        assertEquals(Rejected("Die sichere Anmeldung ist fehlgeschlagen."), adapter.register(anna))
        FarPhone.acceptRegistration()
        assertEquals(Registered, adapter.register(anna))
        assertEquals(CallInitiationResult.Started, adapter.startTeltedorCall(TeltedorDialTarget.fromDialedNumber("203456", anna.server)!!))
        // Switching accounts during a call is refused.
        assertEquals(Rejected("Beende den aktuellen Anruf, bevor du die Zugangsdaten änderst."), adapter.register(karl))
        FarPhone.hangUp()
        // The registrar forgets the phone: an unchanged, registered account sends no new REGISTER.
        FarPhone.reset()
        // Case in the server and a missing number do not count as a change, so the account stays
        // Registered with no new REGISTER.
        assertEquals(Registered, adapter.register(anna.copy(server = anna.server.uppercase(), teltedorNumber = null)))
        assertEquals(0, FarPhone.lastRegistrationCode())
        // Another username is a change and registers afresh.
        assertEquals(Registered, adapter.register(karl))
        assertTrue(FarPhone.isRegistered())
        adapter.close()
        // After close the adapter can no longer start a registration.
        assertEquals(Rejected("Die sichere Anmeldung konnte nicht gestartet werden."), adapter.register(anna))
        assertEquals(1, failures.size)
    }

    private fun contact(id: String, number: String) = ParticipantContact(id, "Kontakt $id", number, callAllowed = true)
    /**
     * Reads through a fresh store each time, so the store's loading, and any migration, runs
     * again.
     */
    private fun ids() = ParticipantLocalStore(context).contacts().map { it.id }

    /** Migration of older keys, favourites by number, and the history's older forms. */
    @Test
    fun localStore() {
        // a is callAllowed and managed, b is only callAllowed, and c is only managed.
        val older = """[{"id":"a","name":"Anna","number":"203456","callAllowed":true,"managed":true},""" +
            """{"id":"b","name":"Bernd","number":"204711","callAllowed":true},{"id":"c","name":"Carla","number":"205500","managed":true}]"""
        preferences.edit().putString("contacts", older).commit()
        // Of the old key only a survives, and the key itself is removed.
        assertEquals(listOf("a"), ids())
        assertFalse(preferences.contains("contacts"))
        preferences.edit().putString("contacts", older).commit()
        assertEquals(listOf("a"), ids())
        // Editor.clear is applied before the puts in the same commit, so both old keys are
        // present; guardian-contacts wins, and both keys are replaced by the v2 key.
        preferences.edit().clear().putString("contacts", older)
            .putString("guardian-contacts", """[{"id":"b","name":"Bernd","number":"204711","callAllowed":true}]""").commit()
        assertEquals(listOf("b"), ids())
        assertEquals(setOf("guardian-contact-cache-v2"), preferences.all.keys)
        preferences.edit().clear().commit()
        val store = ParticipantLocalStore(context)
        fun favourites() = store.contacts().filter { it.isFavorite }.map { it.id }
        // Favourites follow the number: guardian:1 is starred, an unknown id changes nothing, and
        // guardian:7 with the same number inherits the star.
        store.replaceContacts(listOf(contact("guardian:1", "203456")))
        store.toggleFavorite("guardian:1")
        store.toggleFavorite("guardian:unknown")
        store.replaceContacts(listOf(contact("guardian:7", "203456"), contact("guardian:8", "204711")))
        assertEquals(listOf("guardian:7"), favourites())
        // A star that has been removed stays removed when the same contacts are stored again.
        store.toggleFavorite("guardian:7")
        store.replaceContacts(store.contacts())
        assertEquals(emptyList<String>(), favourites())
        store.toggleFavorite("guardian:8")
        // clearContacts also forgets favourites, so guardian:8 returns unstarred.
        store.clearContacts()
        store.replaceContacts(listOf(contact("guardian:8", "204711")))
        assertEquals(emptyList<String>(), favourites())
        // Older history forms: a bare number string, a full object, and an object with only a
        // number. The two-digit string, the number with a letter and the bare integer are skipped.
        preferences.edit().putString(
            "dial-history",
            """["203456","12",{"id":"h","number":"204711","startedAt":5,"durationSeconds":30},{"number":"20471x"},{"number":"205500"},7]""",
        ).commit()
        val history = store.callHistory()
        assertEquals(listOf("203456", "204711", "205500"), history.map { it.teltedorNumber })
        assertEquals(ParticipantCallHistoryEntry("h", "204711", 5, 30), history[1])
        // An entry without startedAt gets 0, one without durationSeconds keeps null, and missing
        // ids are filled in.
        assertEquals(0L, history[0].startedAtEpochMillis)
        assertNull(history[2].durationSeconds)
        assertFalse(history[0].id.isBlank() || history[2].id.isBlank())
        // Unparseable history yields an empty list rather than an exception.
        preferences.edit().putString("dial-history", "[{").commit()
        assertEquals(emptyList<ParticipantCallHistoryEntry>(), store.callHistory())
    }
}
