package tools.amply.sdk.core

// Runs blocks one at a time under a private monitor.
internal class InitLock {

    private val monitor = Any()

    /**
     * JVM monitors are reentrant, so a block may call withLock again on the same thread without
     * deadlocking.
     */
    fun <T> withLock(block: () -> T): T = synchronized(monitor) { block() }
}
