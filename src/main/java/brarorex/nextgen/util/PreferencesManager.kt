/*
 * Persists app settings and a saved-account list in one private SharedPreferences file, shared
 * through a process-wide singleton. init must run before instance or getInstance, which otherwise
 * throw IllegalStateException. Accounts are stored as one Gson JSON array under a single key, and
 * every account change rewrites the whole array. Setters use the KTX edit block with its default
 * of apply(), so each write is asynchronous.
 */
package brarorex.nextgen.util

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.gson.Gson

import brarorex.nextgen.model.Account

class PreferencesManager private constructor(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        Constants.PREF_NAME, Context.MODE_PRIVATE
    )
    private val gson = Gson()

    companion object {
        @Volatile
        private var INSTANCE: PreferencesManager? = null

        fun init(context: Context): PreferencesManager {
            // The first call creates the instance with its context. Any later call returns the
            // existing instance and ignores its context argument.
            return INSTANCE ?: synchronized(this) {
                PreferencesManager(context).also { INSTANCE = it }
            }
        }

        // The JvmName rename keeps the property getter from clashing with the getInstance()
        // function on the JVM.
        @get:JvmName("instanceValue")
        val instance: PreferencesManager
            get() = INSTANCE ?: throw IllegalStateException("PreferencesManager not initialized. Call init() first.")

        fun getInstance(): PreferencesManager = instance
    }

    fun saveAccountInfo(account: Account?) {
        if (account == null) {
            return
        }

        // The existing entry is removed and the new one added, so the updated account moves to the
        // end of the list. Any duplicates with the same login collapse into one entry.
        val accounts = getSavedAccounts().toMutableList()
        // Replace any stored entry for the same account
        accounts.removeAll { it.login == account.login }
        accounts.add(account)
        saveSavedAccounts(accounts)
    }

    fun getSavedAccounts(): List<Account> {
        val json = preferences.getString(Constants.PREF_SAVED_ACCOUNTS, "[]")
        // Unreadable JSON gives an empty list. The next saveAccountInfo then writes back only the
        // new account.
        return try {
            // Gson returns null for a "null" document, and that case also maps to an empty list.
            gson.fromJson(json, Array<Account>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveSavedAccounts(accounts: List<Account>) {
        val json = gson.toJson(accounts)
        preferences.edit {
            putString(Constants.PREF_SAVED_ACCOUNTS, json)
        }
    }

    fun setAutoLogin(enabled: Boolean) {
        preferences.edit { putBoolean(Constants.PREF_AUTO_LOGIN, enabled) }
    }

    fun isAutoLoginEnabled(): Boolean {
        return preferences.getBoolean(Constants.PREF_AUTO_LOGIN, false)
    }

    fun getTheme(): String {
        return preferences.getString(Constants.PREF_THEME, Constants.DEFAULT_THEME)
            ?: Constants.DEFAULT_THEME
    }

    fun setTheme(theme: String) {
        preferences.edit { putString(Constants.PREF_THEME, theme) }
    }

    fun getLanguage(): String {
        return preferences.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE)
            ?: Constants.DEFAULT_LANGUAGE
    }

    fun setLanguage(language: String) {
        preferences.edit { putString(Constants.PREF_LANGUAGE, language) }
    }

    fun setChartLayout(layoutJson: String) {
        preferences.edit { putString(Constants.PREF_CHART_LAYOUT, layoutJson) }
    }

    fun getChartLayout(): String? {
        return preferences.getString(Constants.PREF_CHART_LAYOUT, null)
    }

    // ID màn hình (destination) cuối cùng được mở
    fun setLastFragment(destId: Int) {
        preferences.edit { putInt(Constants.PREF_LAST_FRAGMENT, destId) }
    }

    /**
     * The JvmName renames avoid a clash with getLastFragment and setLastFragment. Setting null
     * stores -1, which reads back as null, and so does a real destination ID of -1.
     */
    var lastFragment: Int?
        @JvmName("lastFragmentValue") get() = getLastFragment()
        @JvmName("lastFragmentValue") set(value) = setLastFragment(value ?: -1)

    fun getLastFragment(): Int? {
        val value = preferences.getInt(Constants.PREF_LAST_FRAGMENT, -1)
        return if (value == -1) null else value
    }
    // AppState snapshot – lưu dưới dạng JSON
    fun setAppStateJson(json: String) {
        preferences.edit { putString(Constants.PREF_APP_STATE, json) }
    }

    fun getAppStateJson(): String? =
        preferences.getString(Constants.PREF_APP_STATE, null)

    fun clear() {
        // Removes every key, including saved accounts, auto-login, theme and app state.
        preferences.edit { clear() }
    }
}
