package tools.amply.sdk.content

import android.content.Context

/** Holds the application context used for content storage. */
object ContentStorageContext {
    private var context: Context? = null
    fun install(context: Context) {
        // Only the application context is kept, so no Activity is held beyond its lifetime.
        this.context = context.applicationContext
    }
    fun get(): Context? = context
}
