package app.teltedor.participant.pjsip

import app.teltedor.participant.sip.ContactAvailability
import app.teltedor.participant.sip.EnrollmentFailure
import app.teltedor.participant.sip.EnrollmentFailureReason
import app.teltedor.participant.sip.EnrollmentLink
import app.teltedor.participant.sip.SecureSipTransportPolicy
import app.teltedor.participant.sip.SipAccountCredentials
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.net.ssl.SSLException

/**
 * Client für den SIP-Provisionierungsendpunkt der Einschreibung und die
 * Geräteschnittstelle der Fun-Fon-Umgebung.
 */
class EnrollmentLinkClient(
  private val enrollmentHost: String,
  private val sipHost: String,
  private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection }
) {
  /**
   * Eigene Teltedor-Rufnummer aus dem Profil des durch die Einschreibung angelegten
   * Teilnahmekontos.
   */
  fun ownNumber(credentials: SipAccountCredentials): String {
    // deviceRequest throws unless the server answered 200, so parsing only ever sees a complete
    // body. A body that is not a JSON object makes JSONObject throw.
    val profile = JSONObject(deviceRequest(credentials, "profile"))
    val number = profile.getString("teltedorNumber")
    // The number must be six digits starting with 2. For example, 201234 passes, while 101234 or
    // 2012345 throws IllegalArgumentException.
    require(number.matches(Regex("2[0-9]{5}")))
    return number
  }

  /**
   * Anrufbare Teilnehmer mit Anzeigename. Ohne hinterlegten Namen zählt die
   * Nummer als Name.
   */
  fun contacts(credentials: SipAccountCredentials): List<DeviceContact> {
    // Antwort gegen fremde Nummernräume prüfen.
    val list = JSONArray(deviceRequest(credentials, "contacts"))
    // Contacts keep the server's order. A missing required field such as id or callAllowed makes
    // the whole call throw instead of skipping that entry.
    return (0 until list.length()).map { index ->
      val contact = list.getJSONObject(index)
      val number = contact.getString("teltedorNumber")
      // Any six digits pass here, so contact numbers are not limited to a leading 2.
      require(number.matches(Regex("[0-9]{6}")))
      // The name, avatar and photo treat a blank value or the literal text null as absent. A
      // missing name then falls back to the number, so contact 204711 without a name is shown as
      // 204711.
      DeviceContact(
        id = contact.getString("id"),
        name = contact.optString("name").takeUnless { it.isBlank() || it == "null" } ?: number,
        teltedorNumber = number,
        callAllowed = contact.getBoolean("callAllowed"),
        avatar = contact.optString("avatar").takeUnless { it.isBlank() || it == "null" },
        photo = contact.optString("photo").takeUnless { it.isBlank() || it == "null" },
        availability = ContactAvailabilityJson.decode(contact.optJSONObject("availability"))
      )
    }.filter { it.callAllowed }
  }

  private fun deviceRequest(credentials: SipAccountCredentials, resource: String): String {
    require(credentials.server == "sips://$sipHost:${SecureSipTransportPolicy.tlsPort}")
    val connection = openConnection(URL("https://$enrollmentHost/api/v1/device/$resource"))
    return try {
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      // Redirects are not followed, so a 3xx response fails the status check below.
      connection.instanceFollowRedirects = false
      // The Basic token is username:password in UTF-8, Base64-encoded. For example, user a with
      // password b gives YTpi.
      val token = Base64.getEncoder().encodeToString("${credentials.username}:${credentials.password}".toByteArray(Charsets.UTF_8))
      connection.setRequestProperty("Authorization", "Basic $token")
      connection.setRequestProperty("Accept", "application/json")
      // Any status other than 200 throws IllegalStateException, which reaches the caller of
      // ownNumber or contacts unwrapped.
      check(connection.responseCode == HttpURLConnection.HTTP_OK)
      connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
      // This runs after success and failure alike, so the connection is released even when the
      // status check or reading throws.
      connection.disconnect()
    }
  }

  /** Anrufbarer Teilnehmer, wie ihn `GET /api/v1/device/contacts` liefert. */
  data class DeviceContact(
    val id: String,
    val name: String,
    val teltedorNumber: String,
    val callAllowed: Boolean,
    val avatar: String? = null,
    val photo: String? = null,
    val availability: ContactAvailability? = null
  )

  // Every failure leaves this method as EnrollmentFailure with a reason. Links that
  // EnrollmentLink.tokenFrom rejects for the enrollment host are refused before any network
  // access.
  fun download(link: String): SipAccountCredentials {
    if (EnrollmentLink.tokenFrom(link, enrollmentHost) == null) {
      throw EnrollmentFailure(EnrollmentFailureReason.INVALID_LINK)
    }
    return try {
      downloadValidated(link)
    } catch (error: EnrollmentFailure) {
      throw error
    } catch (error: SSLException) {
      throw EnrollmentFailure(EnrollmentFailureReason.SERVICE_UNAVAILABLE, error)
    } catch (error: IOException) {
      throw EnrollmentFailure(EnrollmentFailureReason.NETWORK, error)
    } catch (error: Exception) {
      // Anything else counts as the service being unavailable, including malformed JSON, a failed
      // check or a missing field.
      throw EnrollmentFailure(EnrollmentFailureReason.SERVICE_UNAVAILABLE, error)
    }
  }

  private fun downloadValidated(link: String): SipAccountCredentials {
    // The whole link is requested as given, not just its token.
    val connection = openConnection(URL(link))
    connection.requestMethod = "GET"
    connection.connectTimeout = 15_000
    connection.readTimeout = 15_000
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Accept", "application/json")
    return try {
      val status = connection.responseCode
      if (status != HttpURLConnection.HTTP_OK) {
        // Statuses 400, 401, 403, 404 and 410 give INVALID_LINK. Any other non-200 status, for
        // example 500 or a 302 redirect, gives SERVICE_UNAVAILABLE.
        throw EnrollmentFailure(
          if (status in listOf(
              HttpURLConnection.HTTP_BAD_REQUEST,
              HttpURLConnection.HTTP_UNAUTHORIZED,
              HttpURLConnection.HTTP_FORBIDDEN,
              HttpURLConnection.HTTP_NOT_FOUND,
              HttpURLConnection.HTTP_GONE
            )
          ) {
            EnrollmentFailureReason.INVALID_LINK
          } else {
            EnrollmentFailureReason.SERVICE_UNAVAILABLE
          }
        )
      }
      val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
      val json = JSONObject(body)
      val host = json.getString("host")
      // The account must use this environment's SIP host, port 5061 and TLS. The server URI built
      // below then matches exactly what deviceRequest requires.
      check(host == sipHost) { "Enrollment belongs to a different environment" }
      val port = json.getInt("port")
      check(port == SecureSipTransportPolicy.tlsPort) { "Unexpected secure SIP port" }
      check(json.getString("transport").equals("tls", ignoreCase = true)) { "Enrollment transport is not secure" }
      // An absent or malformed number is stored as null instead of failing the enrollment.
      val teltedorNumber = json.optString("teltedorNumber").takeIf { it.matches(Regex("2[0-9]{5}")) }
      SipAccountCredentials(
        server = "sips://$host:$port",
        username = json.getString("username"),
        password = json.getString("password"),
        teltedorNumber = teltedorNumber
      )
    } finally {
      connection.disconnect()
    }
  }
}
