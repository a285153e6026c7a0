/*
 * Turns raw WebSocket JSON text into store updates. handleMessage parses each message into a
 * WsMessageResponse on a one-at-a-time IO dispatcher. processData then routes on resCode to a
 * handler that builds models (quotes, candles, positions, orders, deals, symbols) and either
 * dispatches actions or writes directly into store.state. A loop started at construction
 * dispatches SET_RESPONSE_CODE 2 once per WS_PRICE_BUFFER_INTERVAL, standing in for per-quote
 * notifications. Message coroutines and that loop share the same dispatcher, and no handler
 * suspends, so each handler runs to completion without interleaving with another handler or the
 * loop.
 */
package brarorex.nextgen.network

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import brarorex.nextgen.model.Candle
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.model.Symbol
import brarorex.nextgen.network.models.ws.WsMessageResponse
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.ChartDataProcessor
import brarorex.nextgen.util.Constants
import brarorex.nextgen.util.ProfitCalculator

/**
 * Reads store.state and writes to the store both through dispatch and by mutating state objects
 * and maps in place; chartProcessor is its only long-lived member besides the loop's job.
 */
class WebSocketResponseHandler(
    private val gson: Gson,
    private val store: Store
) {
    // Single-threaded background scope for message processing
    private val backgroundScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    
    /**
     * One instance is reused for every quote of the charted symbol; handlePriceQuote decides when
     * it is fed.
     */
    private val chartProcessor = ChartDataProcessor()
    
    // Dispatches the price response code at fixed 100ms intervals
    private var periodicDispatchJob: Job? = null
    
    /**
     * Runs during construction, so the loop is already dispatching before the first message
     * arrives and keeps going until stop() is called.
     */
    init {
        // Start periodic dispatch every 100ms
        startPeriodicDispatch()
    }
    
    private fun startPeriodicDispatch() {
        // Cancelling any earlier job first keeps at most one loop per handler if this method is
        // ever called again.
        periodicDispatchJob?.cancel()
        periodicDispatchJob = backgroundScope.launch {
            // The loop has no exit condition; it ends only when cancellation makes a delay throw
            // outside the try block.
            while (true) {
                try {
                    // processData skips code 2, so quotes never dispatch per message; the store
                    // gets code 2 here at a fixed rate whether or not any quote arrived in
                    // between.
                    store.dispatch(Action("SET_RESPONSE_CODE", 2))
                    
                    delay(Constants.WS_PRICE_BUFFER_INTERVAL) // 100ms interval
                } catch (e: Exception) {
                    // A cancellation thrown by the delay inside the try also lands here, since
                    // CancellationException is an Exception.
                    Log.e(TAG, "Error in periodic dispatch: ${e.message}", e)
                    // On a cancelled job this delay throws again, outside the try, which is what
                    // ends the loop after stop().
                    delay(Constants.WS_PRICE_BUFFER_INTERVAL) // Continue even on error
                }
            }
        }
    }
    
    /** Ends the periodic dispatch, when this handler's connection is replaced. */
    fun stop() {
        // Only the loop is cancelled; backgroundScope itself stays active, so handleMessage still
        // launches and processes messages after this.
        periodicDispatchJob?.cancel()
    }

    companion object {
        private const val TAG = "WsResponseHandler"
    }
    
    /**
     * Returns immediately; each call launches one coroutine on the single-slot dispatcher. Any
     * exception from parsing or from a handler is caught inside that coroutine, so one bad message
     * does not stop later ones.
     */
    fun handleMessage(rawMessage: String) {
        // Parse off the caller's thread
        backgroundScope.launch {
            try {
                // Malformed JSON throws a Gson syntax exception that reaches the catch below; a
                // null result is handled separately.
                val response = gson.fromJson(rawMessage, WsMessageResponse::class.java)
                if (response == null) {
                    Log.w(TAG, "Failed to parse response")
                    return@launch
                }
                
                // Log every message except price quotes
                if(response.resCode != 2) {
                    // Login responses carry the session token, so their raw text is not logged
                    if (response.resCode != 1) {
                        Log.d(TAG, "RAW MESSAGE RECEIVED: $rawMessage")
                    }
                    Log.d(TAG, "Parsed message with res_code: ${response.resCode}")
                }
                
                // rawMessage is passed on only so unknown codes can be logged.
                processData(response, rawMessage)
            } catch (e: Exception) {
                // Logs at most the first 200 characters; minOf keeps substring in range for
                // shorter messages.
                Log.e(TAG, "Error handling message: ${e.message}, raw: ${rawMessage.substring(0, minOf(200, rawMessage.length))}", e)
            }
        }
    }
    
    /**
     * Runs the handler first and then, for every code except 2, dispatches SET_RESPONSE_CODE, so
     * the code is announced only after the handler's own actions and state writes. Codes with no
     * handler still get dispatched after the warning.
     */
    private fun processData(response: WsMessageResponse, rawMessage: String) {
        when (response.resCode) {
            1 -> {
                Log.d(TAG, "Handling LOGIN response (res_code: ${response.resCode})")
                handleLoginResponse(response)
            }
            
            // Price quotes skip logging because they are the high-rate case.
            2 -> {
                handlePriceQuote(response)
            }
            
            3 -> {
                Log.d(TAG, "Handling PRICE HISTORY (res_code: ${response.resCode})")
                handlePriceHistory(response)
            }
            
            4 -> {
                Log.d(TAG, "Handling ACCOUNT INFO (res_code: ${response.resCode})")
                handleAccountInfo(response)
            }
            
            5 -> {
                Log.d(TAG, "Handling TRADE HISTORY (res_code: ${response.resCode})")
                handleTradeHistory(response)
            }
            
            6 -> {
                Log.d(TAG, "Handling PENDING ORDERS (res_code: ${response.resCode})")
                handlePendingOrders(response)
            }
            
            7 -> {
                Log.d(TAG, "Handling TRADE RESULT (res_code: ${response.resCode})")
                handleTradeResult(response)
            }
            
            8 -> {
                Log.d(TAG, "Handling SYMBOLS (res_code: ${response.resCode})")
                handleSymbols(response)
            }
            
            // Both password codes log the same label; only the dispatched action differs.
            610 -> {
                Log.d(TAG, "Handling PASSWORD (res_code: ${response.resCode})")
                handleChangePasswordSuccess(response)
            }
            
            201 -> {
                Log.d(TAG, "Handling PASSWORD (res_code: ${response.resCode})")
                handleChangePasswordFailed(response)
            }
            
            else -> {
                // Truncated to 200 characters, as in handleMessage.
                Log.w(TAG, "Unknown response code: ${response.resCode}, raw: ${rawMessage.substring(0, minOf(200, rawMessage.length))}")
            }
        }
        // Code 2 is reported by the periodic loop instead.
        if (response.resCode != 2) {
            store.dispatch(Action("SET_RESPONSE_CODE", response.resCode))
        }
        
    }
    
    /**
     * Success requires a non-null state and a null or empty errorMsg; anything else goes to the
     * failure branch. On success it copies response fields onto store.state.loginAccount, then
     * dispatches that same object in several actions.
     */
    private fun handleLoginResponse(response: WsMessageResponse) {
        Log.d(TAG, "handleLoginResponse called")
        if (response.state != null && (response.errorMsg == null || response.errorMsg.isEmpty())) {
            Log.i(TAG, "WebSocket login successful. Client: ${response.clientName}")

            // The account object is changed in place, so any holder of this reference sees the new
            // values even before the actions below are dispatched.
            val account = store.state.loginAccount
            if (account != null) {
                // Update account with rich response data
                response.clientName?.takeIf { it.isNotEmpty() }?.let { account.clientName = it }
                // Case-insensitive substring test: a group of "Demo-USD" gives true, "Real" gives
                // false, and a missing group gives false.
                account.isDemoAccount = response.group?.lowercase()?.contains("demo") ?: false
                // On success the response must carry balance, credit, equity, marginFree and
                // leverage; a missing one throws here, and the exception is caught in
                // handleMessage, so no login action is dispatched.
                account.balance = response.balance!!
                account.country = response.country
                account.credit = response.credit!!
                account.email = response.email
                account.equity = response.equity!!
                account.marginFree = response.marginFree!!
                account.leverage = response.leverage!!
                account.login = response.login
                account.name = response.clientName
                account.phone = response.phone
                account.registrationTime = response.registrationTime
                account.rights = response.rights
                account.timezone = response.timezone
                // Investor flag and token keep their previous values when absent, unlike the plain
                // assignments above, which copy nulls too.
                response.isInvestorPassword?.let { account.isInvestor = it }
                response.token?.let { account.token = it }
                
                Log.d(TAG, "Updated Account: clientName=${account.clientName}, isDemoAccount=${account.isDemoAccount}")
                
                
                store.dispatch(Action("SET_CURRENT_ACCOUNT", account))
                store.dispatch(Action("LOGIN_SUCCESS", account))
                store.dispatch(Action("SAVE_LOGIN", account))
                // Journal text is added, then saved, the same add-then-save pair used in the
                // failure branch and in handleTradeResult.
                store.dispatch(Action("ADD_JOURNAL_TEXT", "succeed to login with ${account.login}"))
                store.dispatch(Action("SAVE_JOURNAL_TEXT"))
                Log.d(TAG,"Account: $account")
            } else {
                Log.e(TAG, "Login account is null after login response!")
            }
        } else {
            // Error messages exposing an IP address are replaced by a generic text
            val errorMsg = when {
                // The pattern matches any four dot-separated runs of one to three digits, so a
                // four-part version number would also be replaced. A null errorMsg becomes
                // "Unknown error".
                !response.errorMsg.isNullOrEmpty() && 
                Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""").containsMatchIn(response.errorMsg) -> "Communication error"
                else -> response.errorMsg ?: "Unknown error"
            }
            Log.w(TAG, "WebSocket login failed: $errorMsg")
            
            Log.d(TAG, "Dispatching LOGIN_FAILURE action")
            // LOGIN_FAILURE carries the filtered reason, while the journal gets a fixed text
            // without it.
            store.dispatch(Action("LOGIN_FAILURE", errorMsg))
            store.dispatch(Action("ADD_JOURNAL_TEXT", "failed to login"))
            store.dispatch(Action("SAVE_JOURNAL_TEXT"))
        }
    }
    
    /**
     * Requires symbol, bid and ask, or the quote is dropped with a warning. It stores the quote in
     * state, reprices all open positions from the latest stored quotes, saves them under the
     * account key and, if the quote matches the chart, pushes it to the chart. No action is
     * dispatched per quote.
     */
    private fun handlePriceQuote(response: WsMessageResponse) {

        if (response.symbol == null || response.bid == null || response.ask == null) {
            Log.w(TAG, "Invalid price quote response: missing required fields")
            return
        }
        
        // Create price quote object with root-level fields
        val priceQuote = Quote().apply {
            symbol = response.symbol
            bid = response.bid
            ask = response.ask
            // Integer division on Long drops the fraction: 25000 becomes 2. The volume limits
            // below divide by 10000.0 instead, so 1000 becomes 0.1.
            volume = (response.volume ?: 0L) / 10000L
            timestamp = response.timestamp?.let {
                // Values above 100000000000 are taken as milliseconds and cut to seconds:
                // 1700000000123 becomes 1700000000, while 1700000000 stays as is. A missing value
                // falls back to the current time in seconds.
                if (it > 100000000000L) it / 1000 else it
            } ?: (System.currentTimeMillis() / 1000)
            this.serverTime = response.serverTime?.let {
                if (it > 100000000000L) it / 1000 else it
            } ?: (System.currentTimeMillis() / 1000)
            // Without a reported high or low, the quote's own ask and bid are used.
            this.high = response.high ?: response.ask
            this.low = response.low ?: response.bid
            // Optional price quote fields
            response.bid_high?.let { this.bid_high = it }
            response.bid_low?.let { this.bid_low = it }
            response.ask_high?.let { this.ask_high = it }
            response.ask_low?.let { this.ask_low = it }
            response.min_vol?.let { this.min_vol = it / 10000.0 } // Apply /10000 transform
            response.max_vol?.let { this.max_vol = it / 10000.0 } // Apply /10000 transform
            response.step_vol?.let { this.step_vol = it / 10000.0 } // Apply /10000 transform
            // Five digits is the default precision, matching the digits fallback in the mappers
            // below.
            digits = response.digits ?: 5
        }
        
        // Written straight into state rather than dispatched; the periodic code-2 dispatch is what
        // signals price changes.
        store.state.updateQuote(priceQuote)

        // Real-time P&L calculation: Update P&L immediately when price changes
        if(store.state.openPositions.isNotEmpty()) {
            // Walks all open positions, not only those on this symbol; each one reads the latest
            // stored quote for its own symbol and is mutated in place.
            for (position in store.state.openPositions) {
                val quote = store.state.getQuoteForSymbol(position.symbol.toString())
                if (quote != null) {
                    // Update current price based on position type
                    if (position.isBuyPosition) {
                        // Buy positions are priced at bid and sell positions at ask, the side at
                        // which each would be closed.
                        position.currentPrice = quote.bid // Buy positions: use bid price
                    } else {
                        position.currentPrice = quote.ask // Sell positions: use ask price
                    }
                    
                    // Recalculate P&L immediately
                    position.currentProfit = ProfitCalculator.calculatePositionProfit(position)
                }
            }
        }
        val account = store.state.currentAccount
        if (account != null) {
            // The account's toString() is the map key here, and the same key is used by
            // mapPositions, handlePendingOrders and handleSymbols.
            val accountString = account.toString()
            // Keeps the repriced list so mapPositions can carry currentPrice and currentProfit
            // over when the server resends positions.
            store.state.savedOpenPositions[accountString] = store.state.openPositions
        }

        val state = store.state
        // Quotes reach the chart only once history for this symbol is loaded, so chartProcessor
        // never starts from an empty history.
        if (state.chart.symbol == response.symbol && store.state.chart.history.isNotEmpty()) {
            chartProcessor.pushPrice(priceQuote, state.chart)
        }
    }
    
    private fun handlePriceHistory(response: WsMessageResponse) {

        // Loading ends even if no candle below parses, so an empty reply stops the spinner without
        // dispatching anything.
        store.state.isChartLoading = false
        // Items arrive either as Candle objects or as generic maps from Gson. A map item is kept
        // only when open, high, low, close and a time are all numbers; anything else is dropped.
        val candles = response.array?.mapNotNull { candleObj ->
            when (candleObj) {
                is Candle -> candleObj
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val candleMap = candleObj as Map<String, Any?>
                    
                    fun timestamp(): Long? {
                        // "x" takes precedence over "datetime".
                        val ts = (candleMap["x"] as? Number)?.toLong()
                            ?: (candleMap["datetime"] as? Number)?.toLong()
                        // Same millisecond-to-second rule as for quotes.
                        return ts?.let { if (it > 100000000000L) it / 1000 else it }
                    }

                    val open = (candleMap["open"] as? Number)?.toDouble()
                    val high = (candleMap["high"] as? Number)?.toDouble()
                    val low = (candleMap["low"] as? Number)?.toDouble()
                    val close = (candleMap["close"] as? Number)?.toDouble()

                    if (open != null && high != null && low != null && close != null && timestamp() != null) {
                        timestamp()?.let { Candle(it, open, high, low, close) }
                    } else {
                        null
                    }
                }
                else -> null
            }
        } ?: emptyList()
        
        if (candles.isNotEmpty()) {
            // symbol, interval, from and to are passed through unchanged, and any of them may be
            // null.
            store.dispatch(Action("PRICE_HISTORY_RECEIVED", mapOf(
                "candles" to candles,
                "symbol" to response.symbol,
                "interval" to response.interval,
                "from" to response.from,
                "to" to response.to
            )))
        }
    }
    
    /**
     * Dispatches the account figures first, then, if an array is present, replaces the open
     * positions; either dispatched value may hold nulls for missing fields.
     */
    private fun handleAccountInfo(response: WsMessageResponse) {
        Log.d(TAG, "Account info received - margin: ${response.margin}, equity: ${response.equity}, balance: ${response.balance}")
        
        // Store margin, credit, equity, and balance directly from API response fields
        val accountUpdate = mapOf(
            "margin" to response.margin,
            "credit" to response.credit,
            "equity" to response.equity,
            "balance" to response.balance
        )
        
        store.dispatch(Action("ACCOUNT_UPDATE", accountUpdate))

        // A missing array leaves open positions untouched, while an empty array dispatches an
        // empty list.
        response.array?.let { positions ->
            val mappedPositions = mapPositions(positions)
            store.dispatch(Action("OPEN_POSITION_SET_LIST", mappedPositions))
        }
    }
    
    /**
     * Merges each of positions, orders and deals into the stored lists by ticket. Incoming items
     * whose ticket is already stored are ignored, so stored copies are never replaced. Existing
     * tickets {1, 2} plus incoming {2, 3} dispatch [1, 2, 3] with 2 unchanged; if nothing is new,
     * no action is dispatched.
     */
    private fun handleTradeHistory(response: WsMessageResponse) {
        Log.d(TAG, "Trade history received")
        store.state.isHistoryLoading = false
        // Process different types of trade history data
        response.positions?.let { positions ->
            val mappedPositions = mapPositions(positions)
            // Merge and make unique positions
            val existingIds = store.state.positions.map { it.ticket }.toSet()
            // Incoming items are compared only against the stored list, not against each other.
            val newPositions = mappedPositions.filter { it.ticket !in existingIds }
            if (newPositions.isNotEmpty()) {
                val merged = (store.state.positions + newPositions).toMutableList()
                store.dispatch(Action("POSITION_SET_LIST", merged))
            }
        }
        
        response.orders?.let { orders ->
            val mappedOrders = mapOrders(orders)
            // Merge and make unique orders
            val existingIds = store.state.orders.map { it.ticket }.toSet()
            val newOrders = mappedOrders.filter { it.ticket !in existingIds }
            if (newOrders.isNotEmpty()) {
                val merged = (store.state.orders + newOrders).toMutableList()
                store.dispatch(Action("ORDER_SET_LIST", merged))
            }
        }
        
        response.deals?.let { deals ->
            val mappedDeals = mapDeals(deals)
            // Merge and make unique deals
            val existingIds = store.state.deals.map { it.ticket }.toSet()
            val newDeals = mappedDeals.filter { it.ticket !in existingIds }
            if (newDeals.isNotEmpty()) {
                val merged = (store.state.deals + newDeals).toMutableList()
                store.dispatch(Action("DEAL_SET_LIST", merged))
            }
        }
    }
    
    /**
     * The received list replaces pending orders even when empty. It is saved per account only when
     * non-empty, so an empty reply leaves the previous saved list in place.
     */
    private fun handlePendingOrders(response: WsMessageResponse) {
        response.array?.let { array ->
            Log.d(TAG, "Pending orders received: ${array.size}")
            val orders = mapOrders(array)
            store.dispatch(Action("PENDING_ORDER_SET_LIST", orders))
            // Save the received pending orders
            if (orders.isNotEmpty()) {
                store.state.savedPendingOrders[store.state.currentAccount.toString()] = orders.toMutableList()
            }
        }
    }
    
    private fun handleTradeResult(response: WsMessageResponse) {

        // A missing status falls back to a value outside the three success codes, so it counts as
        // a failure.
        val tradeStatus = response.tradeStatus ?: 10000
        val message = response.message ?: ""
        
        if (isTradeSuccessful(tradeStatus)) {
            // Only the success action carries resultOrder; both branches pass the message, which
            // falls back to an empty string when absent.
            store.dispatch(Action("ORDER_SUCCESS", mapOf(
                "status" to tradeStatus,
                "message" to message,
                "result" to response.resultOrder
            )))
            store.dispatch(Action("ADD_JOURNAL_TEXT", "Trade success, status: $tradeStatus"))
            store.dispatch(Action("SAVE_JOURNAL_TEXT"))
        } else {
            store.dispatch(Action("ORDER_FAILURE", mapOf(
                "status" to tradeStatus,
                "message" to message
            )))
            store.dispatch(Action("ADD_JOURNAL_TEXT", "Trade failed, status: $tradeStatus"))
            store.dispatch(Action("SAVE_JOURNAL_TEXT"))
        }
    }
    
    /**
     * A null or empty array returns early without dispatching, leaving the previous symbol list in
     * place.
     */
    private fun handleSymbols(response: WsMessageResponse) {

        Log.d(TAG, "handleSymbols() called")

        val symbolsArray = response.array
        
        if (symbolsArray == null) {
            Log.w(TAG, "handleSymbols: array is NULL!")
            return
        }
        
        if (symbolsArray.isEmpty()) {
            Log.w(TAG, "handleSymbols: array is empty!")
            return
        }
        
        Log.d(TAG, "SYMBOLS RECEIVED: ${symbolsArray.size} symbols")
        
        // Separate Gson instance for converting each symbol object
        val batchGson = Gson()
        
        val parsedSymbols = mutableListOf<Symbol>()
        
        for (symbolObj in symbolsArray) {
            try {
                // Each element arrives as a generic map; turning it back into JSON and parsing it
                // again yields a typed Symbol.
                val symbolJson = batchGson.toJson(symbolObj)
                val symbol = batchGson.fromJson(symbolJson, Symbol::class.java)
                
                // Ensure we have at least a symbol name
                if (symbol.symbol != null) {
                    parsedSymbols.add(symbol)
                } else {
                    Log.w(TAG, "Symbol name not found in symbol object")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing symbol object: $symbolObj", e)
            }
        }
        
        // Dispatched even if every element was skipped, which replaces the list with an empty one.
        store.dispatch(
            Action("SYMBOL_SET_LIST", parsedSymbols)
        )
        
        // Initialize visibility when none is stored for the current account
        if (store.state.visibleSymbols[store.state.currentAccount.toString()] == null) {
            // Runs after SYMBOL_SET_LIST, so visibility is initialised against the new list, and
            // only when no entry exists under this account's key.
            store.dispatch(Action("UPDATE_SYMBOL_VISIBILITY", null))
        }

    }

    private fun handleChangePasswordSuccess(response: WsMessageResponse) {
        Log.d(TAG, "handleChangePasswordSuccess called: message=${response.message}")
        // Dispatch password change success action
        store.dispatch(Action("UPDATE_PASSWORD_SUCCESS", response.message))
    }

    private fun handleChangePasswordFailed(response: WsMessageResponse) {
        Log.d(TAG, "handleChangePasswordFailed called: message=${response.message}")
        // Dispatch password change failure action
        store.dispatch(Action("UPDATE_PASSWORD_FAILED", response.message))
    }
    
    // Helper functions to map array data to model objects
    private fun mapPositions(array: List<Any>): List<Position> {
        // Accepts ready Position objects or generic maps; other items are dropped. Missing numbers
        // default to 0, digits to 5, and volume is divided by 10000 as a Double, so 15000 gives
        // 1.5. Arguments are positional, so their order must match Position's constructor.
        return array.mapNotNull { item ->
            when (item) {
                is Position -> item
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val posMap = item as Map<String, Any?>
                    
                    val pos = Position(
                        (posMap["ticket"] as? Number)?.toLong() ?: 0L,
                        posMap["symbol"] as? String,
                        posMap["type"] as? String,
                        (posMap["volume"] as? Number)?.toDouble()?.div(10000) ?: 0.0, // Volume transform
                        (posMap["price"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["c_price"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["price_c"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["price_o"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["time"] as? Number)?.toLong() ?: 0L,
                        (posMap["time_c"] as? Number)?.toLong() ?: 0L,
                        (posMap["profit"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["swap"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["sl"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["tp"] as? Number)?.toDouble() ?: 0.0,
                        posMap["comment"] as? String,
                        (posMap["csize"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["r_profit"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["r_margin"] as? Number)?.toDouble() ?: 0.0,
                        (posMap["digits"] as? Number)?.toInt() ?: 5,
                        (posMap["login"] as? Number)?.toLong() ?: 0L,
                        posMap["reason"] as? String,
                        (posMap["state"] as? Number)?.toInt() ?: 0,
                        (posMap["commission"] as? Number)?.toDouble() ?: 0.0
                    )
                    
                    // Look up the previously saved open position with the same ticket
                    val savedOpenPositions = store.state.savedOpenPositions[store.state.currentAccount.toString()]
                    // Matching is by ticket in the list saved by handlePriceQuote; only map items
                    // get this carry-over, while Position items pass through unchanged.
                    val matchingPos = savedOpenPositions?.find { savedPos ->
                        savedPos.ticket == pos.ticket
                    }
                    
                    if (matchingPos != null) {
                        // Update the new position with old position's P&L data for immediate display
                        pos.currentPrice = matchingPos.currentPrice
                        pos.currentProfit = matchingPos.currentProfit
                    }
                    
                    pos
                }
                else -> null
            }
        }
    }
    
    /**
     * Accepts Order objects or generic maps with the same defaults as positions, including the
     * volume divided by 10000. The state text comes from the first non-null status-like key.
     */
    private fun mapOrders(array: List<Any>): List<Order> {
        return array.mapNotNull { item ->
            when (item) {
                is Order -> item
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val ordMap = item as Map<String, Any?>
                    
                    // Use the first status-like field present
                    val statusRaw = ordMap["state"]
                        ?: ordMap["status"]
                        ?: ordMap["tradeStatus"]
                        ?: ordMap["st"]
                    // Gson reads JSON numbers as Double, so {"status": 2.0} gives "2", {"state":
                    // "filled"} stays "filled", and no key at all gives "PENDING". A non-null
                    // value of another type, such as a boolean in "state", also yields "PENDING"
                    // even if "status" is set, because the chain above stops at the first non-null
                    // value.
                    val statusString = when (statusRaw) {
                        is Number -> statusRaw.toInt().toString() // Convert int order state to string
                        is String -> statusRaw                     // Keep string order state as-is
                        else -> null                                // Leave null if missing
                    }
                    
                    // Map field names for Order model including server status
                    Order(
                        ticket = (ordMap["ticket"] as? Number)?.toLong() ?: 0L,
                        symbol = ordMap["symbol"] as? String,
                        type = (ordMap["type"] as? Number)?.toInt() ?: 0,
                        volume = (ordMap["volume"] as? Number)?.toDouble()?.div(10000) ?: 0.0, // Volume transform
                        price = (ordMap["price"] as? Number)?.toDouble() ?: 0.0,
                        sPrice = (ordMap["s_price"] as? Number)?.toDouble() ?: 0.0,
                        time = (ordMap["time"] as? Number)?.toLong() ?: 0L,
                        state = statusString ?: "PENDING",
                        comment = ordMap["comment"] as? String,
                        sl = (ordMap["sl"] as? Number)?.toDouble() ?: 0.0,
                        tp = (ordMap["tp"] as? Number)?.toDouble() ?: 0.0,
                        digits = (ordMap["digits"] as? Number)?.toInt() ?: 5,
                        login = (ordMap["login"] as? Number)?.toLong() ?: 0L,
                        reason = ordMap["reason"] as? String
                    )
                }
                else -> null
            }
        }
    }
    
    /**
     * Same map-or-model handling as the other mappers, but volume is kept as sent rather than
     * divided by 10000.
     */
    private fun mapDeals(array: List<Any>): List<Deal> {
        return array.mapNotNull { item ->
            when (item) {
                is Deal -> item
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val dealMap = item as Map<String, Any?>
                    Deal(
                        ticket = (dealMap["ticket"] as? Number)?.toLong() ?: 0L,
                        order = (dealMap["order"] as? Number)?.toLong() ?: 0L,
                        symbol = dealMap["symbol"] as? String,
                        volume = (dealMap["volume"] as? Number)?.toDouble() ?: 0.0,
                        price = (dealMap["price"] as? Number)?.toDouble() ?: 0.0,
                        time = (dealMap["time"] as? Number)?.toLong() ?: 0L,
                        type = (dealMap["type"] as? Number)?.toInt() ?: 0,
                        profit = (dealMap["profit"] as? Number)?.toDouble() ?: 0.0,
                        comment = dealMap["comment"] as? String,
                        swap = (dealMap["swap"] as? Number)?.toDouble() ?: 0.0,
                        commission = (dealMap["commission"] as? Number)?.toDouble() ?: 0.0,
                        dealer = (dealMap["dealer"] as? Number)?.toLong() ?: 0L,
                        digits = (dealMap["digits"] as? Number)?.toInt() ?: 5,
                        direction = (dealMap["direction"] as? Number)?.toInt() ?: 0,
                        fee = (dealMap["fee"] as? Number)?.toDouble() ?: 0.0,
                        login = (dealMap["login"] as? Number)?.toLong() ?: 0L,
                        priceSl = (dealMap["price_sl"] as? Number)?.toDouble() ?: 0.0,
                        priceTp = (dealMap["price_tp"] as? Number)?.toDouble() ?: 0.0,
                        reason = dealMap["reason"] as? String
                    )
                }
                else -> null
            }
        }
    }
    
    private fun isTradeSuccessful(status: Int): Boolean {
        // Only these three status codes count as success; any other value, including the fallback
        // for a missing status, is treated as a failure.
        return status == 10003 || 
               status == 10009 || 
               status == 10010
    }
}
