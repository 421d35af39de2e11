package tools.amply.sdk.content

import kotlin.io.encoding.Base64

/**
 * Base64 decode built on the stdlib `kotlin.io.encoding.Base64` default codec.
 * Undecodable values return null instead of throwing.
 */
internal object ContentBase64 {
    /**
     * Any failure, including malformed input, becomes null rather than an exception.
     */
    @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
    fun decode(value: String): ByteArray? = try {
        Base64.Default.decode(value)
    } catch (e: Throwable) {
        null
    }
}
