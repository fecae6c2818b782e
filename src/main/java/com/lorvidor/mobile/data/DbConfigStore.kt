/*
 * The presence of the server key marks whether a config has been stored. The first load parses the
 * bundled asset, persists it and returns it. Every later load reads the stored values instead, so
 * changing the asset has no effect once a config exists. save overwrites all nine keys together.
 */
package com.lorvidor.mobile.data

import android.content.Context
import org.json.JSONObject

/**
 * Stores runtime SQL connection settings.
 *
 * Default values are loaded from assets/db_config.json when no config is stored yet.
 * After that, the config from SharedPreferences is used.
 */
class DbConfigStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("db_config", Context.MODE_PRIVATE)

    fun load(): DbConfig {
        // Only the server key is checked. If it is present but other keys are missing, each
        // missing value falls back to its own default below.
        if (!prefs.contains(KEY_SERVER)) {
            val defaults = loadDefaults()
            // Persisting the defaults here makes this branch run only once per install, or again
            // after the file is cleared.
            save(defaults)
            return defaults
        }
        return DbConfig(
            server = prefs.getString(KEY_SERVER, "") ?: "",
            port = prefs.getInt(KEY_PORT, 1433),
            database = prefs.getString(KEY_DATABASE, "") ?: "",
            username = prefs.getString(KEY_USERNAME, "") ?: "",
            password = prefs.getString(KEY_PASSWORD, "") ?: "",
            encrypt = prefs.getBoolean(KEY_ENCRYPT, true),
            trustServerCertificate = prefs.getBoolean(KEY_TRUST_CERT, false),
            connectionTimeoutSeconds = prefs.getInt(KEY_CONNECT_TIMEOUT, 10),
            queryTimeoutSeconds = prefs.getInt(KEY_QUERY_TIMEOUT, 30)
        )
    }

    fun save(config: DbConfig) {
        prefs.edit()
            .putString(KEY_SERVER, config.server)
            .putInt(KEY_PORT, config.port)
            .putString(KEY_DATABASE, config.database)
            .putString(KEY_USERNAME, config.username)
            .putString(KEY_PASSWORD, config.password)
            .putBoolean(KEY_ENCRYPT, config.encrypt)
            .putBoolean(KEY_TRUST_CERT, config.trustServerCertificate)
            .putInt(KEY_CONNECT_TIMEOUT, config.connectionTimeoutSeconds)
            .putInt(KEY_QUERY_TIMEOUT, config.queryTimeoutSeconds)
            .apply()
    }

    private fun loadDefaults(): DbConfig {
        // use closes the reader even when readText throws. A missing asset makes open throw, and
        // so does load on first run.
        val json = context.assets.open("db_config.json").bufferedReader().use { it.readText() }
        val obj = JSONObject(json)
        return DbConfig(
            server = obj.getString("server"),
            port = obj.getInt("port"),
            database = obj.getString("database"),
            username = obj.getString("username"),
            password = obj.optString("password", ""),
            encrypt = obj.optBoolean("encrypt", true),
            trustServerCertificate = obj.optBoolean("trustServerCertificate", false),
            connectionTimeoutSeconds = obj.optInt("connectionTimeoutSeconds", 10),
            queryTimeoutSeconds = obj.optInt("queryTimeoutSeconds", 30)
        )
    }

    private companion object {
        const val KEY_SERVER = "server"
        const val KEY_PORT = "port"
        const val KEY_DATABASE = "database"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_ENCRYPT = "encrypt"
        const val KEY_TRUST_CERT = "trustServerCertificate"
        const val KEY_CONNECT_TIMEOUT = "connectionTimeoutSeconds"
        const val KEY_QUERY_TIMEOUT = "queryTimeoutSeconds"
    }
}
