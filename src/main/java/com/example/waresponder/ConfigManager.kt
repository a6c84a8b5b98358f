/*
 * Persists one BotConfig as a JSON string under a single key in a private SharedPreferences file,
 * so whatever saveConfig writes, getConfig reads back.
 */
package com.example.waresponder

import android.content.Context
import com.google.gson.Gson

object ConfigManager {
    private const val PREFS_NAME = "bot_config"
    private const val KEY_CONFIG = "config"
    private val gson = Gson()

    fun getConfig(context: Context): BotConfig {
        // When nothing has been saved yet, the key is absent and a default BotConfig() is returned
        // instead of parsing.
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CONFIG, null)
            ?: return BotConfig()
        return gson.fromJson(json, BotConfig::class.java)
    }

    fun saveConfig(context: Context, config: BotConfig) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_CONFIG, gson.toJson(config))
            .apply()
    }
}
