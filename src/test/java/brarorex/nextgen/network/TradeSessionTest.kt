/*
 * Drives WebSocketManager through complete sessions with the trade server that TestServers
 * provides, and checks only the shared Store state those sessions produce. Each test logs in
 * through logIn, then waits with idleMainUntil for the state the server's replies bring. tearDown
 * removes the manager and drains the main looper, so no queued work from one session reaches the
 * next test's fresh AppState.
 */
package brarorex.nextgen.network

import android.os.Looper
import brarorex.nextgen.TestServers
import brarorex.nextgen.idleMainUntil
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.math.roundToLong

/** The app's network classes against the stand-in servers (stubs/). */
@RunWith(RobolectricTestRunner::class)
class TradeSessionTest {
    private val store = Store.getInstance()

    @Before
    fun setUp() {
        TestServers.ensureStarted()
        store.state = AppState()
    }

    @After
    fun tearDown() {
        WebSocketManager.removeInstance()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logIn(login: Long, password: String) = WebSocketManager.restartWithNewAccount(Account(
        login = login, password = password, broker = Broker(name = "Dinami Markets"),
        server = Server(name = "Dinami-Demo", host = "127.0.0.1", port = TestServers.trade.port)))

    @Test
    fun loginBringsAccountSymbolsAndQuotes() {
        logIn(1001, "demo123")
        // Being logged in is not enough for the symbol assertions, so the wait also requires a
        // quote for each of the eight symbols.
        idleMainUntil { store.state.isLoggedIn && store.state.quotes.size == 8 }
        assertTrue(store.state.isConnected)
        val account = store.state.currentAccount!!
        assertEquals("Demo Trader", account.name)
        assertTrue(account.isDemoAccount)
        assertEquals(100, account.leverage)
        assertEquals(8, store.state.symbols.size)
        // After login every symbol is visible, in list order, under the key account.toString().
        assertEquals(store.state.symbols.map { it.symbol }, store.state.visibleSymbols[account.toString()])
        val first = store.state.quotes["EURUSD"]!!
        // An identity check: the wait ends only when a newer quote object replaces the first one,
        // showing that quotes keep streaming after login.
        idleMainUntil { store.state.quotes["EURUSD"] !== first }
        // the login request, password and all, is not written to the log
        assertTrue(ShadowLog.getLogs().none { "demo123" in it.msg })
    }

    @Test
    fun wrongPasswordIsALoginFailure() {
        logIn(1001, "wrong")
        idleMainUntil { store.state.errorMessage != null }
        assertEquals("Invalid account or password", store.state.errorMessage)
        assertFalse(store.state.isLoggedIn)
        assertFalse(store.state.isConnected)
    }

    @Test
    fun marketOrderOpensAPositionAndClosingBooksItsProfit() {
        logIn(1002, "live456")
        idleMainUntil { store.state.isLoggedIn && store.state.quotes.size == 8 }
        val manager = WebSocketManager.getInstance()
        // orderType 1 is expected to open a sell, as the type assertion below shows.
        manager.createNewOrder(symbol = "GBPUSD", orderType = 1, volumeLots = 0.2)
        idleMainUntil { store.state.openPositions.any { it.symbol == "GBPUSD" } }
        assertEquals(10009, store.state.lastTradeStatus)
        val position = store.state.openPositions.single { it.symbol == "GBPUSD" }
        assertEquals("sell", position.type)
        assertEquals(0.2, position.volume, 1e-9)
        val balance = store.state.currentAccount!!.balance

        // The last argument is the volume in ten-thousandths of a lot: 0.2 times 10000 gives 2000.
        manager.closePosition(position.ticket, "GBPUSD", position.ticket, (position.volume * 10000).roundToLong())
        idleMainUntil { store.state.openPositions.none { it.ticket == position.ticket } }
        manager.requestTradeHistory(1002, 0, -1)
        idleMainUntil { store.state.positions.any { it.ticket == position.ticket } }
        val closed = store.state.positions.single { it.ticket == position.ticket }
        // For a sell, profit is open minus close price times 0.2 lots times 100000; for example,
        // opening at 1.27000 and closing at 1.26950 gives 0.0005 times 20000, or 10.0.
        assertEquals((position.price - closed.closePrice) * 0.2 * 100000, closed.profit, 0.006)
        assertEquals(balance + closed.profit, store.state.currentAccount!!.balance, 0.001)
        // the opening deposit comes with the requested history (a pushed update may bring the position first)
        idleMainUntil { store.state.deals.any { it.type == 2 && it.profit == 5000.0 } }
    }
}
