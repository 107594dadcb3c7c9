/*
 * Keeps sign-in state in an encrypted preferences file named session, and rebuilds that file from
 * scratch if it cannot be opened. Each property reads or writes one string key directly, so no
 * value is cached in the object between calls. Writes use apply, which updates memory at once and
 * saves to disk in the background.
 */
package com.zalroren.partner.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Persisted auth state in EncryptedSharedPreferences (AES256-GCM).
 * Holds the access/refresh tokens plus the role and identity of the user.
 */
class Session(context: Context) {

    /**
     * If opening fails, the file is deleted and opened once more, which drops all stored tokens
     * and identity. A second failure propagates out of the constructor.
     */
    private val prefs = runCatching { openPrefs(context) }.getOrElse {
        // The stored prefs could not be opened — drop them and start fresh.
        context.deleteSharedPreferences("session")
        openPrefs(context)
    }

    private fun openPrefs(context: Context): SharedPreferences {
        val master = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            context, "session", master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Assigning null removes the key, because SharedPreferences treats a null putString as a
     * removal.
     */
    var accessToken: String?
        get() = prefs.getString("access", null); set(v) = prefs.edit().putString("access", v).apply()
    var refreshToken: String?
        get() = prefs.getString("refresh", null); set(v) = prefs.edit().putString("refresh", v).apply()
    var role: String?
        get() = prefs.getString("role", null); set(v) = prefs.edit().putString("role", v).apply()
    var name: String?
        get() = prefs.getString("name", null); set(v) = prefs.edit().putString("name", v).apply()
    var shopName: String?
        get() = prefs.getString("shop", null); set(v) = prefs.edit().putString("shop", v).apply()
    var lastAlertSeen: String?
        get() = prefs.getString("last_alert_seen", null)
        set(v) = prefs.edit().putString("last_alert_seen", v).apply()

    /**
     * Signed-in status depends only on the refresh token, so a missing access token still counts
     * as signed in.
     */
    val isSignedIn: Boolean get() = !refreshToken.isNullOrBlank()
    val isAdmin: Boolean get() = role == "admin"

    /**
     * Removes every key, lastAlertSeen included, not just the tokens.
     */
    fun clear() = prefs.edit().clear().apply()
}
