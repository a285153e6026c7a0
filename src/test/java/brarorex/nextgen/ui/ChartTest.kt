/*
 * Runs the chart tab inside a logged-in MainActivity and inspects the chart WebView through
 * Robolectric shadows. openChartTab waits until more than one candle has loaded, webView takes the
 * chart container's first child, and bridge invokes the page's AndroidBridge methods by
 * reflection, so tests can read bars, symbol, interval and theme and can trigger interval or range
 * changes. store and chart are getters, so they always follow the AppState that resetState
 * installs before each test.
 */
package brarorex.nextgen.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout

import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.currentDestinationId
import brarorex.nextgen.idleMainUntil
import brarorex.nextgen.launchLoggedIn
import brarorex.nextgen.storeListeners
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.fragments.ChartFragment
import brarorex.nextgen.util.PreferencesManager

/**
 * J12 through MainActivity against the stand-in trade server. Robolectric runs no JavaScript, so
 * the tests call the page's bridge (AndroidBridge) as tv/index.html does.
 */
@RunWith(RobolectricTestRunner::class)
class ChartTest {
    private val store get() = Store.getInstance()
    private val chart get() = store.state.chart

    @Before
    fun resetState() {
        store.state = AppState()
    }

    @After
    fun closeSocket() {
        // Drops the manager created during the logged-in launch, so the next test starts with a
        // new one.
        WebSocketManager.removeInstance()
    }

    private fun openChartTab(): MainActivity {
        val activity = launchLoggedIn().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.chartFragment
        // More than one candle is required because the bridge hands the page every candle except
        // the last.
        idleMainUntil { currentDestinationId(activity) == R.id.chartFragment && chart.history.size > 1 && !store.state.isChartLoading }
        return activity
    }

    private fun webView(activity: MainActivity) =
        activity.findViewById<FrameLayout>(R.id.chart_container).getChildAt(0) as WebView

    /** Calls a method of the page's AndroidBridge as the page's JavaScript would. */
    private fun bridge(activity: MainActivity, method: String, vararg args: Any): Any? {
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge")
        // Picks the first declared method with that name and makes it callable whatever its
        // visibility, then passes args as given.
        val m = bridge.javaClass.declaredMethods.first { it.name == method }
        m.isAccessible = true
        return m.invoke(bridge, *args)
    }

    private fun bars(activity: MainActivity) =
        JSONArray(bridge(activity, "getBarsJSON", chart.symbol, 0L, 0L, "60") as String)

    @Test
    fun chartTabShowsServerHistoryThroughTheBridge() {
        val activity = openChartTab()
        assertTrue(shadowOf(webView(activity)).lastLoadedUrl.startsWith("file:///android_asset/tv/index.html?lang="))
        assertEquals("EURUSD", bridge(activity, "getSelectedSymbol"))
        assertEquals(60, bridge(activity, "getInterval"))
        assertEquals(100000, bridge(activity, "getPriceScale"))

        // every candle but the live last one, in ms, an hour apart, at EURUSD's prices
        val bars = bars(activity)
        assertEquals(chart.history.size - 1, bars.length())
        val last = bars.getJSONObject(bars.length() - 1)
        // Bar times are candle timestamps times 1000, so 3,600,000 ms between the last two bars
        // means one hour at interval 60.
        assertEquals(chart.history[bars.length() - 1].timestamp * 1000, last.getLong("time"))
        assertEquals(3_600_000L, last.getLong("time") - bars.getJSONObject(bars.length() - 2).getLong("time"))
        assertTrue(last.getDouble("close") in 0.9..1.3)

        // the live last candle reaches the page from the quotes
        idleMainUntil { shadowOf(webView(activity)).lastEvaluatedJavascript?.contains("_onRealtimeCallback") == true }

        // back from the Quotes tab, the chart's subscription is the new view's alone
        val listeners = storeListeners().size
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        tabs.selectedItemId = R.id.quotesFragment
        idleMainUntil { currentDestinationId(activity) == R.id.quotesFragment }
        tabs.selectedItemId = R.id.chartFragment
        // The count returns to its value from before leaving, so the old view's subscription was
        // removed when the new view added its own.
        idleMainUntil { currentDestinationId(activity) == R.id.chartFragment && storeListeners().size == listeners }
    }

    @Test
    fun symbolAndIntervalChangesReloadHistory() {
        val activity = openChartTab()
        activity.onOptionsItemSelected(activity.toolbarMenu!!.findItem(ChartFragment.BUTTON_CURRENCY))
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The item index comes from the store's symbol list, which requires the picker to list
        // symbols in that same order.
        shadowOf(picker).clickOnItem(store.state.symbols.indexOfFirst { it.symbol == "XAUUSD" })
        idleMainUntil { chart.symbol == "XAUUSD" && chart.history.size > 1 && !store.state.isChartLoading }
        // A close above 1000 shows that the bars now come from XAUUSD rather than EURUSD.
        assertTrue(bars(activity).getJSONObject(0).getDouble("close") > 1000)

        bridge(activity, "setInterval", "240")
        idleMainUntil { chart.interval == 240 && chart.history.size > 1 && !store.state.isChartLoading }
        val bars = bars(activity)
        // At interval 240, bars are 4 x 3,600,000 = 14,400,000 ms apart.
        assertEquals(4 * 3_600_000L, bars.getJSONObject(1).getLong("time") - bars.getJSONObject(0).getLong("time"))

        activity.onOptionsItemSelected(activity.toolbarMenu!!.findItem(ChartFragment.BUTTON_REFRESH))
        // Refresh sets the loading flag synchronously, before any reply arrives.
        assertTrue(store.state.isChartLoading)
        idleMainUntil { !store.state.isChartLoading }

        // older history when the page scrolls to the start of what is loaded
        val from = chart.from
        // The page reports its visible range in milliseconds, starting exactly at the first loaded
        // second, and the chart must answer with older candles that lower chart.from.
        bridge(activity, "onVisibleRangeChanged", from * 1000, (from + 3600) * 1000)
        idleMainUntil { chart.from < from && !store.state.isChartLoading }
    }

    @Test
    fun buyFromTheChartOpensAPosition() {
        val activity = openChartTab()
        activity.onOptionsItemSelected(activity.toolbarMenu!!.findItem(ChartFragment.BUTTON_TRANSACT))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linear_transact_layout).visibility)
        activity.findViewById<Button>(R.id.btn_buy).performClick()
        idleMainUntil { store.state.openPositions.any { it.symbol == "EURUSD" && it.isBuyPosition } }
        // Besides opening the position, the buy leaves navigation on the new order screen.
        assertEquals(R.id.newOrderFragment, currentDestinationId(activity))
    }

    @Test
    fun themeButtonTogglesThemeAndIcon() {
        val activity = openChartTab()
        val before = bridge(activity, "getTheme")
        activity.onOptionsItemSelected(activity.toolbarMenu!!.findItem(ChartFragment.BUTTON_THEME))
        // The expected theme is the opposite of the one read before the click, so the test holds
        // whichever theme the preferences start with.
        val after = if (before == "dark") "light" else "dark"
        assertTrue(shadowOf(webView(activity)).lastEvaluatedJavascript.contains("changeTheme('$after')"))
        assertEquals(after, bridge(activity, "getTheme"))
        assertEquals(after, PreferencesManager.getInstance().getTheme())
        val icon = if (after == "dark") R.drawable.ic_dark_mode else R.drawable.ic_light_mode
        // Icons are compared by the resource id each drawable was created from, and the wait
        // allows the menu icon to change after the click.
        val expected = shadowOf(activity.getDrawable(icon)).createdFromResId
        idleMainUntil { shadowOf(activity.toolbarMenu!!.findItem(ChartFragment.BUTTON_THEME).icon).createdFromResId == expected }
    }

    @Test
    fun chartFromQuotesOnTheRestoredChartSymbolKeepsIt() {
        val activity = launchLoggedIn().get()
        // Set before navigating, so the navigation argument names the symbol the chart already
        // has.
        chart.symbol = "EURUSD" // as restored from an earlier run's saved state
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // what the quote sheet's Chart button does
        navHost.navController.navigate(R.id.action_quotes_to_chart, Bundle().apply { putString("symbol", "EURUSD") })
        idleMainUntil { currentDestinationId(activity) == R.id.chartFragment }
        assertEquals("EURUSD", bridge(activity, "getSelectedSymbol"))
        // Navigating to that same symbol must still load history rather than leave the chart empty
        // or loading.
        idleMainUntil { chart.history.size > 1 && !store.state.isChartLoading }
    }
}
