/*
 * Keeps one process-wide secure WebSocket to a trading server, logs in over it, and turns app
 * calls into JSON requests serialized with Gson. The companion holds the single active manager.
 * Callers store credentials with setLoginCredentialsWithPort and then call connect, after which
 * onOpen starts a repeating main-thread heartbeat and sends the login request. Incoming text
 * frames go to WebSocketResponseHandler on the main thread, while the login reply is also spotted
 * on the socket thread to set isLoggedIn, which gates heartbeats. Each listener callback first
 * checks that its socket belongs to the current instance, so sockets from a replaced or removed
 * manager cannot change state.
 */
package brarorex.nextgen.network

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import brarorex.nextgen.model.Account
import brarorex.nextgen.network.models.ws.WsMessageRequest
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.Constants

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Acts as its own OkHttp listener, so every socket it opens reports back to this object. The
 * private constructor leaves the companion as the only way to create one.
 */
class WebSocketManager private constructor() : WebSocketListener() {

    companion object {
        private const val TAG = "WebSocketManager"

        @Volatile
        var instance: WebSocketManager? = null
            /**
             * Renames the getter on the JVM because its default name, getInstance, would clash
             * with the explicit getInstance() below, which has the same signature.
             */
            @JvmName("activeInstance") get
            private set

        fun getInstance(): WebSocketManager {
            // Double-checked locking: the fast path returns the existing manager without locking,
            // and the second check inside synchronized stops two threads that both saw null from
            // building two managers.
            return instance ?: synchronized(this) {
                instance ?: WebSocketManager().also { instance = it }
            }
        }

        /**
         * Tears down in order: close the socket and stop heartbeats, stop the response handler,
         * then clear the reference. Once instance is null, late callbacks from the old socket fail
         * their instance check and are ignored. With no manager it only sets null again.
         */
        fun removeInstance() {
            val current = instance
            current?.disconnect()
            current?.responseHandler?.stop()
            instance = null
        }

        /**
         * Asks BrokerApiClient whether the account may log in, and only on the exact result
         * "success" replaces the manager with a fresh one wired to the account. Any other result,
         * including "Broker Server not found", is dispatched unchanged as LOGIN_FAILURE, and the
         * current connection is left alone.
         */
        fun restartWithNewAccount(account: Account) {
            // Check if account is suspended
            BrokerApiClient.getInstance().isSuspendedAccount(account) { suspendResult ->
                when (suspendResult) {
                    "success" -> {
                        // Disconnect current instance
                        removeInstance()

                        // Create fresh instance
                        val newInstance = getInstance()

                        // Set login credentials
                        Store.getInstance().dispatch(Action("SET_LOGIN_ACCOUNT", account))

                        // Credentials are set only when host, login and password are all non-null.
                        // If any is missing, the new manager has none, and the connect() below
                        // dispatches CONNECTION_ERROR instead of opening a socket.
                        account.server?.host?.let { host ->
                            account.login?.let { login ->
                                account.password?.let { password ->
                                    newInstance.setLoginCredentialsWithPort(host, account.server!!.port, login, password, account.server!!.name)
                                }
                            }
                        }

                        // Connect
                        newInstance.connect()

                        // getInstance() already stored this manager, so the assignment leaves
                        // instance pointing at the same object.
                        instance = newInstance
                    }
                    "Broker Server not found" -> {
                        Store.getInstance().dispatch(Action("LOGIN_FAILURE", suspendResult))
                    }
                    else -> {
                        Store.getInstance().dispatch(Action("LOGIN_FAILURE", suspendResult))
                    }
                }
            }
        }
    }

    /**
     * There is one client per manager, and the connect, read and write timeouts all use
     * Constants.REQUEST_TIMEOUT, read as milliseconds.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Holds the socket from the latest connect(). disconnect, onClosed and onFailure set it to
     * null, and every callback compares against it to tell the current socket from stale ones.
     */
    private var webSocket: WebSocket? = null
    private val gson = Gson()
    private val store = Store.getInstance()
    /**
     * Parses server replies and updates the store for every message of this manager;
     * removeInstance stops it.
     */
    private val responseHandler = WebSocketResponseHandler(gson, store)

    /**
     * Login details are kept between setLoginCredentialsWithPort and connect/sendLogin.
     * loginServer is a host or host:port, without a scheme.
     */
    private var loginServer: String? = null
    private var loginId: Long? = null
    private var loginPassword: String? = null
    private var loginBroker: String? = null

    /**
     * isLoggedIn turns true only when a login reply reports success, and it gates heartbeat
     * sending. isConnecting is true from connect() until the socket opens, fails or closes.
     */
    private var isLoggedIn = false
    private var isConnecting = false

    // Connection callback support
    @Volatile
    var connectionCallbackReceived = false
    /**
     * Both flags are written from OkHttp callback threads. Any message from the current socket
     * sets both true, while a close or failure sets received true and successful false, so
     * together they show whether an answer came and whether the link is up.
     */
    @Volatile
    var connectionSuccessful = false

    /**
     * Heartbeats run on this main-looper handler, and incoming messages are handed to the response
     * handler through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the self-rescheduling heartbeat task while it runs; null means no heartbeat loop is
     * scheduled.
     */
    private var heartbeatRunnable: Runnable? = null

    fun setLoginCredentialsWithPort(server: String, port: Int, login: Long, password: String, broker: String? = null) {
        loginServer = "$server:$port"
        if(port == 0)
            loginServer = server
        loginId = login
        loginPassword = password
        loginBroker = broker
        Log.d(TAG, "Login credentials set for: $login @ $loginServer (broker=$broker)")
    }

    /**
     * Starts an asynchronous open and returns before the socket is ready; login follows in onOpen.
     * The journal entries are dispatched before the credential check, so they appear even when it
     * returns early.
     */
    fun connect() {
        Log.d(TAG, "connect() called")
        store.dispatch(Action("ADD_JOURNAL_TEXT", "Network connected"))
        store.dispatch(Action("SAVE_JOURNAL_TEXT"))

        // loginBroker is not checked because sendLogin sends an empty string in its place.
        if (loginServer == null || loginId == null || loginPassword == null) {
            Log.e(TAG, "Login credentials not set. Call setLoginCredentials() first.")
            Log.e(TAG, "   loginServer=$loginServer, loginId=$loginId, loginPassword=${if (loginPassword != null) "***" else "null"}")
            store.dispatch(Action("CONNECTION_ERROR", "Login credentials not set"))
            return
        }

        isConnecting = true
        isLoggedIn = false

        try {
            // The scheme is always wss. OkHttp accepts ws and wss URLs and throws
            // IllegalArgumentException for a malformed address, which the catch below turns into a
            // log entry and a cleared isConnecting.
            val wsUrl = "wss://$loginServer"
            Log.d(TAG, "Connecting to: $wsUrl")

            val request = Request.Builder()
                .url(wsUrl)
                .build()

            // Passing this registers the manager as listener, so onOpen, onMessage, onClosed and
            // onFailure for this socket all arrive here on OkHttp's threads.
            webSocket = client.newWebSocket(request, this)
            Log.d(TAG, "WebSocket connection initiated (waiting for onOpen callback)")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to connect: ${e.message}", e)
            isConnecting = false
        }
    }

    /**
     * Works with no socket as well: it still clears the flags, stops heartbeats and dispatches
     * CONNECTION_LOST and the journal entries.
     */
    fun disconnect() {
        Log.d(TAG, "disconnect() called, webSocket: $webSocket")
        isLoggedIn = false
        stopHeartbeat()
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code. Nulling webSocket right after close means
            // the later onClosed for this socket fails its check and does not dispatch
            // CONNECTION_LOST a second time.
            webSocket?.close(1000, "Normal closure")
            webSocket = null
        }
        isConnecting = false
        store.dispatch(Action("CONNECTION_LOST"))
        store.dispatch(Action("ADD_JOURNAL_TEXT", "Network disconnected"))
        store.dispatch(Action("SAVE_JOURNAL_TEXT"))

    }

    /**
     * The Boolean result of OkHttp's send is not checked. A missing socket drops the message with
     * only a warning, so callers carry on as if it was sent.
     */
    private fun send(message: String) {
        if (webSocket != null) {
            try {
                webSocket?.send(message)
                // Heartbeats, and the login and password requests (they carry passwords), are not logged.
                if (!message.contains("\"req_code\":0") && !message.contains("password\":"))
                    Log.d(TAG, "Message sent: $message")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send message: ${e.message}", e)
            }
        } else {
            Log.w(TAG, "WebSocket not connected, cannot send message")
        }
    }

    /**
     * Runs on the main thread from the heartbeat task; WS_HEARTBEAT_SENT carries the send time in
     * epoch milliseconds.
     */
    private fun sendHeartbeat() {
        try {
            val request = WsMessageRequest.Heartbeat()
            val json = gson.toJson(request)
            send(json)
            store.dispatch(Action("WS_HEARTBEAT_SENT", System.currentTimeMillis()))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send heartbeat: ${e.message}", e)
        }
    }

    /**
     * The !! assertions hold because sendLogin is only called from onOpen, which only follows a
     * connect() that found loginId and loginPassword set. A missing broker is sent as an empty
     * string.
     */
    private fun sendLogin() {
        Log.d(TAG, "sendLogin() called")
        try {
            val request = WsMessageRequest.LoginRequest(
                login = loginId!!,
                password = loginPassword!!,
                connectionType = Constants.CONNECTION_TYPE_ANDROID,
                broker = loginBroker ?: ""
            )

            val json = gson.toJson(request)
            send(json)
            Log.d(TAG, "Login request sent for: $loginId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send login: ${e.message}", e)
        }
    }

    /**
     * Request historical price data
     * @param symbol Trading symbol
     * @param from Start time
     * @param to End time
     * @param interval Interval of the price data
     */
    fun requestPriceHistory(symbol: String, from: Long, to: Long, interval: Int) {
        // isChartLoading is set directly on the state object, without an action, after the request
        // is handed to send. It is set even if send dropped the message for lack of a socket.
        try {
            val request = WsMessageRequest.PriceHistoryRequest(
                symbol = symbol,
                from = from,
                to = to,
                interval = interval
            )

            val json = gson.toJson(request)
            send(json)
            store.getState().isChartLoading = true
            Log.d(TAG, "Price history request sent: symbol=$symbol, from=$from, to=$to, interval=$interval")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send price history request: ${e.message}", e)
        }
    }

    /**
     * Request pending orders
     */
    fun requestPendingOrders() {
        try {
            // With no current account the login falls back to 0. The request reuses trade
            // operation type 0, the type createNewOrder also uses, with zeroed price, stops and
            // volume, and no symbol or reqCode.
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            val request = WsMessageRequest.TradeOperationRequest(
                type = 0,  // operation type - get pending orders
                login = currentAccountId,
                price = 0.0,
                stopLoss = 0.0,
                takeProfit = 0.0,
                volume = 0
            )
            val json = gson.toJson(request)
            send(json)
            Log.d(TAG, "Pending orders requested")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to request pending orders: ${e.message}", e)
        }
    }

    /**
     * Send a generic trade operation (private helper)
     */
    private fun sendTradeOperation(request: WsMessageRequest.TradeOperationRequest) {
        // Shared by the single-order operations. send catches socket errors itself, so the catch
        // here mostly sees serialization failures. ORDER_START with the numeric type is dispatched
        // whenever no exception escapes, even if the message was dropped.
        try {
            val json = gson.toJson(request)
            send(json)
            Log.d(TAG, "Trade operation sent: type=${request.type}, symbol=${request.symbol}, volume=${request.volume}")
            store.dispatch(Action("ORDER_START", request.type))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send trade operation: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }

    /**
     * Create new order via WebSocket
     */

    fun createNewOrder(symbol:String, orderType:Int, volumeLots:Double, price:
                       Double=0.0, stopPrice:Double=0.0, sl:Double=0.0, tp:Double=0.0, tTime: Int?=null, expMins:Int?=null
    ){
        // Volume goes on the wire in units of 1/10000 lot, rounded to the nearest whole unit: 0.01
        // lots becomes 100, and 1.5 lots becomes 15000.
        var vol = Math.round(10000*volumeLots)
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            val request = WsMessageRequest.TradeOperationRequest(
                type = 0,
                orderId = 0,
                login = currentAccountId,
                orderType = orderType,
                symbol = symbol,
                volume = vol,
                price = price,
                stopPrice=stopPrice,
                stopLoss = sl,
                takeProfit = tp,
                tTime = tTime,
                expMinutes = expMins,
                reqCode = 4
            )
            sendTradeOperation(request)
            // Writes straight into the state map and remembers the last requested size per symbol
            // in lots, not in wire units.
            store.getState().lastTradeAmount[symbol] = volumeLots
            // This is a second ORDER_START, this time carrying the symbol; the first, from
            // sendTradeOperation, carried type 0.
            store.dispatch(Action("ORDER_START", symbol))
            store.dispatch(Action("ADD_JOURNAL_TEXT", "Create order requested, symbol: $symbol, price: $price"))
            store.dispatch(Action("SAVE_JOURNAL_TEXT"))

        } catch (e: Exception) {
            Log.e(TAG, "Failed to send new order (mobile): ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }

    /**
     * Update an existing order via WebSocket
     */
    fun modifyOrder(ticket: Long, orderType: Int, price: Double, stopLoss: Double = 0.0, takeProfit: Double = 0.0, stopPrice:Double=0.0, volume: Double = 0.0, symbol: String, tTime:Int?=null, expMins:Int?=null
    ){
        // Scales lots by 10000 and truncates toward zero, so 0.25 lots becomes 2500.
        var vol = (10000*volume).toLong()
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            // Type 1 with orderId set to the ticket. The other fields are sent as given, so the
            // 0.0 defaults for stops and volume reach the server as zeros.
            val request = WsMessageRequest.TradeOperationRequest(
                type = 1,
                orderId = ticket,
                login = currentAccountId,
                orderType = orderType,
                symbol = symbol,
                volume = vol,
                price = price,
                stopPrice=stopPrice,
                stopLoss = stopLoss,
                takeProfit = takeProfit,
                tTime = tTime,
                expMinutes = expMins,
                reqCode = 4
            )
            sendTradeOperation(request)
            Log.d(TAG, "Order modified: ticket=$ticket, orderType=$orderType, price=$price, stopPrice=$stopPrice, sl=$stopLoss, tp=$takeProfit, volume=$volume")
            store.dispatch(Action("ADD_JOURNAL_TEXT", "Modify order requested, ticket: $ticket, price: $price"))
            store.dispatch(Action("SAVE_JOURNAL_TEXT"))

        } catch (e: Exception) {
            Log.e(TAG, "Failed to modify order: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }

    /**
     * Modify an existing position (adjust SL/TP) via WebSocket
     */
    fun modifyPosition(order: Long, type: Int, stopLoss: Double = 0.0, takeProfit: Double = 0.0, volume: Double = 0.0, symbol: String) {

        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            // Type 2. price and stopPrice are forced to 0.0, and tTime, expMinutes and reqCode are
            // left to the request class defaults. Volume is scaled by 10000 and truncated, as in
            // modifyOrder.
            val request = WsMessageRequest.TradeOperationRequest(
                type = 2,
                orderId = order,
                login = currentAccountId,
                orderType = type,
                symbol = symbol,
                volume = (10000 * volume).toLong(),
                price = 0.0,
                stopPrice = 0.0,
                stopLoss = stopLoss,
                takeProfit = takeProfit
            )
            sendTradeOperation(request)
            Log.d(TAG, "Position modified: symbol=$symbol, volume=$volume, orderId=$order, orderType=$type, sl=$stopLoss, tp=$takeProfit")
            store.dispatch(Action("ADD_JOURNAL_TEXT", "Modify position requested, symbol: $symbol, volume: $volume"))
            store.dispatch(Action("SAVE_JOURNAL_TEXT"))

        } catch (e: Exception) {
            Log.e(TAG, "Failed to modify position: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }
    /**
     * Delete/Cancel an order via WebSocket
     */
    fun deleteOrder(ticket: Long, orderType: Int, price: Double, stopPrice:Double=0.0, stopLoss: Double = 0.0, takeProfit: Double = 0.0, volume: Double, symbol: String) {
        // Uses the same truncating 1/10000-lot scaling as modifyOrder. volume has no default here,
        // so every caller must pass it.
        var vol  = (10000 * volume).toLong()
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            // Type 3 with reqCode 4. Unlike the other single-order calls, no journal text is
            // written.
            val request = WsMessageRequest.TradeOperationRequest(
                type = 3,
                orderId = ticket,
                login = currentAccountId,
                orderType = orderType,
                symbol = symbol,
                volume = vol,
                price = price,
                stopPrice=stopPrice,
                stopLoss = stopLoss,
                takeProfit = takeProfit,
                reqCode = 4

            )
            sendTradeOperation(request)
            Log.d(TAG, "Order deleted: ticket=$ticket, orderType=$orderType")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete order: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }

    /**
     * Close an open position
     */
    fun closePosition(ticket: Long, symbol: String, order: Long, volume: Long = 0, stopLoss: Double = 0.0, takeProfit: Double = 0.0) {
        // volume is a Long and is sent unchanged, unlike the lot-based methods that multiply by
        // 10000. ticket only appears in the log; the server receives order as orderId.
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            val request = WsMessageRequest.TradeOperationRequest(
                type = 4,
                orderId = order,
                login = currentAccountId,
                orderType = 0,
                symbol = symbol,
                volume = volume,
                price = 0.0,
                stopPrice = 0.0,
                stopLoss = stopLoss,
                takeProfit = takeProfit,
                tTime = 0,
                expMinutes = 0
            )
            sendTradeOperation(request)
            Log.d(TAG, "Position closed: ticket=$ticket, symbol=$symbol, volume=$volume, sl=$stopLoss, tp=$takeProfit")
            store.dispatch(Action("ADD_JOURNAL_TEXT", "Close position requested, symbol: $symbol, volume: $volume"))
            store.dispatch(Action("SAVE_JOURNAL_TEXT"))

        } catch (e: Exception) {
            Log.e(TAG, "Failed to close position: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }
    /**
     * Trading data refresh  via WebSocket
     */
    fun refreshTrade() {
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            // Type 5 carries only login and reqCode; all other fields keep the request class
            // defaults.
            val request = WsMessageRequest.TradeOperationRequest(
                type = 5,
                login = currentAccountId,
                reqCode = 4
            )
            sendTradeOperation(request)
            Log.d(TAG, "Trade Refreshed: login=$currentAccountId")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to trade refresh: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }
    /**
     * Close position by hedge position (hedged trading)
     * Type 10 - closes a position using another open position
     */
    fun closePositionByHedge(positionId: Long, hedgePositionId: Long, symbol: String) {
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            // Type 10 sends the position as both orderId and positionId, and the opposite position
            // as positionById.
            val request = WsMessageRequest.TradeOperationRequest(
                type = 10,
                orderId = positionId,
                login = currentAccountId,
                positionId = positionId,
                positionById = hedgePositionId,
                symbol = symbol
            )
            sendTradeOperation(request)
            Log.d(TAG, "Position closed by hedge: positionId=$positionId, hedgePositionId=$hedgePositionId, symbol=$symbol")
            store.dispatch(Action("ADD_JOURNAL_TEXT", "Close by hedge position requested, symbol: $symbol"))
            store.dispatch(Action("SAVE_JOURNAL_TEXT"))

        } catch (e: Exception) {
            Log.e(TAG, "Failed to close position by hedge: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }

    /**
     * Request trade history (closed trades)
     */
    fun requestTradeHistory(login: Long? = null, fromDate: Long? = null, toDate: Long? = null) {
        try {
            // Null arguments are left out of the JSON, since a default Gson skips null fields.
            // Calling requestTradeHistory() with no arguments therefore sends none of the three
            // fields.
            val request = WsMessageRequest.TradeHistoryRequest(
                login = login,
                fromDate = fromDate,
                toDate = toDate,
            )
            val json = gson.toJson(request)
            send(json)
            // Like isChartLoading, this flag is set on the state directly after the send attempt.
            store.getState().isHistoryLoading = true
            Log.d(TAG, "Trade history requested: login=$login, fromDate=$fromDate, toDate=$toDate")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to request trade history: ${e.message}", e)
        }
    }

    /**
     * Close all open positions
     * Type 9 with command = 0
     */
    fun closeAllPositions() {
        // The three batch closes differ only in subType: 0 for all, 1 for profitable, 2 for
        // losing. They bypass sendTradeOperation, so each one sends and dispatches ORDER_START
        // with 9 itself.
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            val request = WsMessageRequest.BatchTradeRequest(
                type = 9,
                subType = 0,  // 0 = close all positions
                login = currentAccountId
            )

            val json = gson.toJson(request)
            send(json)
            Log.d(TAG, "Close all positions command sent")
            store.dispatch(Action("ORDER_START", 9))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to close all positions: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }

    /**
     * Close all profitable positions
     * Type 9 with command = 1
     */
    fun closeAllProfitablePositions() {
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            val request = WsMessageRequest.BatchTradeRequest(
                type = 9,
                subType = 1,  // 1 = close all profitable
                login = currentAccountId
            )

            val json = gson.toJson(request)
            send(json)
            Log.d(TAG, "Close all profitable positions command sent")
            store.dispatch(Action("ORDER_START", 9))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to close all profitable positions: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }

    /**
     * Close all loss positions
     * Type 9 with command = 2
     */
    fun closeAllLossPositions() {
        try {
            val currentAccountId = store.getState().currentAccount?.login ?: 0L
            val request = WsMessageRequest.BatchTradeRequest(
                type = 9,
                subType = 2,  // 2 = close all loss positions
                login = currentAccountId
            )

            val json = gson.toJson(request)
            send(json)
            Log.d(TAG, "Close all loss positions command sent")
            store.dispatch(Action("ORDER_START", 9))

        } catch (e: Exception) {
            Log.e(TAG, "Failed to close all loss positions: ${e.message}", e)
            store.dispatch(Action("ORDER_FAILURE", e.message))
        }
    }

    /**
     * Sends whichever fields are given, and Gson drops the null ones. The log line names the
     * session's loginId rather than the login argument.
     */
    fun changePassword(login: Long? = null, currentPassword: String?=null, newMasterPassword: String?=null, newInvestorPassword: String?=null) {

        try {
            val request = WsMessageRequest.ChangePasswordRequest(
                login = login,
                currentPassword = currentPassword,
                newMasterPassword = newMasterPassword,
                newInvestorPassword = newInvestorPassword
            )

            val json = gson.toJson(request)
            send(json)
            Log.d(TAG, "Change password request sent for: $loginId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send login: ${e.message}", e)
        }
    }

    /**
     * Starts at most one loop, because the null check stops a second onOpen from scheduling a
     * parallel chain. The first run is posted at once and every run reposts itself. The loop keeps
     * ticking while logged out and only skips the send; only stopHeartbeat ends it.
     */
    private fun startHeartbeat() {
        if (heartbeatRunnable == null) {
            heartbeatRunnable = object : Runnable {
                override fun run() {
                    if (isLoggedIn && webSocket != null) {
                        sendHeartbeat()
                    }
                    mainHandler.postDelayed(this, Constants.WS_HEARTBEAT_INTERVAL) // 10 seconds
                }
            }
            mainHandler.post(heartbeatRunnable!!)
            Log.d(TAG, "Heartbeat started")
        }
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let {
            // removeCallbacks drops the pending repost, and nulling the field lets a later onOpen
            // start a new loop.
            mainHandler.removeCallbacks(it)
            heartbeatRunnable = null
            Log.d(TAG, "Heartbeat stopped")
        }
    }

    // WebSocketListener callbacks

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Verify this callback is for the current active instance
        if (instance?.webSocket != webSocket) {
            Log.w(TAG, "Received message for inactive instance, ignoring")
            return
        }

        Log.d(TAG, "WebSocket opened successfully!")
        Log.d(TAG, "Response: ${response.code} ${response.message}")
        // Runs on an OkHttp thread. The heartbeat starts before login is confirmed, but it sends
        // nothing until onMessage sees a successful login reply.
        isConnecting = false

        // Start heartbeat
        startHeartbeat()

        // Send login automatically
        Log.d(TAG, "   Sending login request...")
        sendLogin()
    }

    /**
     * Called on an OkHttp thread for each text frame. A frame from a socket other than the active
     * manager's current one cancels that socket at once instead of waiting for a close handshake.
     * For the current socket, the full text is parsed later on the main thread, while login
     * success is detected here by substring checks, so isLoggedIn can flip before the handler has
     * run.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        // Verify this callback is for the current active instance
        if (instance?.webSocket != webSocket) {
            Log.w(TAG, text)
            Log.w(TAG, "Received message for inactive instance, ignoring")
            webSocket.cancel() // Force close
            return
        }
        connectionCallbackReceived = true
        connectionSuccessful = true
        try {
            if (!text.contains("\"res_code\":2"))
                Log.d(TAG, "onMessage called with: $text")

            // Store updates from the response handler happen on the main thread. Exceptions are
            // caught inside the posted block because the outer try has already finished by the
            // time it runs.
            mainHandler.post {
                try {
                    responseHandler.handleMessage(text)
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling message on main thread: ${e.message}", e)
                }
            }

                // Login success needs both substrings, as in {"res_code":1,"state":1}. A login
                // reply with any other state leaves isLoggedIn false and dispatches nothing here.
                if (text.contains("\"res_code\":1")) {
                    Log.d(TAG, "Detected res_code: 1 (login response)")
                    // Check if state is 1 (success)
                    if (text.contains("\"state\":1")) {
                        isLoggedIn = true
                        Log.d(TAG, "Logged in successfully via WebSocket")
                        store.dispatch(Action("CONNECTION_ESTABLISHED"))
                        store.dispatch(Action("ADD_JOURNAL_TEXT", "Network connected"))
                        store.dispatch(Action("SAVE_JOURNAL_TEXT"))
                    }
                }
            } catch (e: Exception) {
            Log.e(TAG, "Failed to handle message: ${e.message}", e)
        }
    }

    /**
     * Binary frames are only logged; nothing reaches the response handler or the store.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        Log.d(TAG, "Binary message received, size: ${bytes.size}")
    }

    /**
     * Only logs here; state is cleared in onClosed once the close completes.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Log.d(TAG, "WebSocket closing: $reason (code: $code)")
    }

    /**
     * Unlike the other callbacks, the instance check comes after the log line, so closes of stale
     * sockets are still logged.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.d(TAG, "WebSocket closed: code=$code, reason=$reason")
        // A socket closed by disconnect() or replaced by a new connection is no longer this one.
        if (instance?.webSocket != webSocket) return
        // Reaching here means the server or OkHttp closed the current socket, since disconnect()
        // clears webSocket first. No journal entry is written on this path.
        this.webSocket = null
        isConnecting = false
        isLoggedIn = false
        connectionCallbackReceived = true
        connectionSuccessful = false

        store.dispatch(Action("CONNECTION_LOST"))
        stopHeartbeat()
    }

    /**
     * OkHttp reports a failed handshake or a broken link here instead of onClosed, with response
     * null when no HTTP reply arrived. The current socket is dropped, and CONNECTION_ERROR carries
     * the throwable's message, or "Unknown error" when it has none.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Verify this callback is for the current active instance
        if (instance?.webSocket != webSocket) {
            Log.w(TAG, "Received message for inactive instance, ignoring")
            return
        }

        Log.e(TAG, "WebSocket failure: ${t.message}", t)
        Log.e(TAG, "Response: ${if (response != null) "${response.code} ${response.message}" else "null"}")

        this.webSocket = null
        isConnecting = false
        isLoggedIn = false

        connectionCallbackReceived = true
        connectionSuccessful = false
        store.dispatch(Action("CONNECTION_ERROR", t.message ?: "Unknown error"))
        stopHeartbeat()
    }
}
