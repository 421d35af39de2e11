/*
 * Process-wide holder for the active coordinator and resolution sink, each set independently by
 * its install call. Volatile fields make a write on one thread visible to readers on another;
 * reset clears both, so readers then get null.
 */
package tools.amply.sdk.content

internal object MiniAppRuntime {

    @Volatile
    private var current: MiniAppCoordinator? = null

    @Volatile
    private var resolutions: MiniAppResolutionSink? = null

    fun install(coordinator: MiniAppCoordinator) {
        current = coordinator
    }

    fun installResolutionSink(sink: MiniAppResolutionSink) {
        resolutions = sink
    }

    fun coordinator(): MiniAppCoordinator? = current

    fun resolutionSink(): MiniAppResolutionSink? = resolutions

    fun reset() {
        current = null
        resolutions = null
    }
}
