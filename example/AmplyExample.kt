package tools.amply.example

import android.app.Activity
import android.app.Application
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tools.amply.sdk.Amply
import tools.amply.sdk.config.AmplyConfig
import tools.amply.sdk.datasets.DataSetType

/**
 * The example app: does an app's part with the SDK under Robolectric (the Android host here),
 * against the backend stand-in in stubs/backend that example/run.sh starts on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class AmplyExample {

    @Test
    fun run() {
        val backend = System.getenv("AMPLY_BACKEND_URL") ?: error("AMPLY_BACKEND_URL is not set: start it with example/run.sh")
        val app: Application = RuntimeEnvironment.getApplication()
        val config = AmplyConfig(
            appId = "example-app",
            apiKeyPublic = "pk_test_stub",
            apiKeySecret = "sk_test_stub",
            configBaseUrl = backend,
            backendBaseUrl = backend,
        )
        val amply = Amply(config, app)

        // One screen comes to the front: the SDK starts a session.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        runFor(1_000)
        amply.track("example_opened", mapOf("source" to "example"))
        amply.track("item_viewed", mapOf("item" to "book", "price" to 12.5))
        amply.setCustomProperty("plan", "free")
        runFor(1_500)

        runBlocking {
            println("Custom data set: ${amply.getDataSetSnapshot(DataSetType.Custom)}")
            println("Session data set: ${amply.getDataSetSnapshot(DataSetType.Session)}")
            amply.getRecentEvents(10).forEach { println("Recent event: ${it.name} ${it.properties}") }
        }

        // The screen goes away: the session stops 2 s later and is uploaded.
        activity.pause().stop()
        runFor(4_000)
        println("Example done")
    }

    /** Lets the main looper and the SDK's background work run for [ms] milliseconds. */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
