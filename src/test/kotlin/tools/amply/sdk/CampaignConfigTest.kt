/*
 * Tests that the campaign config is fetched into the `amply_config` preference store and reused
 * from there. The first test warms the cache and then starts again against a port with nothing
 * listening. The second test loads a config with full mute, checks that the level holds at the
 * next start, and checks that the second instance drops tracked events. Both rely on state that
 * outlives one start: the store file and the global `MuteManager.mode`.
 */
package tools.amply.sdk

import androidx.datastore.preferences.core.stringPreferencesKey
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.core.MuteMode
import tools.amply.sdk.logging.LogEntry
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider

/** The campaign config is fetched, cached, read from the cache, and sets the mute level. */
@RunWith(RobolectricTestRunner::class)
class CampaignConfigTest {

    @Test
    fun cachedConfigStillMatchesCampaignsWhenTheConfigServerIsDown() {
        startAmply()
        resumeActivity()
        // The test polls the store directly, because the cache write happens in the background
        // after the fetch.
        waitUntil("the config in the cache") { cachedConfig()?.contains("cmp-deeplink") == true }

        // `ServerSocket(0)` takes a free port and closes it at once, so nothing listens there and
        // the config fetch fails.
        val offline = startAmply(configBaseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val links = mutableListOf<String>()
        // Synchronized because the listener may be called off the test thread while the test reads
        // `links`.
        offline.registerDeepLinkListener { url, _ -> synchronized(links) { links += url }; true }
        resumeActivity()
        offline.track("open_offer")
        // A link can only come from the campaign found in the cached config, since the fetch
        // cannot succeed.
        waitUntil("the cached campaign's deep link") { synchronized(links) { "example://offer?id=42" in links } }
    }

    @Test
    fun fullMuteFromTheServerHoldsAtTheNextStartAndAbortsInitialize() {
        val backend = BackendStandIn("src/test/resources/tools/amply/sdk/config-mute-full.json")
        val first = startAmply(configBaseUrl = backend.url)
        resumeActivity()
        // `MuteManager.mode` is global, so the poll sees the level set by the first instance.
        waitUntil("the server's mute level") { MuteManager.mode == MuteMode.FULL }

        val entries = mutableListOf<LogEntry>()
        first.setLogLevel(LogLevel.INFO)
        // The listener is set on the first instance but also catches the second start's log, which
        // shows that logging is shared between instances.
        val token = first.setLogListener { entry -> synchronized(entries) { entries += entry } }
        val second = startAmply(configBaseUrl = backend.url)
        first.clearLogListener(token)

        assertEquals(MuteMode.FULL, MuteManager.mode)
        assertTrue(synchronized(entries) { entries.any { "initialization aborted" in it.message } })
        second.track("dropped")
        // An empty result shows the muted instance stored nothing.
        assertTrue(runBlocking { second.getRecentEvents(10) }.isEmpty())
    }

    private fun cachedConfig(): String? = runBlocking {
        // `PlatformLocalStoreProvider` returns the store the SDK already opened for this file, so
        // reading here opens no second DataStore on it.
        PlatformLocalStoreProvider(RuntimeEnvironment.getApplication()).provide("amply_config")
            .data.first()[stringPreferencesKey("amply_config")]
    }
}
