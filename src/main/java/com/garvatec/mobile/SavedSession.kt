package com.garvatec.mobile

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.KeyStore

/** Persists/restores the single signed-in session. */
class SavedSession(private val context: Context) {
    /**
     * Unknown keys are ignored so profile data with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * If the encrypted store cannot be created, prefs stays null and every call below becomes a
     * no-op.
     */
    private var prefs: SharedPreferences? = open()

    private fun open(): SharedPreferences? = runCatching {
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

    /** Whether the stay-signed-in question was asked already. */
    var setupPrompted: Boolean
        get() = prefs?.getBoolean("setup_prompted", false) ?: false
        set(value) { prefs?.edit()?.putBoolean("setup_prompted", value)?.apply() }

    /** Whether the user chose to stay signed in. */
    var staySignedIn: Boolean
        get() = prefs?.getBoolean("stay_signed_in", false) ?: false
        set(value) { prefs?.edit()?.putBoolean("stay_signed_in", value)?.apply() }

    /** Replaces the saved profile, keeping the saved token. */
    fun update(me: Me) {
        val token = prefs?.getString("token", null) ?: return
        save(token, me)
    }

    /**
     * After sign-out: deletes the master key and wipes the store it guarded (the raw file, key
     * sets included), then opens a new store under a new key.
     */
    fun discardKey() {
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        }
        context.getSharedPreferences("prodid_session", Context.MODE_PRIVATE).edit().clear().commit()
        prefs = open()
    }
}
