package tools.amply.sdk.storage.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Gives the SDK its named preference stores.
 */
interface LocalStoreProvider {
    /** The store called [name]; the same name gives the same store for the life of the process. */
    fun provide(name: String): DataStore<Preferences>
}

/**
 * A [LocalStoreProvider] whose stores are DataStore preference files on disk.
 */
interface DataStoreProvider : LocalStoreProvider
