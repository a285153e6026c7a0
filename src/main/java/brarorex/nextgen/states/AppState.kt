/*
 * Holds the app's mutable state in one object: session and accounts, connection flags, position,
 * order and deal lists, symbols with live quotes, chart and UI settings, and the latest trade
 * results. The lists are read-only List types held in vars, so they change by assigning a new
 * list. Helpers read and update quotes and find positions or orders by ticket. History bounds are
 * computed from deals on each read.
 */
package brarorex.nextgen.states

import android.graphics.Bitmap
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.ChartState
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.model.Symbol

class AppState {
    var isLoggedIn: Boolean = false
    var currentAccount: Account? = null
    var loginAccount: Account? = null
    var savedAccounts: List<Account> = ArrayList()

    var isAlarmReady: Boolean = false
    var isConnected: Boolean = false
    var isBackground: Boolean = false
    var isMessageReceived: Boolean = false

    var positions: List<Position> = ArrayList()
    var orders: List<Order> = ArrayList()
    var openPositions: List<Position> = ArrayList()
    var pendingOrders: List<Order> = ArrayList()
    var deals: List<Deal> = ArrayList()

    var symbols: List<Symbol> = ArrayList()
    /**
     * ConcurrentHashMap allows concurrent reads and writes and rejects null keys; updateQuote
     * stores only quotes with a non-null symbol.
     */
    var quotes: ConcurrentHashMap<String, Quote> = ConcurrentHashMap()
    /**
     * LinkedHashMap keeps keys in insertion order.
     */
    var visibleSymbols: MutableMap<String, List<String>> = LinkedHashMap()
    var savedSymbolOrder: MutableMap<String, List<String>> = LinkedHashMap()

    var chart: ChartState = ChartState()
    var isChartLoading: Boolean = false

    var connectionStatus: String = "disconnected"
    var theme: String = "light"
    var language: String = "en"
    var oneClickTradeLocked: Boolean = true

    var journalText: String = ""

    var message: String = ""
    var lastTradeMessage: String? = null
    var lastTradeStatus: Int = 0
    var lastTradeOrderId: Long = 0
    var lastResponseCode: Int = 0

    var isLoading: Boolean = false
    var errorMessage: String? = null
    var isTradeInProgress: Boolean = false
    var lastTradeAmount: MutableMap<String, Double> = LinkedHashMap()

    var savedOpenPositions: MutableMap<String, List<Position>> = LinkedHashMap()
    var savedPendingOrders: MutableMap<String, List<Order>> = LinkedHashMap()

    var brokers: MutableList<Broker> = ArrayList()

    var isHistoryLoading: Boolean = false
    /**
     * Computed from deals on each read, not stored. Deals at times 100 and 300 give a start of 100
     * and an end of 300; with no deals, both are -1.
     */
    val historyStartTime: Long
        get() = deals.minOfOrNull { it.time } ?: -1L
    val historyEndTime: Long
        get() = deals.maxOfOrNull { it.time } ?: -1L

    @Transient
    var savedLogos: MutableMap<String, Bitmap> = LinkedHashMap()

    fun getQuoteForSymbol(symbol: String): Quote? = quotes[symbol]

    /**
     * Replaces any stored quote for the same symbol. A quote whose symbol is null is dropped
     * without notice.
     */
    fun updateQuote(quote: Quote) {
        quote.symbol?.let { symbol ->
            quotes[symbol] = quote
        }
    }

    /**
     * A linear scan that returns the first match, or null; if tickets repeat, later matches are
     * never returned.
     */
    fun findPositionByTicket(ticket: Long): Position? = positions.find { it.ticket == ticket }

    fun findOrderByTicket(ticket: Long): Order? = orders.find { it.ticket == ticket }

    /**
     * Lists and quotes appear only as sizes, which keeps the output short.
     */
    override fun toString(): String {
        return "AppState(" +
                "isLoggedIn=$isLoggedIn, " +
                "currentAccount=$currentAccount, " +
                "isConnected=$isConnected, " +
                "positions=${positions.size}, " +
                "orders=${orders.size}, " +
                "quotes=${quotes.size}" +
                ")"
    }
}
