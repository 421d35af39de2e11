package tools.amply.sdk.storage.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * Android [DataStoreProvider]: each store is the preference file
 * `files/datastore/<name>.preferences_pb` in the app's own files directory.
 */
class PlatformLocalStoreProvider(context: Context) : DataStoreProvider {

    private val filesDir: File = context.applicationContext.filesDir

    override fun provide(name: String): DataStore<Preferences> {
        val file = File(filesDir, "datastore/$name.preferences_pb")
        // DataStore allows a single instance per file in a process, so each file is opened once
        // and shared by every provider.
        return synchronized(stores) {
            stores.getOrPut(file.absolutePath) {
                PreferenceDataStoreFactory.createWithPath { file.toOkioPath() }
            }
        }
    }

    private companion object {
        val stores = HashMap<String, DataStore<Preferences>>()
    }
}
