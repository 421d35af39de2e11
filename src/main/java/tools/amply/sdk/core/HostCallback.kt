package tools.amply.sdk.core

import java.util.concurrent.CancellationException

/**
 * Firewall for host-supplied callbacks: host code runs inside the SDK's call stacks, and a throw
 * out of it must not propagate into SDK code where it fires. [guard] contains the throw, prints it
 * as an error naming the callback, and the call site continues as if the callback returned normally.
 *
 * Cancellation is deliberately not contained: [guard] rethrows [CancellationException] so that
 * structured concurrency keeps working when a callback awaits.
 */
internal object HostCallback {

    /** Runs [block]; on a host throw, prints and continues. [what] names the callback site. */
    inline fun guard(what: String, block: () -> Unit) {
        // The CancellationException catch must come before the Throwable catch, or cancellation
        // would be swallowed like any host error.
        try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (t: Throwable) {
            // Printed to standard output, not sent through Logger.
            println("[Amply.Sdk][ERROR] $what threw, ignoring: $t")
        }
    }

    /** As [guard], for callbacks that return a value: on a host throw, yields [fallback] and
     *  prints naming [what]. Cancellation still propagates. */
    inline fun <T> guarding(what: String, fallback: T, block: () -> T): T {
        return try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (t: Throwable) {
            // The fallback appears in the message through its toString.
            println("[Amply.Sdk][ERROR] $what threw, using $fallback: $t")
            fallback
        }
    }
}
