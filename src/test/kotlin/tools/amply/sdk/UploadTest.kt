/*
 * Exercises session uploads against a BackendStandIn created per test, with the config URL on a
 * closed loopback port so no config fetch succeeds. The first test checks that the upload body
 * carries the user id and the event's properties, that the event is then marked reported in the
 * local database, and that the stored server-time offset is small. The second test signs with a
 * wrong secret and expects a 401 with nothing accepted. It then starts again with the right secret
 * and expects the still-unreported event to be sent.
 */
package tools.amply.sdk

import androidx.datastore.preferences.core.longPreferencesKey
import java.net.ServerSocket
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider
import tools.amply.sdk.storage.database.getAppDatabase
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider

/** Signed uploads of unreported sessions and events, the server clock, the user id. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {

    @Test
    fun uploadCarriesEventsAndUserMarksThemReportedAndSetsTheClockOffset() {
        // A private instance keeps uploadedBodies limited to this test's uploads.
        val backend = BackendStandIn()
        // No config server answers, so only the upload can give the server clock.
        val amply = startAmply(configBaseUrl = closedPortUrl(), backendBaseUrl = backend.url)
        amply.setUserId("user-42")
        val session = resumeActivity()
        amply.track("upload_me", mapOf("plan" to "annual"))
        // The session is ended before waiting, and the upload of upload_me is expected only after
        // that.
        session.pause().stop()

        waitUntil("the upload of upload_me", 15_000) { backend.uploadedBodies().any { "upload_me" in it } }
        // Bodies can hold other events, so the first one mentioning upload_me is parsed, and its
        // event is then searched across every session in it.
        val body = Json.parseToJsonElement(backend.uploadedBodies().first { "upload_me" in it }).jsonObject
        assertEquals("user-42", body["user"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        val event = body["sessions"]!!.jsonArray.flatMap { it.jsonObject["events"]!!.jsonArray }
            .map { it.jsonObject }.single { it["name"]!!.jsonPrimitive.content == "upload_me" }
        assertEquals("annual", event["properties"]!!.jsonObject["plan"]!!.jsonPrimitive.content)

        waitUntil("upload_me marked reported") { "upload_me" !in unreportedEventNames() }
        val offset = runBlocking { serverTimeStore().data.first()[longPreferencesKey("server_time")] }
        assertTrue("offset $offset", offset != null && abs(offset) < 5_000)
    }

    @Test
    fun uploadSignedWithAWrongSecretIsRefusedAndSentLater() {
        val backend = BackendStandIn()
        val amply = startAmply(configBaseUrl = closedPortUrl(), backendBaseUrl = backend.url, apiKeySecret = "sk_wrong")
        val session = resumeActivity()
        amply.track("refused_event")
        waitUntil("refused_event stored") { "refused_event" in unreportedEventNames() }
        val refusals = { backend.log.readLines().count { "/session 401" in it } }
        val before = refusals()
        session.pause().stop()

        waitUntil("a refused upload", 15_000) { refusals() > before }
        // Pumping 500 ms more gives a wrongly accepted upload time to land before checking that
        // none did.
        pump(500)
        assertTrue(backend.uploadedBodies().isEmpty())
        assertTrue("refused_event" in unreportedEventNames())

        // The next start, with the right secret, sends what was refused.
        startAmply(configBaseUrl = closedPortUrl(), backendBaseUrl = backend.url)
        resumeActivity().pause().stop()
        waitUntil("the retried upload", 15_000) { backend.uploadedBodies().any { "refused_event" in it } }
    }

    /**
     * Opens a separate handle on the app's database and closes it in finally, so each call leaves
     * no open connection behind.
     */
    private fun unreportedEventNames(): List<String> = runBlocking {
        val db = getAppDatabase(PlatformDatabaseBuilderProvider(RuntimeEnvironment.getApplication()).provide())
        try {
            db.eventDao().getUnprocessedEventsWithAttributes().map { it.event.eventName }
        } finally {
            db.close()
        }
    }

    private fun serverTimeStore() = PlatformLocalStoreProvider(RuntimeEnvironment.getApplication()).provide("server_time")

    /** A loopback URL where nothing listens. */
    private fun closedPortUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
}
