/*
 * Checks Store's reducer and side effects by dispatching actions directly to the singleton, whose
 * state each test first replaces with a fresh AppState. The tests cover dispatch from another
 * thread, saved logins kept in step with PreferencesManager, status flags, merging of price
 * history into the chart, and a journal written to a dated file that MainApplication.onCreate
 * reads back.
 */
package brarorex.nextgen.states

import android.os.Looper
import brarorex.nextgen.MainApplication
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Candle
import brarorex.nextgen.model.Server
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Store.getInstance()

    @Before
    fun reset() {
        store.state = AppState()
    }

    @Test
    fun dispatchFromAnotherThreadAppliesAtOnceAndNotifiesOnTheMainThread() {
        // Records the looper of every notification; a worker thread has none, so a notification
        // made there would add null.
        val seenOn = mutableListOf<Looper?>()
        val unsubscribe = store.subscribe { seenOn.add(Looper.myLooper()) }
        val worker = Thread {
            store.dispatch(Action("CONNECTION_ESTABLISHED"))
            assertTrue(store.state.isConnected)
        }
        worker.start()
        worker.join()
        // No subscriber has run yet: notifications are posted to the main looper and run only when
        // it is idled below.
        assertTrue(seenOn.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        unsubscribe()
        assertTrue(seenOn.isNotEmpty() && seenOn.all { it == Looper.getMainLooper() })
        assertEquals("connected", store.getState().connectionStatus)
    }

    @Test
    fun saveAndRemoveLoginKeepTheSavedAccountsInStep() {
        PreferencesManager.instance.saveSavedAccounts(emptyList())
        val server = Server(name = "Dinami-Demo", host = "127.0.0.1", port = 8080)
        store.dispatch(Action("SAVE_LOGIN", Account(login = 1001, password = "old", server = server)))
        store.dispatch(Action("SAVE_LOGIN", Account(login = 1002, server = server)))
        // Saving login 1001 again moves it after 1002 and replaces the stored password with new,
        // both in state and in the preferences.
        store.dispatch(Action("SAVE_LOGIN", Account(login = 1001, password = "new", server = server)))
        assertEquals(listOf(1002L, 1001L), store.state.savedAccounts.map { it.login })
        assertEquals("new", PreferencesManager.instance.getSavedAccounts().single { it.login == 1001L }.password)

        // The account removed has a server with no name but the same host and port, and the entry
        // for 1002 still leaves state and preferences.
        store.dispatch(Action("REMOVE_LOGIN", Account(login = 1002, server = Server(host = "127.0.0.1", port = 8080))))
        assertEquals(listOf(1001L), store.state.savedAccounts.map { it.login })
        assertEquals(listOf(1001L), PreferencesManager.instance.getSavedAccounts().map { it.login })
    }

    @Test
    fun loginConnectionAndTradeActionsSetTheirFlags() {
        store.dispatch(Action("LOGIN_START"))
        assertTrue(store.state.isLoading)
        store.dispatch(Action("LOGIN_FAILURE", "Broker Server not found"))
        assertFalse(store.state.isLoading)
        assertEquals("Broker Server not found", store.state.errorMessage)
        store.dispatch(Action("CONNECTION_ERROR", "refused"))
        assertEquals("error", store.state.connectionStatus)
        // Clearing the error also sets the connection status back to disconnected.
        store.dispatch(Action("CLEAR_ERROR"))
        assertNull(store.state.errorMessage)
        assertEquals("disconnected", store.state.connectionStatus)
        store.dispatch(Action("LOGIN_SUCCESS", Account(login = 1)))
        store.dispatch(Action("CONNECTION_ESTABLISHED"))
        assertTrue(store.state.isLoggedIn && store.state.isConnected)
        store.dispatch(Action("CONNECTION_LOST"))
        assertFalse(store.state.isConnected)

        // WebSocketManager reports a failed send with a String, the response handler with a Map
        store.dispatch(Action("ORDER_START", 0))
        assertTrue(store.state.isTradeInProgress)
        // A String payload becomes the trade message, ends the trade in progress and flags a
        // received message.
        store.dispatch(Action("ORDER_FAILURE", "Socket closed"))
        assertFalse(store.state.isTradeInProgress)
        assertTrue(store.state.isMessageReceived)
        assertEquals("Socket closed", store.state.lastTradeMessage)
    }

    @Test
    fun priceHistoryMergesIntoTheChartOfItsSymbolAndInterval() {
        fun candle(t: Long) = Candle(t, 1.0, 1.2, 0.9, 1.1)
        fun history(symbol: String, vararg t: Long) = Action("PRICE_HISTORY_RECEIVED", mapOf(
            "candles" to t.map { candle(it) }, "symbol" to symbol, "interval" to 60, "from" to t.first(), "to" to t.last()))
        store.dispatch(Action("SET_CHART_SYMBOL", "EURUSD"))
        store.dispatch(Action("SET_CHART_INTERVAL", 60))
        // Batches for the chart's symbol and interval merge by timestamp: 7200 and 10800, then
        // 3600 and 7200, give 3600, 7200, 10800 with 7200 kept once, and from and to widen to the
        // outer ends.
        store.dispatch(history("EURUSD", 7200, 10800))
        store.dispatch(history("EURUSD", 3600, 7200))
        // A batch for another symbol is ignored.
        store.dispatch(history("GBPUSD", 0))
        val chart = store.state.chart
        assertEquals(listOf(3600L, 7200L, 10800L), chart.history.map { it.timestamp })
        assertEquals(3600L, chart.from)
        assertEquals(10800L, chart.to)
        // Changing the interval empties the history of the same chart object captured above.
        store.dispatch(Action("SET_CHART_INTERVAL", 5))
        assertTrue(chart.history.isEmpty())
    }

    @Test
    fun journalIsSavedToTodaysFileAndReadBackAtStart() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val dir = store.journalDir!!
        // Emptied first, so the file written and the lines read back hold only this test's entry.
        store.dispatch(Action("SET_JOURNAL_TEXT", ""))
        store.dispatch(Action("ADD_JOURNAL_TEXT", "Network connected"))
        store.dispatch(Action("SAVE_JOURNAL_TEXT"))
        // The file name is today's date as dd-MM-yyyy.txt in the store's journal directory, and
        // each entry ends with two spaces, the text and a newline.
        val file = File(dir, DateFormatter.formatNowWithPattern("dd-MM-yyyy") + ".txt")
        assertTrue(file.readText().endsWith("  Network connected\n"))

        store.state = AppState()
        // Running the application's onCreate again on an empty state reads today's file back and
        // adds an App opened entry after it.
        app.onCreate()
        val lines = store.state.journalText.lines().filter { it.isNotEmpty() }
        assertEquals(2, lines.size)
        assertTrue(lines[0].endsWith("Network connected") && lines[1].endsWith("App opened"))
    }
}
