package tools.amply.sdk.content

import java.security.MessageDigest

/** The SHA-256 of [bytes] as 64 lowercase hex characters, the form descriptors and the cache use. */
internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Whether [value] is a digest in the form [sha256Hex] gives: exactly 64 lowercase hex
 * characters. An uppercase digest could never match a computed one, so it is refused too.
 */
internal fun isSha256Hex(value: String): Boolean =
    value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
