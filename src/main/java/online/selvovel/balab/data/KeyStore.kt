package online.selvovel.balab.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Persists the admin API key, the server base URL, the desktop target and the
 * chat session id. Backed by EncryptedSharedPreferences (AES-GCM via the
 * Android Keystore) so the credential is never stored in plaintext on disk.
 */
class KeyStore(context: Context) {

    /**
     * Created on first access, so the Keystore key is built then rather than in the constructor.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "balab_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    var apiKey: String?
        get() = prefs.getString(KEY_API, null)
        set(value) { prefs.edit().putString(KEY_API, value).apply() }

    var baseUrl: String
        get() = prefs.getString(KEY_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) { prefs.edit().putString(KEY_URL, value).apply() }

    /** Desktop target; defaults to "mac". */
    var desktopTarget: String
        get() = prefs.getString(KEY_DESKTOP_TARGET, "mac") ?: "mac"
        set(value) { prefs.edit().putString(KEY_DESKTOP_TARGET, value).apply() }

    /** Stored session id; a fresh UUID is created and saved on first use. */
    val chatSessionId: String
        get() {
            // Reading this value writes it: the first call stores a new UUID, and later calls get
            // the same id back from the in-memory preferences even before apply() reaches disk.
            val existing = prefs.getString(KEY_SESSION, null)
            if (existing != null) return existing
            val fresh = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_SESSION, fresh).apply()
            return fresh
        }

    /**
     * Removes every key, so the next read makes a new session id and the URL and desktop target
     * fall back to their defaults.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * A blank stored key counts as logged out.
     */
    val isLoggedIn: Boolean get() = !apiKey.isNullOrBlank()

    companion object {
        const val DEFAULT_BASE_URL = "https://api.service.example"
        private const val KEY_API = "admin_api_key"
        private const val KEY_URL = "base_url"
        private const val KEY_SESSION = "chat_session_id"
        private const val KEY_DESKTOP_TARGET = "desktop_target"
    }
}
