package brarorex.nextgen.util

object Constants {
    // App info
    const val TAG = "braroRex"

    // App modes
    const val CONNECTION_TYPE_MOBILE = 0
    const val CONNECTION_TYPE_ANDROID = 4
    const val CONNECTION_TYPE_IOS = 5

    // Backups
    const val PORTAL_BACKUP_URL = "http://backup.example/downloads/braroRex/PortalBackups.txt"

    // Timeouts
    const val REQUEST_TIMEOUT = 10000L
    const val WS_HEARTBEAT_INTERVAL = 10000L
    const val WS_RECONNECT_DELAY = 100L
    const val WS_PRICE_BUFFER_INTERVAL = 100L


    /**
     * Fallback returned by PreferencesManager.getLanguage when nothing is stored.
     */
    const val DEFAULT_LANGUAGE = "en"

    const val PASSWORD_LENGTH = 5
    
    // Preference keys
    const val PREF_NAME = "brarorex_prefs"
    /**
     * Keys into the PREF_NAME preferences file; changing a value orphans data already saved under
     * the old key.
     */
    const val PREF_AUTO_LOGIN = "auto_login"
    /**
     * Holds the JSON array of Account objects written by PreferencesManager.saveSavedAccounts.
     */
    const val PREF_SAVED_ACCOUNTS = "saved_account"
    const val PREF_THEME = "app_theme"
    const val PREF_LANGUAGE = "app_language"
    const val PREF_CHART_LAYOUT = "chart_layout"
    const val PREF_LAST_FRAGMENT = "last_fragment"
    const val PREF_CURRENT_ACCOUNT = "current_account"   // theo dõi tài khoản hiện tại
    const val PREF_APP_STATE = "app_state"

    
    // Default values
    const val DEFAULT_THEME = "dark"

    const val NG_CENTER = "203.0.113.10:9000"

    /** The broker portal's host:port: the system property brarorex.portal, else NG_CENTER. */
    val portalHost: String
        get() = System.getProperty("brarorex.portal") ?: NG_CENTER
}
