package tools.amply.sdk.storage.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow

/**
 * A preference store: [data] reads it, [edit] changes it atomically.
 */
class LocalStore(private val dataStore: DataStore<Preferences>) {

    /** The stored preferences; each collection starts with the current values. */
    val data: Flow<Preferences>
        get() = dataStore.data

    /** Applies [transform] to the stored preferences in one atomic write. */
    suspend fun edit(transform: suspend (MutablePreferences) -> Unit): Preferences =
        dataStore.edit(transform)

    companion object {
        /** Name of the SDK's own settings store. */
        private const val SETTINGS_STORE_NAME = "amply_settings"

        /**
         * The SDK's settings store from [provider], where the persisted mute level
         * ([tools.amply.sdk.core.SecureStorage]) and log level are kept.
         */
        fun create(provider: LocalStoreProvider): LocalStore =
            LocalStore(provider.provide(SETTINGS_STORE_NAME))
    }
}
