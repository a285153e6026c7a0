/*
 * Sets up process-wide state when the application starts, in a fixed order. PreferencesManager is
 * initialised before anything reads it. Then the persisted AppState is restored into the Store
 * singleton, sounds are preloaded, saved accounts are loaded, the saved language is applied, and
 * today's journal text is loaded from a dated file. AppLifecycleObserver flags foreground and
 * background in the Store, which the connection loop reads.
 */
package brarorex.nextgen

import android.app.Application
import android.content.res.Configuration
import android.os.Environment
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.gson.Gson

import java.io.File
import java.util.Locale

import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager
import unnamed.SoundManager

class MainApplication : Application() {

    companion object {
        private const val TAG = "braroRex.MainApplication"
        /**
         * This is the cached Store singleton, set in onCreate; before that, every `store?` call
         * here does nothing.
         */
        private var store: Store? = null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Application onCreate")
        
        // Observe app lifecycle for foreground/background
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())
        
        // Initialize PreferencesManager
        PreferencesManager.init(this)
        Log.d(TAG, "PreferencesManager initialized")

        // Initialize State Store
        store = Store.getInstance()
        Log.d(TAG, "State Store initialized")
        try {
            val stateJson = PreferencesManager.instance.getAppStateJson()
            // A missing or empty JSON string, or a null parse result, keeps the Store's initial
            // state.
            if (!stateJson.isNullOrEmpty()) {
                val savedState = Gson().fromJson(stateJson, AppState::class.java)
                if (savedState != null) {
                    store?.state = savedState
                }
            }
            // These resets run whether or not a saved state was restored, so logos start empty and
            // history is never marked as loading at launch.
            store?.state?.savedLogos = mutableMapOf()
            store?.state?.isHistoryLoading = false
            Log.d(TAG, "Loaded State, account: ${store?.state?.currentAccount?.login}")
        } catch (e: Exception) {
            // A parse failure is only logged, and it skips the resets above if it is thrown before
            // them.
            Log.e(TAG, e.message.toString())
        }

        // Trade result sounds (the Store plays them on ORDER_SUCCESS / ORDER_FAILURE)
        SoundManager.initializeSoundPool()
        SoundManager.preloadSound(this, R.raw.alarm)
        SoundManager.preloadSound(this, R.raw.warning)
        // The flag is set only after both sounds have been requested for preload.
        store?.state?.isAlarmReady = true

        // Load Saved Accounts
        val savedAccounts = PreferencesManager.instance.getSavedAccounts()
        store?.dispatch(Action("LOAD_AUTH", savedAccounts))

        // Apply saved language preference
        applyLanguagePreference()
        // The file is named by the day-month-year of today, so each day has its own journal file.
        val date = DateFormatter.formatNowWithPattern("dd-MM-yyyy")
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        // getExternalFilesDir can return null; then there is no file and the journal starts empty.
        val file = if(dir != null) File(dir, "$date.txt") else null
        store?.journalDir = dir

        val content = if (file != null && file.exists()) file.readText() else ""

        store?.dispatch(Action("SET_JOURNAL_TEXT", content))
        // SET replaces the journal with the file's contents, then ADD appends the launch entry, so
        // this order matters.
        store?.dispatch(Action("ADD_JOURNAL_TEXT", "App opened"))
    }
    
    private fun applyLanguagePreference() {
        try {
            // If anything here throws, SET_LANGUAGE is never dispatched and the default locale may
            // already have changed.
            val savedLanguage = PreferencesManager.instance.getLanguage()
            val locale = Locale(savedLanguage)
            Locale.setDefault(locale)
            
            val config = Configuration()
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.displayMetrics)
            store?.dispatch(Action("SET_LANGUAGE", savedLanguage))

            Log.d(TAG, "Language preference applied: $savedLanguage")
        } catch (e: Exception) {
            Log.e(TAG, "Error applying language preference", e)
        }
    }

    class AppLifecycleObserver : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            Log.d(TAG, "App entered foreground")
            Store.getInstance().state.isBackground = false
            // Marking the app disconnected on every foreground start makes runConnectionChecker
            // restart the socket, given an account and a post-login screen.
            store?.state?.isConnected = false
        }

        override fun onStop(owner: LifecycleOwner) {
            Log.d(TAG, "App entered background")
            // Close socket connection
            WebSocketManager.instance?.disconnect()

            // This is set after the socket is closed, so the checker treats the app as
            // backgrounded and makes no reconnect attempt.
            Store.getInstance().state.isBackground = true
        }
    }
}
