/*
 * Drives the app's trade screens end to end under Robolectric against the test trade server. Each
 * test launches MainActivity logged in, clears the trades the server kept, then taps views, fills
 * fields and runs the main looper until Store state or screen text reflects the server's replies.
 * The top-level helpers are a shared toolkit: waitUntil advances the looper, screen and v reach
 * into the NavHostFragment's current fragment, and awaitScreen and openTab wait for navigation to
 * settle. openPosition and clearTrades call WebSocketManager directly to set up or reset state,
 * and endSession after each test drops the connection and the store subscribers.
 */
package brarorex.nextgen

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.model.Position
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// ---- helpers shared with HistoryScreenTest ----

/** Runs the main looper, 20 ms of app time per step, until condition holds (10 s cap). */
internal fun waitUntil(condition: () -> Boolean) {
    // The deadline is wall-clock time, while idleFor advances the looper's own clock; a condition
    // that already holds returns without idling at all.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("Condition not met within 10 s")
        // Runs every task due within the next 20 ms of looper time; the short sleep then gives
        // other threads real time to post their replies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/**
 * The shown screen is the primary navigation fragment of the NavHostFragment's child manager; the
 * !! throws while no fragment is primary.
 */
internal fun MainActivity.screen(): Fragment =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

/**
 * Searches only the current screen's view, not the whole activity; requireView throws before the
 * view exists, and a wrong T fails only where the caller uses it.
 */
internal fun <T : View> MainActivity.v(id: Int): T = screen().requireView().findViewById(id)

/** Waits until destId is shown by its own fragment (the previous one stays primary for a moment). */
internal fun MainActivity.awaitScreen(destId: Int) {
    // The controller switches to the new destination before the old fragment stops being primary,
    // so the condition also matches the destination's fragment class against screen() and waits
    // for its view.
    val controller = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    waitUntil {
        val destination = controller.currentDestination
        destination?.id == destId && (destination as FragmentNavigator.Destination).className == screen().javaClass.name &&
            screen().view != null
    }
}

internal fun MainActivity.openTab(tabId: Int) {
    // Setting selectedItemId acts like a tap on the bottom bar; the menu item id is then awaited
    // as a destination id, so the two ids must match.
    findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tabId
    awaitScreen(tabId)
}

internal fun MainActivity.click(id: Int) {
    // performClick returns false when no click listener ran, so a disabled or unwired view fails
    // here; the idle then runs whatever the click posted.
    assertTrue(v<View>(id).performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun MainActivity.text(id: Int): String = v<TextView>(id).text.toString()

/**
 * Presses the positive button of the most recently shown dialog; the cast requires it to be a
 * platform AlertDialog.
 */
internal fun confirmDialog() {
    (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Ends the test's session: the connection, and the store subscribers of the activity and screens
 * that the test leaves open, so they do not pile up over the following tests.
 */
internal fun endSession() {
    // The connection goes first so no new reply reaches the store, then the subscribers are
    // cleared and the looper flushes anything already posted.
    WebSocketManager.removeInstance()
    storeListeners().clear()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Opens a market position through the app's WebSocketManager and returns it once listed; the
 * reply is marked as seen, as the order screen would.
 */
internal fun openPosition(symbol: String, type: Int, lots: Double, sl: Double = 0.0): Position {
    val store = Store.getInstance()
    // Tickets seen before the order let the new position be picked out even when others are
    // already open.
    val before = store.state.openPositions.map { it.ticket }.toSet()
    WebSocketManager.getInstance().createNewOrder(symbol, type, lots, sl = sl)
    waitUntil { store.state.openPositions.any { it.ticket !in before } }
    // Resetting the flag keeps this reply from being taken by a later order screen as the answer
    // to its own request.
    store.state.isMessageReceived = false
    return store.state.openPositions.first { it.ticket !in before }
}

/** Closes the account's positions and deletes its pending orders (the stand-in keeps them between tests). */
internal fun clearTrades() {
    val store = Store.getInstance()
    val manager = WebSocketManager.getInstance()
    // Sent only when positions exist; pending orders are deleted one at a time with their own
    // fields, and the symbol!! throws for an order without a symbol.
    if (store.state.openPositions.isNotEmpty()) manager.closeAllPositions()
    store.state.pendingOrders.forEach { manager.deleteOrder(it.ticket, it.type, it.price, volume = it.volume, symbol = it.symbol!!) }
    // Fails after 10 s if the server keeps any position or order.
    waitUntil { store.state.openPositions.isEmpty() && store.state.pendingOrders.isEmpty() }
}

/** The row of the RecyclerView [listId] whose text contains [needle]. */
internal fun MainActivity.row(listId: Int, needle: String): View {
    val list = v<RecyclerView>(listId)
    var found: View? = null
    waitUntil {
        // Each round measures and lays out the list by hand, 1080 px wide and at most 4000 px
        // tall, so the adapter's current items are bound as children; rows past that height are
        // never searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        // The first child whose flattened text contains the needle wins, so a needle that is also
        // a substring of another row's text can match that row instead.
        found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { needle in rowText(it) }
        found != null
    }
    return found!!
}

/**
 * Joins the texts of all TextViews in the tree depth-first with spaces; other leaves add empty
 * strings, so spacing can double but contains checks still work.
 */
internal fun rowText(view: View): String = when (view) {
    is TextView -> view.text.toString()
    is android.view.ViewGroup -> (0 until view.childCount).joinToString(" ") { rowText(view.getChildAt(it)) }
    else -> ""
}

/** J13-J17 through MainActivity against the stand-in trade server, logged in as 1001. */
@RunWith(RobolectricTestRunner::class)
class TradeScreensTest {
    /**
     * The store is a process-wide singleton, so state carries over between tests unless
     * clearTrades and endSession reset it.
     */
    private val store = Store.getInstance()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Servers first, so the app can reach the portal, then the logged-in launch, then
        // clearTrades because the server keeps trades between tests.
        TestServers.ensureStarted()
        activity = launchLoggedIn().get()
        clearTrades()
    }

    @After
    fun tearDown() = endSession()

    private fun newOrder(symbol: String) {
        // The symbol travels in the Bundle under "symbol"; the wait ensures the order screen's
        // views exist before fields are entered.
        activity.navigateFromTabToOther(R.id.newOrderFragment, Bundle().apply { putString("symbol", symbol) })
        activity.awaitScreen(R.id.newOrderFragment)
    }

    /** Waits for the server's reply on an order screen, then for the return to the Trade tab. */
    private fun awaitResult(): String {
        // btn_done turning visible marks the reply as shown on the order screen.
        waitUntil { activity.v<View>(R.id.btn_done).visibility == View.VISIBLE }
        // Read before waiting for the Trade tab, because v only searches the current screen and
        // tv_message belongs to the order screen.
        val message = activity.text(R.id.tv_message)
        activity.awaitScreen(R.id.tradeFragment)
        return message
    }

    private fun sheet(listId: Int, needle: String, button: Int) {
        // The tap opens the row's bottom sheet, idling lets it appear, and the sheet's buttons are
        // then found within the current screen.
        activity.row(listId, needle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.click(button)
    }

    private fun enter(id: Int, value: String) = activity.v<EditText>(id).setText(value)

    /** Sets the expiry date picker to today, its first date on a device (Robolectric's clock starts it in 1970). */
    private fun pickToday() {
        // Calendar.MONTH is zero-based, which is also what DatePicker.updateDate expects.
        val today = java.util.Calendar.getInstance()
        activity.v<android.widget.DatePicker>(R.id.date_picker).updateDate(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH))
    }

    @Test
    fun tradeTabShowsPositionsWithLiveProfitPendingOrdersAndAccountFigures() {
        activity.openTab(R.id.tradeFragment)
        // With no trades the empty state shows and used margin is zero.
        assertEquals(View.VISIBLE, activity.v<View>(R.id.empty_state_container).visibility)
        assertEquals("0.00", activity.text(R.id.used_margin_value))

        openPosition("EURUSD", 0, 0.3)
        openPosition("EURUSD", 1, 0.1)
        // Buy 0.3 and sell 0.1 give distinct volume texts, so "0.30" picks the buy row.
        assertTrue(rowText(activity.row(R.id.positions_recyclerview, "0.30")).contains("buy"))
        val firstProfit = activity.text(R.id.floating_pl_value)
        // The floating P/L text must change on its own, showing that live quotes keep updating it.
        waitUntil { activity.text(R.id.floating_pl_value) != firstProfit }
        val account = store.state.currentAccount!!
        assertEquals(String.format("%.2f", account.balance), activity.text(R.id.balance_value))
        assertTrue(activity.text(R.id.used_margin_value).replace(',', '.').toDouble() > 0)
        val floating = store.state.openPositions.sumOf { it.currentProfit }
        // Equity is balance plus the positions' current profits, e.g. a balance of 10000.00 with
        // profits -3.00 and 1.50 reads 9998.50; the wait allows for quotes moving in between.
        waitUntil { activity.text(R.id.equity_value) == String.format("%.2f", account.balance + store.state.openPositions.sumOf { it.currentProfit }) }
        assertTrue(floating != 0.0)

        // The position sheet opens on a tap with the symbol as its title.
        activity.row(R.id.positions_recyclerview, "0.30").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.v<View>(R.id.position_detail_overlay_container).visibility)
        assertEquals("EURUSD", activity.text(R.id.bs_position_title))

        // Net tab: one row per symbol, 0.3 bought less 0.1 sold; a tap offers to sell the 0.20.
        activity.findViewById<Button>(R.id.toolbar_tab_net_trades).performClick()
        // 0.3 bought less 0.1 sold gives net 0.20; the tap's confirmation opens a new order screen
        // that sells it, making three positions.
        activity.row(R.id.positions_recyclerview, "0.20").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        confirmDialog()
        activity.awaitScreen(R.id.newOrderFragment)
        assertEquals("EURUSD", activity.text(R.id.tv_title))
        assertTrue(awaitResult().startsWith("Position #"))
        waitUntil { store.state.openPositions.size == 3 }
        // Buys count positive and sells negative: 0.3 - 0.1 - 0.2 nets to zero.
        assertEquals(0.0, store.state.openPositions.sumOf { if (it.isBuyPosition) it.volume else -it.volume }, 1e-9)

        // Now flat: the net row reads 0.00 (not -0.00) and a tap has nothing to hedge.
        activity.findViewById<Button>(R.id.toolbar_tab_net_trades).performClick()
        val flat = activity.row(R.id.positions_recyclerview, "0.00")
        assertFalse(rowText(flat).contains("-0.00"))
        flat.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.no_net_volume_to_hedge), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newOrderPlacesAMarketBuyAndAPendingOrderAndShowsTheServersReplies() {
        activity.openTab(R.id.tradeFragment)
        // The number of store subscribers before the order screen opens, compared again once it
        // has closed.
        val listeners = storeListeners().size
        newOrder("EURUSD")
        enter(R.id.et_volume, "0.57")
        activity.click(R.id.btn_buy)
        assertTrue(awaitResult().startsWith("Position #"))
        waitUntil { storeListeners().size == listeners } // the order screen's subscription ended with it
        val position = store.state.openPositions.single()
        assertEquals(0.57, position.volume, 1e-9)
        activity.row(R.id.positions_recyclerview, "0.57")

        newOrder("EURUSD")
        // Position 1 of the spinner is Buy Limit; idling lets the screen show the price fields
        // before the plus button is used.
        activity.v<Spinner>(R.id.spinner_order_type).setSelection(1) // Buy Limit
        shadowOf(Looper.getMainLooper()).idle()
        activity.click(R.id.btn_price_plus) // seeds the price from the ask
        val ask = store.state.quotes["EURUSD"]!!.ask
        // A tolerance of 0.00002 is two points at 5 digits, allowing the ask to tick between
        // seeding and reading.
        assertEquals(ask, activity.text(R.id.et_price).toDouble(), 0.00002)
        enter(R.id.et_price, "1.00000")
        activity.click(R.id.btn_new_order)
        assertTrue(awaitResult().startsWith("Order #"))
        // The server lists the Buy Limit with type 2 in this code's numbering, where 0 and 1 open
        // market buys and sells.
        assertEquals(2, store.state.pendingOrders.single().type)
        activity.row(R.id.pending_orders_recyclerview, "1.00000")
    }

    @Test
    fun aPendingOrderIsModifiedThenDeleted() {
        activity.openTab(R.id.tradeFragment)
        val listeners = storeListeners().size
        val bid = store.state.quotes["EURUSD"]!!.bid
        // Created directly, without the order screen, with a price above the bid so that a Sell
        // Limit is valid.
        WebSocketManager.getInstance().createNewOrder("EURUSD", 3, 0.1, price = 1.20000) // Sell Limit
        waitUntil { store.state.pendingOrders.isNotEmpty() }
        // Marked as seen, as openPosition does, so the modify screen does not take this reply as
        // its own.
        store.state.isMessageReceived = false
        assertTrue(bid < 1.2)

        sheet(R.id.pending_orders_recyclerview, "1.20000", R.id.bs_btn_modify)
        activity.awaitScreen(R.id.modifyOrderFragment)
        // The modify screen names the type 3 order "Sell Limit".
        assertEquals("Sell Limit", activity.text(R.id.tv_order_type))
        enter(R.id.et_price, "1.25000")
        // For a Sell Limit at 1.25 the stop loss lies above the price.
        enter(R.id.et_sl, "1.30000")
        activity.v<RadioButton>(R.id.rb_specified).isChecked = true
        pickToday() // to its end
        activity.click(R.id.btn_modify)
        assertTrue(awaitResult().endsWith("modified"))
        waitUntil { storeListeners().size == listeners }
        val order = store.state.pendingOrders.single()
        assertEquals(1.25, order.price, 1e-9)
        assertEquals(1.3, order.sl, 1e-9)
        activity.row(R.id.pending_orders_recyclerview, "1.25000")

        // On a pending order's sheet this button reads "Delete Order", and a confirmation is asked
        // first.
        sheet(R.id.pending_orders_recyclerview, "1.25000", R.id.bs_btn_close) // "Delete Order"
        confirmDialog()
        assertTrue(awaitResult().endsWith("deleted"))
        assertTrue(store.state.pendingOrders.isEmpty())
        assertEquals(View.VISIBLE, activity.v<View>(R.id.empty_state_container).visibility)
    }

    @Test
    fun modifyingAPositionsStopsShowsThemOnThePositionAndKeepsTheOtherUnchanged() {
        activity.openTab(R.id.tradeFragment)
        val listeners = storeListeners().size
        openPosition("EURUSD", 0, 0.1)
        val bid = store.state.quotes["EURUSD"]!!.bid
        // Five digits, e.g. a bid of 1.08500 gives "1.07266", so the string compares exactly with
        // the field and the stored value.
        val sl = String.format("%.5f", bid - 0.01234)
        sheet(R.id.positions_recyclerview, "EURUSD", R.id.bs_btn_modify)
        activity.awaitScreen(R.id.modifyPositionFragment)
        enter(R.id.et_sl, sl)
        // On the modify-position screen btn_close is the button that sends the change.
        activity.click(R.id.btn_close)
        assertTrue(awaitResult().endsWith("modified"))
        waitUntil { storeListeners().size == listeners }
        waitUntil { store.state.openPositions.single().sl == sl.toDouble() }

        // Only the take profit changes: the stop loss goes back as it was, to the point.
        val tp = String.format("%.5f", bid + 0.02345)
        sheet(R.id.positions_recyclerview, "EURUSD", R.id.bs_btn_modify)
        activity.awaitScreen(R.id.modifyPositionFragment)
        // The field is prefilled with the position's current stop, string for string.
        assertEquals(sl, activity.text(R.id.et_sl))
        enter(R.id.et_tp, tp)
        activity.click(R.id.btn_close)
        awaitResult()
        waitUntil { store.state.openPositions.single().tp == tp.toDouble() }
        assertEquals(sl.toDouble(), store.state.openPositions.single().sl, 1e-9)

        val row = activity.row(R.id.positions_recyclerview, "EURUSD")
        // The long click shows the row's details, so the row found by its take profit text must
        // also show the stop loss.
        row.performLongClick()
        val details = rowText(activity.row(R.id.positions_recyclerview, tp))
        assertTrue(details, details.contains(sl))
    }

    @Test
    fun aPartialCloseLeavesTheRestAndBooksTheProfit() {
        activity.openTab(R.id.tradeFragment)
        val listeners = storeListeners().size
        val sl = String.format("%.5f", store.state.quotes["EURUSD"]!!.bid - 0.01234)
        // The stop loss is set at opening so the close screen can be checked for showing it.
        val position = openPosition("EURUSD", 0, 0.3, sl = sl.toDouble())
        val balance = store.state.currentAccount!!.balance
        sheet(R.id.positions_recyclerview, "EURUSD", R.id.bs_btn_close)
        activity.awaitScreen(R.id.closePositionFragment)
        assertEquals("0.30", activity.text(R.id.et_volume))
        assertEquals(sl, activity.text(R.id.et_sl))
        // The market buttons show the bid and the ask, the prices they trade at.
        waitUntil {
            val quote = store.state.quotes["EURUSD"]!!
            // Closing a buy trades at the bid and closing a sell at the ask, shown at 5 digits.
            activity.text(R.id.btn_market_short) == String.format("%.5f", quote.bid) && activity.text(R.id.btn_market_long) == String.format("%.5f", quote.ask)
        }
        enter(R.id.et_volume, "0.10")
        activity.click(R.id.btn_close)
        val message = awaitResult()
        waitUntil { storeListeners().size == listeners } // the close screen's subscription ended with it
        // The reply ends with "profit " and an amount that is parsed here.
        val profit = message.substringAfter("profit ").toDouble()
        waitUntil { store.state.openPositions.single().volume == 0.2 }
        // The same ticket stays open with the remaining 0.2 lots, rather than being replaced by a
        // new position.
        assertEquals(position.ticket, store.state.openPositions.single().ticket)
        waitUntil { store.state.currentAccount!!.balance != balance }
        // A 0.005 tolerance covers the amount being shown rounded to cents.
        assertEquals(balance + profit, store.state.currentAccount!!.balance, 0.005)
        activity.row(R.id.positions_recyclerview, "0.20")
    }

    @Test
    fun closeByHedgeAndTheBatchClosesEmptyWhatTheyShould() {
        activity.openTab(R.id.tradeFragment)
        val buy = openPosition("EURUSD", 0, 0.2)
        openPosition("EURUSD", 1, 0.1)
        sheet(R.id.positions_recyclerview, "0.20", R.id.bs_btn_close_hedge)
        activity.awaitScreen(R.id.closePositionFragment)
        // In close-by-hedge mode the plain close button is hidden and a list of opposite positions
        // is offered instead.
        assertEquals(View.GONE, activity.v<View>(R.id.btn_close).visibility)
        // The sell's current price is the ask it closes at.
        waitUntil { rowText(activity.row(R.id.hedge_positions_recycler, "sell 0.1")).endsWith("→ " + String.format("%.5f", store.state.quotes["EURUSD"]!!.ask)) }
        activity.row(R.id.hedge_positions_recycler, "sell 0.1").performClick()
        awaitResult()
        waitUntil { store.state.openPositions.size == 1 }
        assertEquals(buy.ticket, store.state.openPositions.single().ticket)
        // Closing the 0.2 buy by the 0.1 sell leaves the buy with 0.1 lots under its own ticket.
        assertEquals(0.1, store.state.openPositions.single().volume, 1e-9)

        // A fresh position is down by the spread: "profitable" leaves it, "losing" closes it.
        sheet(R.id.positions_recyclerview, "EURUSD", R.id.bs_btn_close_all_profitable)
        confirmDialog()
        // A fresh position is down by the spread, so "close profitable" finds none and "close
        // losing" closes it.
        assertEquals("0 positions closed", awaitResult())
        assertEquals(1, store.state.openPositions.size)
        sheet(R.id.positions_recyclerview, "EURUSD", R.id.bs_btn_close_all_loss)
        confirmDialog()
        assertEquals("1 positions closed", awaitResult())
        waitUntil { store.state.openPositions.isEmpty() }

        openPosition("GBPUSD", 0, 0.1)
        openPosition("USDJPY", 1, 0.1)
        // Close-all also covers positions in other symbols, here GBPUSD and USDJPY.
        sheet(R.id.positions_recyclerview, "GBPUSD", R.id.bs_btn_close_all)
        confirmDialog()
        assertEquals("2 positions closed", awaitResult())
        waitUntil { store.state.openPositions.isEmpty() }
        assertEquals(View.VISIBLE, activity.v<View>(R.id.empty_state_container).visibility)
    }

    // ---- rules the order screens rest on ----

    @Test
    fun volumeStepsStayWithinTheSymbolsLimitsAndOutOfRangeVolumesAreNotSent() {
        newOrder("EURUSD")
        enter(R.id.et_volume, "0.01")
        activity.click(R.id.btn_volume_minus)
        // Minus stops at the 0.01 minimum, and each plus adds 0.01.
        assertEquals("0.01", activity.text(R.id.et_volume))
        activity.click(R.id.btn_volume_plus)
        activity.click(R.id.btn_volume_plus)
        assertEquals("0.03", activity.text(R.id.et_volume))
        enter(R.id.et_volume, "100.00")
        activity.click(R.id.btn_volume_plus)
        // Plus stops at the 100.00 maximum.
        assertEquals("100.00", activity.text(R.id.et_volume))

        enter(R.id.et_volume, "100.01")
        activity.click(R.id.btn_buy)
        // Out-of-range volumes are refused with a toast before anything is sent.
        assertEquals("Volume must be between 0.01 and 100.0", ShadowToast.getTextOfLatestToast())
        enter(R.id.et_volume, "0")
        activity.click(R.id.btn_sell)
        // A zero volume stays on the order form with no result shown and opens nothing.
        assertEquals(View.VISIBLE, activity.v<View>(R.id.trade_container).visibility)
        assertTrue(store.state.openPositions.isEmpty())

        // On the close screen + stops at the position's volume and - at the minimum.
        activity.openTab(R.id.tradeFragment)
        openPosition("EURUSD", 0, 0.02)
        sheet(R.id.positions_recyclerview, "EURUSD", R.id.bs_btn_close)
        activity.awaitScreen(R.id.closePositionFragment)
        activity.click(R.id.btn_volume_plus)
        // On the close screen plus stops at the position's 0.02 and minus at 0.01.
        assertEquals("0.02", activity.text(R.id.et_volume))
        activity.click(R.id.btn_volume_minus)
        activity.click(R.id.btn_volume_minus)
        assertEquals("0.01", activity.text(R.id.et_volume))
        enter(R.id.et_volume, "0.03")
        activity.click(R.id.btn_close)
        assertEquals("Invalid volume: must be between 0 and 0.02", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pendingPricesAreSeededPerOrderTypeAndAPriceOnTheWrongSideIsRefusedByTheServer() {
        activity.openTab(R.id.tradeFragment)
        // Selects a spinner position and idles so the screen applies the new order type.
        val spinner = { position: Int -> activity.v<Spinner>(R.id.spinner_order_type).setSelection(position); shadowOf(Looper.getMainLooper()).idle() }
        newOrder("USDJPY")
        // A market order hides the price field.
        assertEquals(View.GONE, activity.v<View>(R.id.price_container).visibility)
        val quote = store.state.quotes["USDJPY"]!!
        // Positions 1 and 3 are seeded from the ask and 2 and 4 from the bid; USDJPY quotes have 3
        // digits, so a tolerance of 0.05 allows ticks.
        for ((position, fromAsk) in listOf(1 to true, 2 to false, 3 to true, 4 to false)) {
            spinner(position)
            enter(R.id.et_price, "")
            activity.click(R.id.btn_price_plus)
            assertEquals(if (fromAsk) quote.ask else quote.bid, activity.text(R.id.et_price).toDouble(), 0.05)
            assertEquals(3, activity.text(R.id.et_price).substringAfter('.').length)
            assertEquals(View.GONE, activity.v<View>(R.id.price_stop_container).visibility)
        }
        spinner(5) // Buy Stop Limit: the stop price starts 10 % under the price
        assertEquals(View.VISIBLE, activity.v<View>(R.id.price_stop_container).visibility)
        enter(R.id.et_price, "100.000")
        activity.click(R.id.btn_price_stop_plus)
        // From a price of 100.000, position 5 seeds the stop price 10 % below (90.000) and
        // position 6 10 % above (110.000).
        assertEquals("90.000", activity.text(R.id.et_price_stop))
        spinner(6)
        enter(R.id.et_price_stop, "")
        activity.click(R.id.btn_price_stop_plus)
        assertEquals("110.000", activity.text(R.id.et_price_stop))

        spinner(1) // Buy Limit above the market
        enter(R.id.et_price, String.format("%.3f", quote.ask + 5))
        activity.click(R.id.btn_new_order)
        // The app sends a Buy Limit above the ask, and the server's refusal is shown as "Invalid
        // price".
        assertEquals("Invalid price", awaitResult())
        assertTrue(store.state.pendingOrders.isEmpty())

        // No quote for the symbol yet (the connection gone, the app in the background so nothing
        // reconnects): the stop loss is seeded with zero at the default 5 digits.
        store.state.isBackground = true
        WebSocketManager.removeInstance()
        shadowOf(Looper.getMainLooper()).idle()
        store.state.quotes.remove("USDJPY")
        newOrder("USDJPY")
        activity.click(R.id.btn_sl_plus)
        assertEquals("0.00000", activity.text(R.id.et_sl))
    }

    @Test
    fun expiryChoicesShowTheDateOnlyForASpecifiedDayAndEachIsAccepted() {
        activity.openTab(R.id.tradeFragment)
        // Each expiry choice gets its own order screen, which starts on good-till-cancelled.
        for (choice in listOf(R.id.rb_gtc, R.id.rb_today, R.id.rb_specified)) {
            newOrder("EURUSD")
            activity.v<Spinner>(R.id.spinner_order_type).setSelection(2) // Sell Limit
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.v<RadioButton>(R.id.rb_gtc).isChecked)
            activity.v<RadioButton>(choice).isChecked = true
            pickToday() // a specified day: today, to its end
            // The date picker shows only for a specified day.
            assertEquals(choice == R.id.rb_specified, activity.v<View>(R.id.date_picker).visibility == View.VISIBLE)
            enter(R.id.et_price, "1.30000")
            activity.click(R.id.btn_new_order)
            assertTrue(awaitResult().startsWith("Order #"))
        }
        assertEquals(3, store.state.pendingOrders.size)
        // All three orders are Sell Limits at 1.30000, type 3, one for each expiry choice.
        assertFalse(store.state.pendingOrders.any { it.type != 3 })
    }
}
