package tools.amply.sdk

import android.app.Activity
import android.os.Looper
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tools.amply.sdk.config.AmplyConfig
import tools.amply.sdk.core.AmplyRuntime

/**
 * The backend stand-in (stubs/backend) on loopback, serving [config]; each instance is its own
 * process, started on first use and stopped when the test JVM exits.
 */
class BackendStandIn(private val config: String = "stubs/backend/config.json") {
    private val dir = File("target/test-backend/${ProcessHandle.current().pid()}-${System.nanoTime()}")
    val uploads = File(dir, "uploads")
    val log = File(dir, "log.txt")

    val url: String by lazy {
        val portFile = File(dir, "port")
        uploads.mkdirs()
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/backend/BackendStub.java",
            "--port", "0", "--port-file", portFile.path, "--uploads", uploads.path, "--config", config,
            "--public-key", Backend.PUBLIC_KEY, "--secret-key", Backend.SECRET_KEY,
        ).redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (portFile.length() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(100)
        check(portFile.length() > 0) { "backend stand-in did not start: ${log.readText()}" }
        "http://127.0.0.1:${portFile.readText().trim()}"
    }

    /** The session uploads the stand-in accepted, oldest first. */
    fun uploadedBodies(): List<String> =
        uploads.listFiles().orEmpty().sortedBy { it.name }.map { it.readText() }
}

/** The stand-in with the shipped config, shared by the tests of one JVM. */
object Backend {
    const val PUBLIC_KEY = "pk_test_stub"
    const val SECRET_KEY = "sk_test_stub"
    val shared by lazy { BackendStandIn() }
    val url: String get() = shared.url
}

/** A fresh SDK core for this test's Application (the process-wide latch is cleared first). */
fun startAmply(
    configBaseUrl: String = Backend.url,
    backendBaseUrl: String = Backend.url,
    apiKeySecret: String = Backend.SECRET_KEY,
    appId: String = "test-app",
): Amply {
    AmplyRuntime.resetForTests()
    warmHttp(configBaseUrl)
    val config = AmplyConfig(appId, Backend.PUBLIC_KEY, apiKeySecret, configBaseUrl, backendBaseUrl)
    return Amply(config, RuntimeEnvironment.getApplication())
}

private var warmedUp = false

/**
 * Loads the HTTP client's classes with one request to [url] (once per test JVM), so that the SDK's
 * first config fetch stays inside its 3 s timeout on a busy machine.
 */
private fun warmHttp(url: String) {
    if (warmedUp) return
    warmedUp = true
    runCatching { HttpClient().use { client -> runBlocking { client.get(url) } } }
}

/** Brings an activity to the front, which starts a session. */
fun resumeActivity(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()

/** Lets the main looper and the SDK's background work run for [ms] milliseconds. */
fun pump(ms: Long) {
    val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms)
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Pumps until [condition] holds, failing with [what] after [timeoutMs]. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        pump(50)
    }
}
