/*
 * Keeps the player's pairing details, orientation and last received screen and playlist data in
 * one private SharedPreferences file, so they survive restarts. Each property reads its key on
 * every access and writes with apply(), so there is no separate in-memory copy. Unset strings read
 * as empty, and orientation reads as "landscape". The screen is stored as Gson JSON, while the
 * playlist is stored as the caller's raw string. clearAll removes every key, including the
 * temporary id.
 */
package com.zalsalia.player.util

import android.content.Context
import android.content.SharedPreferences

import com.zalsalia.player.model.Screen
import com.google.gson.Gson

class StorageManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREFS_NAME = "zalsalia_player_prefs"
        private const val KEY_SCREEN_ID = "screen_id"
        private const val KEY_DEVICE_KEY = "device_key"
        private const val KEY_DEVICE_TEMP_ID = "device_temp_id"
        private const val KEY_CACHED_SCREEN = "cached_screen"
        private const val KEY_CACHED_PLAYLIST_JSON = "cached_playlist_json"
        private const val KEY_IS_PAIRED = "is_paired"
        private const val KEY_ORIENTATION = "orientation"
    }

    var screenId: String
        get() = prefs.getString(KEY_SCREEN_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SCREEN_ID, value).apply()

    var deviceKey: String
        get() = prefs.getString(KEY_DEVICE_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEVICE_KEY, value).apply()

    var deviceTempId: String
        get() = prefs.getString(KEY_DEVICE_TEMP_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEVICE_TEMP_ID, value).apply()

    var isPaired: Boolean
        get() = prefs.getBoolean(KEY_IS_PAIRED, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_PAIRED, value).apply()

    var orientation: String
        get() = prefs.getString(KEY_ORIENTATION, "landscape") ?: "landscape"
        set(value) = prefs.edit().putString(KEY_ORIENTATION, value).apply()

    fun saveCachedScreen(screen: Screen) {
        prefs.edit().putString(KEY_CACHED_SCREEN, gson.toJson(screen)).apply()
    }

    fun getCachedScreen(): Screen? {
        // A missing key returns null, and JSON that fails to parse is caught and also gives null,
        // so callers handle both cases as having no cache.
        val json = prefs.getString(KEY_CACHED_SCREEN, null) ?: return null
        return try {
            gson.fromJson(json, Screen::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun saveCachedPlaylistJson(json: String) {
        prefs.edit().putString(KEY_CACHED_PLAYLIST_JSON, json).apply()
    }

    fun getCachedPlaylistJson(): String? {
        return prefs.getString(KEY_CACHED_PLAYLIST_JSON, null)
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    /**
     * Returns the stored id if one exists; otherwise it builds one, saves it and returns it.
     * Repeated calls give the same value until clearAll. The id has the form android_<millis>_<n>,
     * where n is in 1000..9999.
     */
    fun generateDeviceTempId(): String {
        val existing = deviceTempId
        if (existing.isNotEmpty()) return existing
        val id = "android_${System.currentTimeMillis()}_${(1000..9999).random()}"
        deviceTempId = id
        return id
    }
}
