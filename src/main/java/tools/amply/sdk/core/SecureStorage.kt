package tools.amply.sdk.core

import androidx.datastore.preferences.core.intPreferencesKey
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import tools.amply.sdk.storage.datastore.LocalStore
import tools.amply.sdk.storage.datastore.LocalStoreProvider

/**
 * SDK-internal values that must hold across starts, such as the server's mute level.
 *
 * [initialize] loads the stored values into memory, so reads are synchronous; once initialized,
 * writes go to the store first and then to memory, so a value that can be read is already stored.
 * Before [initialize] the values live in memory only.
 */
internal object SecureStorage {

    @Volatile
    private var store: LocalStore? = null
    private val values = ConcurrentHashMap<String, Int>()

    /** Opens the settings store from [localStoreProvider] and loads its values. */
    suspend fun initialize(localStoreProvider: LocalStoreProvider) {
        val opened = LocalStore.create(localStoreProvider)
        val stored = opened.data.first()
        values.clear()
        stored.asMap().forEach { (key, value) -> if (value is Int) values[key.name] = value }
        store = opened
    }

    fun getInt(key: String): Int? = values[key]

    suspend fun putInt(key: String, value: Int) {
        store?.edit { prefs -> prefs[intPreferencesKey(key)] = value }
        values[key] = value
    }
}
