package tools.amply.sdk.security

/**
 * Produces the security headers of a backend or config request.
 */
interface SecurityManagerInterface {
    fun generateHeaders(method: String, url: String, payload: String): Map<String, String>
}
