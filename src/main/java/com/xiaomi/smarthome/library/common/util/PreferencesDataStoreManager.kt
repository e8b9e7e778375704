/*
 * Writes and reads single string values in the shared settings DataStore, keyed by plain strings.
 */
package com.xiaomi.smarthome.library.common.util

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object PreferencesDataStoreManager {

    suspend fun putString(context: Context, key: String, value: String) {
        // edit applies the change as one atomic transaction and suspends until it is saved.
        context.settingsDataStore.edit { prefs ->
            prefs[stringPreferencesKey(key)] = value
        }
    }

    suspend fun getString(context: Context, key: String): String {
        // first() reads one snapshot. A missing key returns the empty string, so a missing key and
        // a stored empty value look the same.
        return context.settingsDataStore.data.map { prefs ->
            prefs[stringPreferencesKey(key)] ?: ""
        }.first()
    }
}
