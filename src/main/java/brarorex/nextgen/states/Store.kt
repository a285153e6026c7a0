/*
 * Keeps one mutable AppState that reduce changes in place under a lock, then notifies subscribers
 * on the main thread. A dispatch from the main thread notifies at once; from another thread the
 * notification is posted, with that dispatch's response code put back for its duration. Some
 * actions also write through to preferences, play a sound or write the journal file while they are
 * applied.
 */
package brarorex.nextgen.states

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Candle
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Symbol
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager
import unnamed.SoundManager

/**
 * The app's single store over AppState. dispatch applies an action at once, from any thread, so
 * its caller reads the new state when dispatch returns; subscribers are then called on the main
 * thread.
 */
class Store private constructor() {

    companion object {
        private const val TAG = "braroRex.Store"

        /**
         * Kotlin's lazy is synchronized by default, so one Store is created.
         */
        @get:JvmName("instanceValue")
        val instance: Store by lazy { Store() }

        fun getInstance(): Store = instance
    }

    /**
     * Volatile so readers that skip the lock still see the latest state object.
     */
    @Volatile
    private var current = AppState()
    /**
     * Serialises reduce calls with the posted notifications.
     */
    private val lock = Any()
    /**
     * Iteration works on a snapshot, so a listener may unsubscribe while it is being called.
     */
    private val listeners = CopyOnWriteArrayList<(AppState) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Where SAVE_JOURNAL_TEXT writes today's journal file (set by MainApplication). */
    @Volatile
    var journalDir: File? = null

    /**
     * Assigning replaces the whole state without notifying listeners.
     */
    var state: AppState
        @JvmName("stateValue") get() = current
        set(value) {
            current = value
        }

    fun getState(): AppState = current

    /**
     * The returned function removes this exact lambda; calling it again has no effect.
     */
    fun subscribe(listener: (AppState) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    fun dispatch(action: Action) {
        synchronized(lock) {
            try {
                // A failing action is logged and listeners are still notified, with whatever it
                // changed before failing.
                reduce(current, action)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to apply ${action.type}: ${e.message}", e)
            }
        }
        // On the main thread the listeners run before dispatch returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListeners()
        } else {
            // Subscribers react to the response code of this dispatch (e.g. 610 for a password
            // change), which the 100 ms code-2 tick may have replaced by the time they run.
            val code = current.lastResponseCode
            mainHandler.post {
                synchronized(lock) {
                    val s = current
                    val live = s.lastResponseCode
                    s.lastResponseCode = code
                    notifyListeners()
                    // Example: a worker dispatches code 610, a tick sets 2 before the post runs;
                    // listeners see 610, then 2 is restored unless a listener set another code
                    // meanwhile.
                    if (s.lastResponseCode == code) s.lastResponseCode = live
                }
            }
        }
    }

    private fun notifyListeners() {
        val s = current
        for (listener in listeners) {
            try {
                listener(s)
            } catch (e: Exception) {
                Log.e(TAG, "Listener failed: ${e.message}", e)
            }
        }
    }

    /**
     * The payload is cast to each action's type; a wrong type throws ClassCastException, which
     * dispatch logs.
     */
    @Suppress("UNCHECKED_CAST")
    private fun reduce(s: AppState, action: Action) {
        val p = action.payload
        when (action.type) {
            "LOAD_AUTH" -> s.savedAccounts = (p as List<Account>).toMutableList()
            "SAVE_LOGIN" -> {
                val account = p as Account
                // A saved account with the same login is replaced, whatever its server, and the
                // new one goes to the end.
                s.savedAccounts = s.savedAccounts.filterNot { it.login == account.login } + account
                PreferencesManager.instance.saveAccountInfo(account)
            }
            "REMOVE_LOGIN" -> {
                val account = p as Account
                // Removal matches login, host and port together.
                s.savedAccounts = s.savedAccounts.filterNot {
                    it.login == account.login && it.server?.host == account.server?.host &&
                            it.server?.port == account.server?.port
                }
                PreferencesManager.instance.saveSavedAccounts(s.savedAccounts)
            }
            "LOGIN_START" -> {
                s.isLoading = true
                s.errorMessage = null
                s.connectionStatus = "connecting"
            }
            "SET_LOGIN_ACCOUNT" -> s.loginAccount = p as Account?
            "SET_CURRENT_ACCOUNT" -> s.currentAccount = p as Account?
            "LOGIN_SUCCESS" -> {
                s.isLoggedIn = true
                s.isLoading = false
                s.errorMessage = null
            }
            "LOGIN_FAILURE" -> {
                s.errorMessage = p as String?
                s.isLoading = false
                s.isLoggedIn = false
            }
            "CLEAR_ERROR" -> {
                s.errorMessage = null
                if (s.connectionStatus == "error") s.connectionStatus = "disconnected"
            }
            "CONNECTION_ESTABLISHED" -> {
                s.isConnected = true
                s.connectionStatus = "connected"
            }
            "CONNECTION_LOST" -> {
                s.isConnected = false
                s.connectionStatus = "disconnected"
            }
            "CONNECTION_ERROR" -> {
                s.isConnected = false
                s.connectionStatus = "error"
            }
            "WS_HEARTBEAT_SENT" -> {}
            "SET_RESPONSE_CODE" -> s.lastResponseCode = p as Int
            "UPDATE_PASSWORD_SUCCESS", "UPDATE_PASSWORD_FAILED" -> s.message = (p as String?) ?: ""
            "SYMBOL_SET_LIST" -> s.symbols = p as List<Symbol>
            "UPDATE_SYMBOL_VISIBILITY" -> {
                // A null payload makes every symbol of the current list visible.
                val names = (p as List<String>?) ?: s.symbols.mapNotNull { it.symbol }
                // Keyed by the current account's text form, "null" when no account is set.
                s.visibleSymbols[s.currentAccount.toString()] = names
            }
            "ACCOUNT_UPDATE" -> {
                // Only keys present with non-null values overwrite the account; the others keep
                // their values.
                val values = p as Map<String, Double?>
                s.currentAccount?.let { account ->
                    values["margin"]?.let { account.margin = it }
                    values["credit"]?.let { account.credit = it }
                    values["equity"]?.let { account.equity = it }
                    values["balance"]?.let { account.balance = it }
                }
            }
            "OPEN_POSITION_SET_LIST" -> {
                s.openPositions = p as List<Position>
                s.savedOpenPositions[s.currentAccount.toString()] = s.openPositions
            }
            "PENDING_ORDER_SET_LIST" -> s.pendingOrders = p as List<Order>
            "POSITION_SET_LIST" -> s.positions = p as List<Position>
            "ORDER_SET_LIST" -> s.orders = p as List<Order>
            "DEAL_SET_LIST" -> s.deals = p as List<Deal>
            "ORDER_START" -> {
                s.isTradeInProgress = true
                s.isMessageReceived = false
                s.lastTradeMessage = null
                s.lastTradeStatus = 0
            }
            "ORDER_SUCCESS", "ORDER_FAILURE" -> {
                if (p is Map<*, *>) {
                    // The status stays as before when the map has none; a plain payload is taken
                    // as the message alone.
                    s.lastTradeStatus = (p["status"] as? Number)?.toInt() ?: s.lastTradeStatus
                    s.lastTradeMessage = p["message"] as String?
                    (p["result"] as? Number)?.let { s.lastTradeOrderId = it.toLong() }
                } else {
                    s.lastTradeMessage = p as String?
                }
                s.isMessageReceived = true
                s.isTradeInProgress = false
                SoundManager.playPreloadedSound(if (action.type == "ORDER_SUCCESS") R.raw.alarm else R.raw.warning)
            }
            "PRICE_HISTORY_RECEIVED" -> {
                val data = p as Map<String, Any?>
                val chart = s.chart
                val symbol = data["symbol"] as String?
                val interval = data["interval"] as Int?
                if ((symbol == null || symbol == chart.symbol) && (interval == null || interval == chart.interval)) {
                    val merged = (data["candles"] as List<Candle>) + chart.history
                    val candles = merged.associateBy { it.timestamp }.values.sortedBy { it.timestamp }
                    chart.history.clear()
                    chart.history.addAll(candles)
                    chart.from = (data["from"] as Long?)?.let { minOf(it, candles.first().timestamp) }
                        ?: candles.first().timestamp
                    chart.to = maxOf((data["to"] as Long?) ?: 0L, candles.last().timestamp)
                }
                // Cleared even when the reply was dropped.
                s.isChartLoading = false
            }
            "SET_CHART_SYMBOL", "SET_CHART_INTERVAL" -> {
                if (action.type == "SET_CHART_SYMBOL") s.chart.symbol = p as String
                else s.chart.interval = p as Int
                // Changing the symbol or interval drops the loaded history and its range.
                s.chart.history.clear()
                s.chart.from = 0
                s.chart.to = 0
            }
            "SET_LANGUAGE" -> s.language = p as String
            "SET_ONE_CLICK_TRADE_LOCK" -> s.oneClickTradeLocked = p as Boolean
            "SET_JOURNAL_TEXT" -> s.journalText = p as String
            "ADD_JOURNAL_TEXT" -> s.journalText +=
                "${DateFormatter.formatNowWithPattern("yyyy.MM.dd HH:mm:ss")}  $p\n"
            "SAVE_JOURNAL_TEXT" -> journalDir?.let { dir ->
                dir.mkdirs()
                // Writes the whole journal to a file named after today's date, replacing an
                // earlier file of that day; nothing is written while journalDir is null.
                File(dir, DateFormatter.formatNowWithPattern("dd-MM-yyyy") + ".txt").writeText(s.journalText)
            }
            else -> Log.w(TAG, "Unhandled action: ${action.type}")
        }
    }
}
