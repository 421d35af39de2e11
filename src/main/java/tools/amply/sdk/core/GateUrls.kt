package tools.amply.sdk.core

import java.net.URLDecoder

/**
 * The key a gate URL (or a plain event name) is registered and looked up under: query and fragment
 * and trailing slashes dropped, scheme and host lower-cased; the path and plain names keep their case.
 */
internal fun canonicalUrlKey(url: String): String {
    val base = url.trim().substringBefore('#').substringBefore('?').trimEnd('/')
    val schemeEnd = base.indexOf("://")
    if (schemeEnd < 0) return base
    val authorityEnd = base.indexOf('/', schemeEnd + 3).takeIf { it >= 0 } ?: base.length
    return base.substring(0, authorityEnd).lowercase() + base.substring(authorityEnd)
}

/**
 * The decoded query parameters of [url]; a repeated name keeps its last value.
 */
internal fun parseQueryParams(url: String): Map<String, String> {
    val query = url.substringBefore('#').substringAfter('?', "")
    if (query.isEmpty()) return emptyMap()
    val params = LinkedHashMap<String, String>()
    for (pair in query.split('&')) {
        if (pair.isEmpty()) continue
        val name = decodeQueryPart(pair.substringBefore('='))
        if (name.isEmpty()) continue
        params[name] = decodeQueryPart(pair.substringAfter('=', ""))
    }
    return params
}

// A malformed escape keeps the raw text.
private fun decodeQueryPart(part: String): String =
    runCatching { URLDecoder.decode(part, "UTF-8") }.getOrDefault(part)
