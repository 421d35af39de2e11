/*
 * Runs a mini-app campaign end to end against the shared BackendStandIn. The SDK preloads the
 * package objects into the app's files directory, and open_miniapp starts MiniAppActivity. The
 * test then builds that activity itself from the captured intent. It checks that the WebView's
 * page is served from the cache, and it posts bridge messages through the AmplyNative interface.
 * Each effect is verified: a tracked event, a custom property, a deep link, a review request, and
 * the resolve outcome that finishes the activity.
 */
package tools.amply.sdk.content

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.resumeActivity
import tools.amply.sdk.startAmply
import tools.amply.sdk.waitUntil

/** Mini-app campaigns: preload, present in MiniAppActivity, bridge messages act. */
@RunWith(RobolectricTestRunner::class)
class MiniAppTest {

    @Test
    fun miniAppIsPreloadedPresentedFromTheCacheAndItsBridgeActs() {
        val amply = startAmply()
        val app = RuntimeEnvironment.getApplication()
        val links = mutableListOf<String>()
        amply.registerDeepLinkListener { url, _ -> synchronized(links) { links += url }; true }
        val errors = mutableListOf<String>()
        amply.setLogLevel(LogLevel.ERROR)
        // Log and deep-link callbacks come from SDK threads, so both lists are read and written
        // under their own lock.
        amply.setLogListener { synchronized(errors) { errors += it.message } }
        val front = resumeActivity()

        // Preload: every object of the shipped package lands on disk under its digest.
        val objects = File(app.filesDir, "amply/content/obj")
        val files = listOf("index.html", "amply-runtime.js", "document.json")
            .associateWith { File("stubs/backend/miniapp/$it").readBytes() }
        // Preloading runs in the background, so this wait allows up to 20 s.
        waitUntil("the package cached on disk", 20_000) {
            files.values.all { File(objects, sha256Hex(it)).isFile }
        }

        amply.track("open_miniapp")
        var intent: Intent? = null
        waitUntil("MiniAppActivity started") {
            // Robolectric records started intents instead of launching them. nextStartedActivity
            // consumes one per call, so starts of other activities are skipped over.
            intent = shadowOf(app).nextStartedActivity
            intent?.component?.className == MiniAppActivity::class.java.name
        }
        val url = intent!!.getStringExtra("amply_mini_app_url")!!
        // The activity is created by hand from the captured intent, since Robolectric did not
        // launch it.
        val activity = Robolectric.buildActivity(MiniAppActivity::class.java, intent).setup().get()
        // The WebView is expected as the first child of the content view.
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // The page the WebView asks for is answered from the cache.
        val client = shadowOf(web).webViewClient as MiniAppWebViewClient
        // Intercepting the page URL must give the cached index.html bytes, not a network load.
        val page = client.shouldInterceptRequest(web, Uri.parse(url))!!
        assertEquals(files.getValue("index.html").decodeToString(), page.data.readBytes().decodeToString())

        val bridge = shadowOf(web).getJavascriptInterface("AmplyNative") as AmplyNativeBridge
        // Each message gets a fresh id (p0, p1, …), because the codec refuses an id it has already
        // accepted.
        var id = 0
        fun post(type: String, payload: String = "{}") =
            bridge.postMessage("""{"v":1,"id":"p${id++}","type":"$type","payload":$payload}""")
        post("ready")
        post("track", """{"event":"offer_accepted","props":{"source":"miniapp"}}""")
        post("setProperties", """{"properties":[{"key":"trial","type":"boolean","value":true}]}""")
        post("openDeepLink", """{"url":"example://offer?id=42"}""")
        post("requestReview")
        post("resolve", """{"result":"completed","reason":"accepted"}""")

        waitUntil("the outcome recorded as CampaignResolved") {
            runBlocking { amply.getRecentEvents(50) }.any {
                it.name == "CampaignResolved" && it.properties["campaignId"] == "cmp-miniapp" &&
                    it.properties["result"] == "Completed"
            }
        }
        val events = runBlocking { amply.getRecentEvents(50) }
        assertTrue(events.any { it.name == "offer_accepted" && it.properties["source"] == "miniapp" })
        assertEquals(true, runBlocking { amply.getCustomProperty("trial") })
        waitUntil("the deep link delivered") { synchronized(links) { "example://offer?id=42" in links } }
        // Robolectric has no Play Store, so the rate-review action's request to Play fails and says so.
        waitUntil("the review request reaching Play") {
            synchronized(errors) { errors.any { "In-app review request failed" in it } }
        }
        // The resolve message is what finishes the mini-app activity.
        assertTrue(activity.isFinishing)
        front.pause().stop()
    }
}
