package tools.amply.sdk.network

/**
 * Result of a session push.
 */
sealed class UpdateSessionResult {
    /**
     * The request completed, carrying the server clock anchor when one could be derived
     * from the response (null otherwise).
     */
    data class Success(val serverClock: ServerClock?) : UpdateSessionResult()

    /**
     * The request did not complete; may still carry a server clock taken from the response.
     */
    data class Error(val serverClock: ServerClock? = null) : UpdateSessionResult()
}
