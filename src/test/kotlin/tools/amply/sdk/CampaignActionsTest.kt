/*
 * Robolectric tests that start the SDK with loaded campaigns, track the events that trigger them
 * and watch what follows. One test checks that only listeners still registered get the deep link.
 * One checks that a failed review request is logged and tracking goes on. The last builds a
 * deep-link action directly and runs it without a url.
 */
package tools.amply.sdk

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.actions.ActionType
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.actions.PlatformActionFactory
import tools.amply.sdk.logging.LogEntry
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.session.PlatformSessionTracker

/** Deep-link and in-app review campaigns. */
@RunWith(RobolectricTestRunner::class)
class CampaignActionsTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty record of
     * system events.
     */
    private val events = RecordedSystemEvents()
    /**
     * A thread-safe list, because listener callbacks and the test thread's polling may run at the
     * same time.
     */
    private val logs = CopyOnWriteArrayList<LogEntry>()

    @Test
    fun aDeepLinkCampaignCallsTheRegisteredListenersOnly() {
        // Returns only once a session has started with four campaigns, so the `track` calls below
        // can match them.
        val (amply, activity) = startWithCampaigns(events)
        val removed = CopyOnWriteArrayList<String>()
        val calls = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
        // The listener is removed with the token it just got, so `removed` staying empty shows
        // that removal works.
        amply.removeDeepLinkListener(amply.registerDeepLinkListener { url, _ -> removed += url; true })
        amply.registerDeepLinkListener { url, info -> calls += url to info; true }

        // The properties given here must come back unchanged as the `eventProperties` entry of the
        // listener's info map.
        amply.track("open_offer", mapOf("from" to "test"))
        // The campaign action runs asynchronously, so the test polls instead of asserting right
        // away.
        waitUntil("the deep link") { calls.isNotEmpty() }
        // `single()` also fails if the listener was called more than once.
        val (url, info) = calls.single()
        assertEquals("example://offer?id=42", url)
        assertEquals("cmp-deeplink", info["campaignId"])
        assertEquals("open_offer", info["triggeringEvent"])
        assertEquals(mapOf("from" to "test"), info["eventProperties"])
        assertTrue(removed.isEmpty())
        activity.pause().stop()
    }

    @Test
    fun aRateReviewCampaignAsksGooglePlayAndTheSdkCarriesOnWhenItFails() {
        val (amply, activity) = startWithCampaigns(events)
        // The level is ERROR, so the awaited failure entry must be logged at ERROR for the
        // listener to get it.
        amply.setLogLevel(LogLevel.ERROR)
        val token = amply.setLogListener { logs += it }

        amply.track("rate_prompt")
        // The review request fails in this test environment, and the SDK only logs the failure.
        waitUntil("the failed review request to be logged") { logs.any { "In-app review request failed" in it.message } }
        assertEquals(listOf("cmp-review"), events.named("CampaignShown").map { it.properties["campaignId"] })

        amply.track("after_review")
        // `getRecentEvents` suspends, so it runs inside `runBlocking` on each poll; a stored
        // `after_review` shows the SDK went on working after the failure.
        waitUntil("the next event to be stored") { runBlocking { amply.getRecentEvents(10) }.any { it.name == "after_review" } }
        amply.clearLogListener(token)
        activity.pause().stop()
    }

    @Test
    fun aDeepLinkActionWithoutAUrlIsOnlyLogged() {
        // Built on its own, without starting the SDK, so only this manager's listeners can receive
        // a link.
        val links = DeepLinkManager()
        val opened = CopyOnWriteArrayList<String>()
        links.registerDeepLinkListener { url, _ -> opened += url; true }
        val factory = PlatformActionFactory(PlatformSessionTracker(), links, RuntimeEnvironment.getApplication())
        // An empty url string; `!!` fails the test if the factory makes no action for the
        // deep-link type.
        val action = factory.createAction("act-empty", ActionType.DEEP_LINK.value, null, emptyList(), mapOf("url" to ""))!!
        // `Logger` is process-wide, so the level and listener set here also apply to any other
        // code logging meanwhile.
        Logger.setLevel(LogLevel.WARN)
        val token = Logger.setListener { logs += it }

        // The assertions follow without waiting, so the warning must be logged before `execute`
        // returns.
        action.execute(ActionContext("cmp", "Campaign", "open_offer", emptyMap()))
        Logger.clearListener(token)
        assertTrue(opened.isEmpty())
        assertTrue(logs.any { it.level == LogLevel.WARN && "act-empty has no url" in it.message })
    }
}
