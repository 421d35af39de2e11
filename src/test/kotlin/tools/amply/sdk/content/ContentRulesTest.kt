/*
 * Tests the mini-app content rules without a running SDK. PackageDescriptor parsing is checked on
 * the shipped descriptor and on copies broken one rule at a time. ContentCache and
 * ContentPreloader digest checks run on a temporary directory, and BridgeCodec's rejection reasons
 * are checked last. The shipped package files are read per test instance and keyed by their
 * SHA-256 hex, so the preloader's fetch lambda can answer by digest.
 */
package tools.amply.sdk.content

import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mini-app rules: descriptor refusals, the cache's digest checks and the bridge codec's refusals. */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {

    /**
     * Each refusal case edits this text with a plain string replace, so every replaced substring
     * must occur in the file exactly as written.
     */
    private val shipped = File("stubs/backend/miniapp-descriptor.json").readText()
    private val files = listOf("index.html", "amply-runtime.js", "document.json")
        .associate { name -> File("stubs/backend/miniapp/$name").readBytes().let { sha256Hex(it) to it } }

    private fun b64(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())

    /**
     * Descriptors arrive base64-encoded, so the JSON is encoded before parsing.
     */
    private fun parse(json: String) = PackageDescriptor.fromBase64(b64(json), ContentTrust())

    /**
     * Gives null when the descriptor parses as Valid.
     */
    private fun refusal(json: String) = (parse(json) as? DescriptorResult.Invalid)?.reason

    @Test
    fun descriptorIsRefusedForEachBrokenRule() {
        assertEquals(3, (parse(shipped) as DescriptorResult.Valid).descriptor.files.size)
        // Each line breaks one rule and expects that rule's reason.
        assertEquals("version", refusal(shipped.replace("\"v\": 1", "\"v\": 2")))
        assertEquals("missingRequiredFile", refusal(shipped.replace("\"document.json\"", "\"assets/document.json\"")))
        // Prepends a file entry whose path climbs out of the package with "..".
        assertEquals("path", refusal(shipped.replace("\"files\": [", "\"files\": [{\"path\": \"assets/../../x\", \"sha256\": \"${"0".repeat(64)}\", \"bytes\": 0},")))
        // The same digest in upper case is refused, so digests must be lower-case hex.
        assertEquals("digest", refusal(shipped.replace("6f545c23", "6F545C23")))
        // A declared total one byte below the files' sum is refused.
        assertEquals("totalBytes", refusal(shipped.replace("\"totalBytes\": 3002", "\"totalBytes\": 3001")))
        assertEquals("capability", refusal(shipped.replace("\"track\",", "\"camera\", \"track\",")))
        assertEquals("json", refusal(shipped.dropLast(3)))
        // Both truncated JSON and a missing projectId are reported as "json".
        assertEquals("json", refusal(shipped.replace("\"projectId\": \"sample\",", "")))
        assertEquals(DescriptorResult.Invalid("base64"), PackageDescriptor.fromBase64("not base64!", ContentTrust()))
    }

    @Test
    fun objectsFailingTheirDigestAreNeitherServedNorKept() {
        val dir = Files.createTempDirectory("content").toFile()
        val cache = ContentCache(AndroidContentFileSystem(dir))
        val descriptor = (parse(shipped) as DescriptorResult.Valid).descriptor
        val action = MiniAppActionData("objects", b64(shipped), "eager")
        val diagnostics = mutableListOf<Pair<String, Map<String, Any>>>()
        var corrupt = false
        // The fetch lambda takes the digest from the URL's last path segment. Once corrupt is set,
        // it returns the document's bytes reversed so they no longer match that digest.
        val preloader = ContentPreloader(cache, { url, _ ->
            val digest = url.substringAfterLast('/')
            files.getValue(digest).let { if (corrupt && digest == descriptor.docDigest) it.reversedArray() else it }
        }, ContentTrust(), { name, data -> diagnostics += name to data })
        runBlocking { preloader.preload(listOf(action)) }
        assertTrue(cache.hasObjects(descriptor))

        // An object changed on disk is not trusted: opening fails and the object is deleted.
        val document = File(dir, "content/obj/${descriptor.docDigest}")
        // Reversing keeps the length but changes the content, so only a digest check can catch it.
        document.writeBytes(files.getValue(descriptor.docDigest).reversedArray())
        assertNull(cache.openPackage("cmp", descriptor))
        assertFalse(document.exists())

        // Fetched bytes that don't match their digest drop the whole package, its other objects too.
        corrupt = true
        runBlocking { preloader.preload(listOf(action)) }
        assertTrue(diagnostics.any { it.first == "MiniAppDownload" && it.second["error"] == "digest" })
        // The document failed, yet the obj directory is empty, so its sibling objects were deleted
        // too.
        assertEquals(emptyList<String>(), File(dir, "content/obj").list()!!.toList())
        assertNull(cache.openPackage("cmp", descriptor))
    }

    @Test
    fun bridgeCodecRefusesMalformedMessages() {
        val codec = BridgeCodec()
        // Builds an envelope from its parts and returns the rejection reason, or null if the
        // message is accepted.
        fun decode(type: String, payload: String, id: String = "x", v: String = "1") =
            (codec.decode("""{"v":$v,"id":"$id","type":"$type","payload":$payload}""") as? BridgeMessage.Rejected)?.reason
        assertEquals(BridgeMessage.Rejected("malformed"), codec.decode("{not json"))
        assertEquals(BridgeMessage.Rejected("malformed"), codec.decode("""{"v":1,"id":"x","type":"ready"}"""))
        // 70,000 characters are refused as too large before any parsing.
        assertEquals(BridgeMessage.Rejected("tooLarge"), codec.decode(" ".repeat(70_000)))
        assertEquals("version", decode("ready", "{}", v = "2"))
        assertEquals("unknownType", decode("launch", "{}"))
        assertEquals("payload", decode("track", """{"event":" "}"""))
        assertEquals("payload", decode("resolve", """{"result":"maybe"}"""))
        assertEquals("payload", decode("openDeepLink", "{}"))
        assertEquals("payload", decode("setProperties", """{"properties":[{"key":"n","type":"integer","value":1.5}]}"""))
        assertEquals("payload", decode("statusBar", """{"content":"light","hidden":"true"}"""))
        // This is the first accepted use of id "x". The rejected messages above reused "x" without
        // it counting as taken.
        assertEquals(BridgeMessage.Ready, codec.decode("""{"v":1,"id":"x","type":"ready","payload":{}}"""))
        // The same codec now refuses id "x", so accepted ids are remembered per codec.
        assertEquals("duplicateId", decode("ready", "{}"))
    }
}
