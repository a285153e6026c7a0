/*
 * Exercises the quotes screen of MainActivity under Robolectric, from live quote rows to symbol
 * selection, arranging, the detail sheet, one-click trading and per-account saved lists. Each test
 * launches a logged-in activity and then polls the main looper with idleMainUntil until the list
 * or the navigation reaches the expected state. Rows are read by building and binding them
 * straight from each list's adapter, not from the views on screen. Store is a shared singleton, so
 * its state is replaced before every test and the WebSocketManager instance is removed after every
 * test. Screens are reached through toolbar menu items, their save or OK buttons, or direct store
 * dispatches, and results are checked both in the rows and in the store's per-account maps.
 */
package brarorex.nextgen.ui

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView

import android.os.Looper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.currentDestinationId
import brarorex.nextgen.idleMainUntil
import brarorex.nextgen.launchLoggedIn
import brarorex.nextgen.storeListeners
import brarorex.nextgen.model.Account
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.SymbolArrangeAdapter
import brarorex.nextgen.ui.fragments.QuotesFragment

/** J8–J11 and the Quotes side of J23, through MainActivity against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class QuotesTest {
    /**
     * A getter, so every access calls Store.getInstance() again instead of keeping an instance
     * captured when the test object was built.
     */
    private val store get() = Store.getInstance()
    /**
     * The eight symbols in alphabetical order: with nothing saved, the quotes list is expected in
     * exactly this order.
     */
    private val all = listOf("AUDUSD", "BTCUSD", "EURUSD", "GBPUSD", "US30", "USDCHF", "USDJPY", "XAUUSD")

    @Before
    fun resetState() {
        // A fresh AppState per test, so selections, orders, per-account maps and the one-click
        // lock set by one test do not carry into the next.
        store.state = AppState()
    }

    @After
    fun closeSocket() {
        // Removes the socket instance after each test so that none carries over into the next
        // test's launch.
        WebSocketManager.removeInstance()
    }

    /** Every row of a RecyclerView, bound as the list binds it. */
    private fun rows(activity: MainActivity, listId: Int): List<View> {
        // Creating and binding a fresh holder for each position includes rows that are scrolled
        // off screen, which the attached child views would leave out.
        val list = activity.findViewById<RecyclerView>(listId)
        // A list with no adapter yet counts as empty, so the polling callers keep waiting instead
        // of failing.
        val adapter = list.adapter ?: return emptyList()
        // Uses each position's own view type, so rows with another layout (the one-click rows read
        // by detail_symbol) are bound correctly.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * Fails with an exception if the row has no view with that id, because findViewById gives null
     * there.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun quoteSymbols(activity: MainActivity) =
        rows(activity, R.id.recycler_view_quotes).map { it.text(R.id.quote_symbol) }

    /**
     * first throws NoSuchElementException when the symbol is not shown, so callers wait for the
     * full list first.
     */
    private fun quoteRow(activity: MainActivity, symbol: String) =
        rows(activity, R.id.recycler_view_quotes).first { it.text(R.id.quote_symbol) == symbol }

    private fun toolbar(activity: MainActivity, buttonId: Int, destination: Int) {
        // Calls the menu handler directly with the toolbar's item; the !! fails if the toolbar
        // menu has not been created yet.
        activity.onOptionsItemSelected(activity.toolbarMenu!!.findItem(buttonId))
        idleMainUntil { currentDestinationId(activity) == destination }
    }

    @Test
    fun quotesArriveAndTick() {
        val activity = launchLoggedIn().get()
        assertEquals(R.id.quotesFragment, currentDestinationId(activity))
        // The quotes must arrive for all eight symbols, in alphabetical order.
        idleMainUntil { quoteSymbols(activity) == all }
        val row = quoteRow(activity, "EURUSD")
        assertTrue(row.text(R.id.quote_bid_price).startsWith("1.0"))
        assertTrue(row.text(R.id.quote_spread_value).isNotEmpty())

        // Joins each row's main bid text and its separate last digit, so a change in either part
        // counts as a tick.
        val bids = { rows(activity, R.id.recycler_view_quotes).map { it.text(R.id.quote_bid_price) + it.text(R.id.quote_bid_last_digit) } }
        val first = bids()
        // Passes once at least one row's bid differs from the first snapshot.
        idleMainUntil { bids() != first }
    }

    @Test
    fun savedSelectionShowsOnlyChosenSymbols() {
        val activity = launchLoggedIn().get()
        // Listener count taken while on the quotes screen; the final wait needs the count to
        // return to it after the round trip through symbol selection.
        val listeners = storeListeners().size
        toolbar(activity, QuotesFragment.BUTTON_ADD, R.id.symbolSelectFragment)

        // every symbol starts selected; tapping a row toggles it
        rows(activity, R.id.recycler_view_symbols)
            .filter { it.text(R.id.tv_symbol_title) in all && it.text(R.id.tv_symbol_title) !in listOf("EURUSD", "XAUUSD") }
            .forEach { it.performClick() }
        activity.findViewById<ImageButton>(R.id.btn_save_symbol_select).performClick()

        // Only the two rows left selected remain, with EURUSD ahead of XAUUSD.
        idleMainUntil { currentDestinationId(activity) == R.id.quotesFragment && quoteSymbols(activity) == listOf("EURUSD", "XAUUSD") }
        // the quotes screen's subscription is the new view's alone
        idleMainUntil { storeListeners().size == listeners }
    }

    @Test
    fun arrangedOrderShowsInQuotes() {
        val activity = launchLoggedIn().get()
        idleMainUntil { quoteSymbols(activity) == all }
        toolbar(activity, QuotesFragment.BUTTON_ARRANGE, R.id.symbolArrangeFragment)
        // The arrange screen starts from the same alphabetical order as the quotes list.
        assertEquals(all, rows(activity, R.id.recycler_view_arrange_symbols).map { it.text(R.id.tv_arrange_symbol_name) })

        // what the drag does: XAUUSD from the bottom to the top
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view_arrange_symbols)
        (list.adapter as SymbolArrangeAdapter).moveItem(7, 0)
        activity.findViewById<ImageButton>(R.id.btn_ok_symbol_arrange).performClick()

        // Moving index 7 to 0 gives XAUUSD, AUDUSD, BTCUSD, EURUSD, GBPUSD, US30, USDCHF, USDJPY.
        val arranged = listOf("XAUUSD") + all.dropLast(1)
        idleMainUntil { currentDestinationId(activity) == R.id.quotesFragment && quoteSymbols(activity) == arranged }
        // The order is saved under the current account's string form, the key that visibleSymbols
        // also uses.
        assertEquals(arranged, store.state.savedSymbolOrder[store.state.currentAccount.toString()])

        // A symbol with no quote yet (the connection gone, the app in the background so nothing
        // reconnects) is not arranged, and stays visible.
        store.state.isBackground = true
        WebSocketManager.removeInstance()
        // Runs the main looper's pending work before the US30 quote is dropped.
        shadowOf(Looper.getMainLooper()).idle()
        store.state.quotes.remove("US30")
        toolbar(activity, QuotesFragment.BUTTON_ARRANGE, R.id.symbolArrangeFragment)
        // Minus removes the single US30 entry, so the other seven keep their arranged order.
        assertEquals(arranged - "US30", rows(activity, R.id.recycler_view_arrange_symbols).map { it.text(R.id.tv_arrange_symbol_name) })
        activity.findViewById<ImageButton>(R.id.btn_ok_symbol_arrange).performClick()
        idleMainUntil { currentDestinationId(activity) == R.id.quotesFragment }
        // Sorted before comparing, because only membership is checked here: US30 is still among
        // the visible symbols.
        assertEquals(all, store.state.visibleSymbols[store.state.currentAccount.toString()]!!.sorted())
    }

    @Test
    fun quoteDetailShowsItsSymbolsData() {
        val activity = launchLoggedIn().get()
        idleMainUntil { quoteSymbols(activity) == all }
        quoteRow(activity, "EURUSD").performLongClick()
        // A long press opens the overlay sheet titled with the pressed row's symbol.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.symbol_detail_overlay_container).visibility)
        assertEquals("EURUSD", activity.findViewById<TextView>(R.id.bs_symbol_title).text.toString())

        activity.findViewById<Button>(R.id.bs_btn_details).performClick()
        idleMainUntil { currentDestinationId(activity) == R.id.detailFragment }
        // The root view of the detail screen, so every later field is read from that same screen.
        val detail = activity.findViewById<View>(R.id.tvSymbol).rootView
        assertEquals("EURUSD", detail.text(R.id.tvSymbol))
        assertEquals("Euro vs US Dollar", detail.text(R.id.tvDescription))
        assertEquals("5", detail.text(R.id.tvDigits))
        assertEquals("100000", detail.text(R.id.tvContractSize))
        // The comma is swapped for a dot so that a locale with a decimal comma gives the same
        // text.
        assertEquals("0.01", detail.text(R.id.tvMinVolume).replace(',', '.'))
        assertEquals("3", detail.text(R.id.tvSwapWed))
        assertEquals("0", detail.text(R.id.tvSwapSun))
    }

    @Test
    fun oneClickBuyOpensPositionOnlyWhenUnlocked() {
        val activity = launchLoggedIn().get()
        idleMainUntil { quoteSymbols(activity) == all }
        val panel = activity.findViewById<View>(R.id.layout_one_click)
        // The one-click panel starts hidden.
        assertEquals(View.GONE, panel.visibility)

        // what the drawer's one-click item does
        store.dispatch(Action("SET_ONE_CLICK_TRADE_LOCK", false))
        idleMainUntil { panel.visibility == View.VISIBLE }
        // Sets the switch directly instead of clicking it.
        activity.findViewById<SwitchCompat>(R.id.switch_one_click).isChecked = true

        // With one-click on, rows are found by detail_symbol and carry their own buy button.
        val row = rows(activity, R.id.recycler_view_quotes).first { it.text(R.id.detail_symbol) == "EURUSD" }
        row.findViewById<Button>(R.id.detail_btn_buy).performClick()
        idleMainUntil { store.state.openPositions.any { it.symbol == "EURUSD" && it.isBuyPosition } }
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Besides opening the position, the buy navigates to the new-order screen with the symbol
        // as an argument.
        assertEquals(R.id.newOrderFragment, currentDestinationId(activity))
        assertEquals("EURUSD", navHost.navController.currentBackStackEntry?.arguments?.getString("symbol"))

        store.dispatch(Action("SET_ONE_CLICK_TRADE_LOCK", true))
        // After locking again, going back to the quotes tab must hide the panel once more.
        activity.navigateFromOtherToTab(R.id.quotesFragment)
        idleMainUntil { currentDestinationId(activity) == R.id.quotesFragment }
        idleMainUntil { activity.findViewById<View>(R.id.layout_one_click).visibility == View.GONE }
    }

    @Test
    fun visibilityAndOrderAreKeptPerAccount() {
        val activity = launchLoggedIn().get()
        idleMainUntil { quoteSymbols(activity) == all }
        val mine = store.state.currentAccount.toString()
        // Same server, other login; its string form is a separate key in the per-account maps.
        val other = Account(login = 1002, server = store.state.currentAccount?.server).toString()
        store.state.visibleSymbols[mine] = listOf("AUDUSD", "EURUSD", "GBPUSD", "XAUUSD")
        // Worked case: the saved order lists XAUUSD twice and leaves out AUDUSD and GBPUSD. The
        // expected list is XAUUSD and EURUSD first, with the duplicate shown once, then AUDUSD and
        // GBPUSD alphabetically. BTCUSD, saved for the other account, does not appear.
        store.state.savedSymbolOrder[mine] = listOf("XAUUSD", "EURUSD", "XAUUSD")
        store.state.visibleSymbols[other] = listOf("BTCUSD")
        idleMainUntil { quoteSymbols(activity) == listOf("XAUUSD", "EURUSD", "AUDUSD", "GBPUSD") }

        // another account with nothing saved sees every symbol, alphabetically
        store.state.currentAccount = Account(login = 1003, server = store.state.currentAccount?.server)
        // Switching the current account to a third login with no saved entries brings back the
        // full alphabetical list.
        idleMainUntil { quoteSymbols(activity) == all }
    }
}
