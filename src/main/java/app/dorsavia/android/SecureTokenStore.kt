package app.dorsavia.android

import android.content.Context

/**
 * Session secrets kept in the app's private storage, apart from the UI preferences so that
 * clear() drops the session and nothing else.
 */
class SecureTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("dorsavia_secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    // commit, not apply: a token pair written here is read back at once by the next request.
    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).commit()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
