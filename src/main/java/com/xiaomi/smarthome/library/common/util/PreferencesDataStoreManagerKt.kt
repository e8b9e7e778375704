/*
 * Declares the preferences DataStore for the file named "mijia_app_settings" as an extension on
 * any Context.
 */
@file:JvmName("PreferencesDataStoreManagerKt")

package com.xiaomi.smarthome.library.common.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The top-level delegate keeps one store per process for this file name.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "mijia_app_settings")
