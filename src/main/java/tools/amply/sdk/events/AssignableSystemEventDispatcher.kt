package tools.amply.sdk.events

/**
 * Publishes system events to a target that is assigned after construction, so a producer can be
 * built before the consumer exists. Events published while no target is set are dropped.
 */
class AssignableSystemEventDispatcher {

    @Volatile
    private var target: ((EventInterface) -> Unit)? = null

    /** Routes every later [dispatch] to [target]. */
    fun setTarget(target: (EventInterface) -> Unit) {
        this.target = target
    }

    /** Hands [event] to the current target, if any. */
    fun dispatch(event: EventInterface) {
        target?.invoke(event)
    }
}
