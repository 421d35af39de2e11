package tools.amply.sdk.content

/**
 * Marks SDK-internal API that is public only for the SDK's own modules. Using it from outside
 * needs an explicit opt-in, and it may change without notice.
 */
@RequiresOptIn(
    message = "Internal Amply SDK API. It may change or disappear without notice.",
    level = RequiresOptIn.Level.ERROR,
)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class InternalAmplyApi
