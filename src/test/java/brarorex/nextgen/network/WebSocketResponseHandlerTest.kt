/*
 * Feeds raw JSON messages straight into one WebSocketResponseHandler and checks how each res_code
 * reshapes the shared Store state. The handler processes messages asynchronously and in order, so
 * handle appends a res_code 610 marker and waits until its msg appears as store.state.message.
 * Per-account saved copies are looked up under account.toString(), the key of the account that
 * setUp makes current.
 */
package brarorex.nextgen.network

import brarorex.nextgen.idleMainUntil
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Server
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Server messages (as the trade server sends them) turned into state. */
@RunWith(RobolectricTestRunner::class)
class WebSocketResponseHandlerTest {
    companion object {
        // One handler for all tests: each one starts a dispatch loop that never ends
        private val handler by lazy { WebSocketResponseHandler(Gson(), Store.getInstance()) }
        /**
         * Counts markers across all tests, so a marker left over from an earlier test never equals
         * the one being waited for.
         */
        private var marks = 0
    }

    private val store = Store.getInstance()
    private val account = Account(login = 1001, server = Server(name = "Dinami-Demo", host = "127.0.0.1", port = 8080))
    private val key = account.toString()

    @Before
    fun setUp() {
        store.state = AppState()
        // Set after the reset because account messages update this very object in place, as the
        // res_code 4 test shows.
        store.state.currentAccount = account
    }

    /** Hands the messages to the handler and waits until it has processed them (it runs them in order). */
    private fun handle(vararg messages: String) {
        messages.forEach { handler.handleMessage(it) }
        val mark = "mark${++marks}"
        // Sent last on purpose: with in-order processing, seeing this marker means every earlier
        // message has been applied.
        handler.handleMessage("""{"res_code":610,"msg":"$mark"}""")
        idleMainUntil { store.state.message == mark }
    }

    @Test
    fun loginReplyFillsTheAccountOrReportsTheFailure() {
        val login = Account(login = 1001, password = "demo123", server = account.server)
        // The pending login account; a successful reply fills this same object rather than a copy
        // and makes it current.
        store.dispatch(Action("SET_LOGIN_ACCOUNT", login))
        // state 1 marks success; is_investor_password sets isInvestor and hashcode becomes the
        // token.
        handle("""{"res_code":1,"state":1,"login":1001,"name":"Demo Trader","group":"demo\\usd","balance":10000.0,"credit":5.0,"equity":10005.0,"freeMargin":9000.0,"leverage":100,"is_investor_password":true,"hashcode":"abc"}""")
        assertTrue(store.state.isLoggedIn)
        assertSame(login, store.state.currentAccount)
        assertEquals(10000.0, login.balance, 0.0)
        assertEquals(9000.0, login.marginFree, 0.0)
        assertEquals(100, login.leverage)
        assertTrue(login.isDemoAccount && login.isInvestor)
        assertEquals("Demo Trader", login.name)
        assertEquals("abc", login.token)
        assertTrue(store.state.savedAccounts.any { it.login == 1001L })

        // Without state 1 the reply is a failure: a raw err_msg is reported as the generic
        // Communication error, and a reply with no err_msg as Unknown error.
        handle("""{"res_code":1,"err_msg":"No route to 192.168.1.20"}""")
        assertFalse(store.state.isLoggedIn)
        assertEquals("Communication error", store.state.errorMessage)
        handle("""{"res_code":1}""")
        assertEquals("Unknown error", store.state.errorMessage)
    }

    @Test
    fun quotesUpdateQuotesAndTheProfitOfOpenPositions() {
        store.dispatch(Action("OPEN_POSITION_SET_LIST", listOf(
            Position(ticket = 1, symbol = "EURUSD", type = "buy", volume = 0.1, price = 1.1, csize = 100000.0, rProfit = 1.0),
            Position(ticket = 2, symbol = "EURUSD", type = "sell", volume = 0.2, price = 1.1, csize = 100000.0, rProfit = 1.0))))
        // Volume fields are divided by 10000, so min_vol 100 becomes 0.01 and max_vol 1000000
        // becomes 100.0; the stored timestamp is 1700000000, in seconds, and high takes the ask of
        // 1.1052.
        handle("""{"res_code":2,"symbol":"EURUSD","bid":1.105,"ask":1.1052,"digits":5,"timestamp":1700000000000,"server_time":1700000000,"volume":25000,"min_vol":100,"max_vol":1000000,"step_vol":100}""",
            """{"res_code":2,"symbol":"GBPUSD","ask":1.3}""")
        val quote = store.state.quotes["EURUSD"]!!
        assertEquals(1700000000L, quote.timestamp)
        assertEquals(0.01, quote.min_vol, 0.0)
        assertEquals(100.0, quote.max_vol, 0.0)
        assertEquals(1.1052, quote.high, 0.0)
        // The GBPUSD message carries only a symbol and an ask, and adds no quote.
        assertFalse(store.state.quotes.containsKey("GBPUSD"))
        val (buy, sell) = store.state.openPositions
        // Buys are valued at the bid and sells at the ask: (1.105 - 1.1) x 0.1 x 100000 = 50 and
        // (1.1 - 1.1052) x 0.2 x 100000 = -104.
        assertEquals(1.105, buy.currentPrice, 0.0)
        assertEquals(50.0, buy.currentProfit, 1e-6)
        assertEquals(1.1052, sell.currentPrice, 0.0)
        assertEquals(-104.0, sell.currentProfit, 1e-6)
        // The saved copy for this account is the same list object as the live one.
        assertSame(store.state.openPositions, store.state.savedOpenPositions[key])
    }

    @Test
    fun accountInfoUpdatesTheAccountAndReplacesOpenPositions() {
        store.dispatch(Action("OPEN_POSITION_SET_LIST", listOf(Position(ticket = 5, symbol = "USDJPY").apply { currentProfit = 12.5 })))
        // The array replaces the open positions: volume 2500 becomes 0.25, and ticket 5 keeps the
        // currentProfit of 12.5 it had before the message.
        handle("""{"res_code":4,"balance":900.5,"equity":950.0,"margin":10.0,"credit":0.0,"array":[{"ticket":5,"symbol":"USDJPY","type":"sell","volume":2500,"price":150.1,"time":1700000000,"csize":100000.0,"r_profit":0.0066,"digits":3}]}""")
        assertEquals(900.5, account.balance, 0.0)
        assertEquals(950.0, account.equity, 0.0)
        assertEquals(10.0, account.margin, 0.0)
        val position = store.state.openPositions.single()
        assertEquals(0.25, position.volume, 1e-9)
        assertFalse(position.isBuyPosition)
        assertEquals(12.5, position.currentProfit, 0.0)

        // Fields left out keep their values: equity stays 950.0 and, with no array, the position
        // list stays as it was; only an explicit empty array clears it.
        handle("""{"res_code":4,"balance":901.0}""")
        assertEquals(901.0, account.balance, 0.0)
        assertEquals(950.0, account.equity, 0.0)
        assertEquals(1, store.state.openPositions.size)
        handle("""{"res_code":4,"balance":901.0,"array":[]}""")
        assertTrue(store.state.openPositions.isEmpty())
    }

    @Test
    fun pendingOrdersReplaceTheListAndKeepTheLastNonEmptyCopy() {
        // Volume 100 becomes 0.01, the numeric type 6 is kept as it is, and state is set to
        // PENDING.
        handle("""{"res_code":6,"array":[{"ticket":9,"symbol":"XAUUSD","type":6,"volume":100,"price":2300.0,"s_price":2310.0,"time":1700000000,"sl":2290.0,"tp":2400.0}]}""")
        val order = store.state.pendingOrders.single()
        assertEquals(6, order.type)
        assertEquals(0.01, order.volume, 1e-9)
        assertEquals(2310.0, order.sPrice, 0.0)
        assertEquals(2290.0, order.sl, 0.0)
        assertEquals(1700000000L, order.time)
        assertEquals("PENDING", order.state)
        handle("""{"res_code":6,"array":[]}""")
        assertTrue(store.state.pendingOrders.isEmpty())
        // The empty list clears the live orders but not the saved copy, which keeps the last
        // non-empty list.
        assertEquals(listOf(order), store.state.savedPendingOrders[key])
    }

    @Test
    fun tradeResultsReportSuccessOrFailure() {
        // Marks a trade as in progress, so the assertion below shows that the result clears it.
        store.dispatch(Action("ORDER_START", 0))
        handle("""{"res_code":7,"status":10009,"msg":"Position #5 opened","res_ord":5}""")
        assertEquals(10009, store.state.lastTradeStatus)
        assertEquals("Position #5 opened", store.state.lastTradeMessage)
        assertEquals(5L, store.state.lastTradeOrderId)
        assertFalse(store.state.isTradeInProgress)

        handle("""{"res_code":7,"status":10019,"msg":"Not enough money"}""")
        assertEquals(10019, store.state.lastTradeStatus)
        assertEquals("Not enough money", store.state.lastTradeMessage)
        // A result with no status is stored as 10000, and the earlier failure has left a Trade
        // failed line in the journal.
        handle("""{"res_code":7}""")
        assertEquals(10000, store.state.lastTradeStatus)
        assertTrue(store.state.journalText.contains("Trade failed, status: 10019"))
    }

    @Test
    fun tradeHistoryAddsOnlyNewTickets() {
        // Position and order volumes are divided by 10000 (1000 gives 0.1) while the deal's 0.5 is
        // kept; order state 4 is stored as the string 4, and historyStartTime takes the deal's
        // time 1700000000 rather than the position's 1700000100.
        handle("""{"res_code":5,"positions":[{"ticket":1,"symbol":"EURUSD","type":"buy","volume":1000,"price_c":1.2,"profit":5.0,"time_c":1700000100}],"orders":[{"ticket":2,"symbol":"EURUSD","type":0,"volume":1000,"state":4}],"deals":[{"ticket":3,"order":0,"type":2,"volume":0.5,"profit":100.0,"time":1700000000}]}""")
        assertEquals(0.1, store.state.positions.single().volume, 1e-9)
        assertEquals("4", store.state.orders.single().state)
        assertEquals(0.5, store.state.deals.single().volume, 0.0)
        assertEquals(1700000000L, store.state.historyStartTime)

        // Ticket 1 is already known, so its new profit of 99.0 is ignored and only ticket 4 is
        // appended; the empty orders list leaves the stored order in place.
        handle("""{"res_code":5,"positions":[{"ticket":1,"profit":99.0},{"ticket":4,"profit":-2.0}],"orders":[],"deals":[]}""")
        assertEquals(listOf(5.0, -2.0), store.state.positions.map { it.profit })
        assertEquals(1, store.state.orders.size)
        assertFalse(store.state.isHistoryLoading)
    }

    @Test
    fun symbolsAreListedAndMadeVisibleOnce() {
        // The third entry has no symbol and is dropped; swap data, including its seven-element
        // multi array, is kept per symbol, and this first list makes every listed symbol visible.
        handle("""{"res_code":8,"array":[{"symbol":"EURUSD","path":"Forex/EURUSD","desc":"Euro vs US Dollar","contract_size":100000.0,"swap":{"type":0,"days":3,"long":-6.5,"short":1.2,"multi":[0.0,1.0,1.0,3.0,1.0,1.0,0.0]}},{"symbol":"GBPUSD"},{"path":"Forex/X"}]}""")
        val eurusd = store.state.symbols.first()
        assertEquals(listOf("EURUSD", "GBPUSD"), store.state.symbols.map { it.symbol })
        assertEquals(100000.0, eurusd.contractSize, 0.0)
        assertEquals(-6.5, eurusd.swap!!.long!!, 0.0)
        assertEquals(7, eurusd.swap!!.multi!!.size)
        assertEquals(listOf("EURUSD", "GBPUSD"), store.state.visibleSymbols[key])

        store.dispatch(Action("UPDATE_SYMBOL_VISIBILITY", listOf("GBPUSD")))
        // Visibility is set only once: after it is limited to GBPUSD, a longer list does not widen
        // it, and an empty list leaves the three symbols in place.
        handle("""{"res_code":8,"array":[{"symbol":"EURUSD"},{"symbol":"GBPUSD"},{"symbol":"US30"}]}""", """{"res_code":8,"array":[]}""")
        assertEquals(3, store.state.symbols.size)
        assertEquals(listOf("GBPUSD"), store.state.visibleSymbols[key])
    }

    @Test
    fun priceHistoryFillsTheChartAndQuotesUpdateItsLastCandle() {
        store.dispatch(Action("SET_CHART_SYMBOL", "EURUSD"))
        store.dispatch(Action("SET_CHART_INTERVAL", 60))
        store.state.isChartLoading = true
        // The millisecond value 1700000000000 is read as seconds and sorts before 1700003600, and
        // the third candle, which has only an open, is dropped.
        handle("""{"res_code":3,"symbol":"EURUSD","interval":60,"from":1699990000,"to":1700003600,"array":[{"x":1700003600,"open":1.1,"high":1.2,"low":1.0,"close":1.15},{"x":1700000000000,"open":1.0,"high":1.1,"low":0.9,"close":1.1},{"x":1700007200,"open":1.15}]}""")
        val chart = store.state.chart
        assertEquals(listOf(1700000000L, 1700003600L), chart.history.map { it.timestamp })
        assertEquals(1699990000L, chart.from)
        assertEquals(1700003600L, chart.to)
        assertFalse(store.state.isChartLoading)

        // The quote falls within the last candle, 100 seconds after its start, so the bid of 1.25
        // becomes its close and, being above 1.2, its high, with no candle added.
        handle("""{"res_code":2,"symbol":"EURUSD","bid":1.25,"ask":1.2502,"timestamp":1700003700}""")
        assertEquals(1.25, chart.history.last().close, 0.0)
        assertEquals(1.25, chart.history.last().high, 0.0)
        assertEquals(2, chart.history.size)

        // a day later in the same hour of the day: a new candle
        handle("""{"res_code":2,"symbol":"EURUSD","bid":1.3,"ask":1.3002,"timestamp":1700090100}""")
        // 1700090100 is 86,500 seconds after the last candle opened, so the quote starts a new
        // candle stamped with its own time.
        assertEquals(listOf(1700003600L, 1700090100L), chart.history.takeLast(2).map { it.timestamp })
    }
}
