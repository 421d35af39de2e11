/*
 * Public string constants used as reason codes; as compile-time constants they are inlined into
 * callers, so changing a value requires callers to be recompiled.
 */
package tools.amply.sdk.content

object MiniAppUnavailable {

    const val NO_HOST: String = "noHost"

    const val NOT_CACHED: String = "notCached"

    const val REFUSED: String = "refused"

    const val PRESENT_FAILED: String = "presentFailed"

    const val BUSY: String = "busy"

    const val ACTION_DATA: String = "actionData"

    const val NO_COORDINATOR: String = "noCoordinator"
}
