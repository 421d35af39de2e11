package tools.amply.sdk.network

/**
 * Builds request URLs from the base URLs in the config and the API paths.
 */
internal object Endpoints {

    /** URL of [path] on the config server at [base]. */
    fun config(path: String, base: String): String = join(base, path)

    /** URL of [path] on the backend at [base]. */
    fun backend(path: String, base: String): String = join(base, path)

    /** Joins with exactly one slash, e.g. "http://h/" and "/api" give "http://h/api". */
    private fun join(base: String, path: String): String =
        base.trimEnd('/') + "/" + path.trimStart('/')

    object Paths {
        /** The campaign config of the project with [apiKeyPublic]. */
        fun campaigns(apiKeyPublic: String): String = "/api/v1/campaigns/$apiKeyPublic"
    }
}
