package com.garvatec.mobile

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persists/restores the single signed-in session. */
class SavedSession(context: Context) {
    /**
     * Unknown keys are ignored so profile data with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * If the encrypted store cannot be created, prefs stays null and every call below becomes a
     * no-op.
     */
    private val prefs: SharedPreferences? = runCatching {
        EncryptedSharedPreferences.create(
            context,
            "prodid_session",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull()

    fun load(): Pair<String, Me>? {
        val ep = prefs ?: return null
        val token = ep.getString("token", null) ?: return null
        // A missing or undecodable profile drops the whole session, so a token is never returned
        // without its Me.
        val me = runCatching { json.decodeFromString<Me>(ep.getString("me", "") ?: "") }.getOrNull() ?: return null
        return token to me
    }

    fun save(token: String, me: Me) {
        // Token and profile go in one edit so both are written together.
        prefs?.edit()?.putString("token", token)?.putString("me", json.encodeToString(me))?.apply()
    }

    fun clear() { prefs?.edit()?.clear()?.apply() }
}
