package brarorex.nextgen

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.ui.adapter.DrawerMenuAdapter
import brarorex.nextgen.ui.fragments.QuotesFragment
import brarorex.nextgen.util.PreferencesManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val main = shadowOf(Looper.getMainLooper())

    @After
    fun closeSocket() {
        WebSocketManager.removeInstance()
    }

    /** Runs the main looper, its clock in step with real time (the checker's delays), until [condition] holds. */
    private fun runUntil(capMs: Long = 60_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + capMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met within $capMs ms" }
            main.idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun clickDrawerItem(activity: MainActivity, itemId: Int) {
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        main.idle()
        val list = activity.findViewById<ListView>(R.id.nav_view)
        val position = (list.headerViewsCount until list.adapter.count)
            .first { (list.adapter.getItem(it) as DrawerMenuAdapter.DrawerMenuItem).id == itemId }
        list.performItemClick(null, position, 0)
        main.idle()
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTheStartScreenWhenNobodyIsLoggedIn() {
        // A saved state that doesn't parse leaves the default state: nobody logged in.
        startOfTest()
        PreferencesManager.getInstance().setAppStateJson("not json")
        val activity = launchApp().get()
        assertEquals(R.id.initialFragment, currentDestinationId(activity))
        assertEquals("Open a demo account", text(activity, R.id.option_demo))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_nav).visibility)
        activity.findViewById<View>(R.id.option_existing).performClick()
        main.idle()
        assertEquals(R.id.loginFragment, currentDestinationId(activity))
    }

    @Test
    fun startShowsTheHomeTabsToolbarAndDrawerAfterASavedLogin() {
        val activity = launchLoggedIn().get()
        assertEquals(R.id.quotesFragment, currentDestinationId(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_nav).visibility)
        runUntil { text(activity, R.id.tv_toolbar_equity) == "Equity: " + "%.2f".format(activity.store.state.currentAccount!!.equity) }
        assertEquals("Connected", text(activity, R.id.tv_connection_status))
        assertEquals("Demo Trader", text(activity, R.id.drawer_client_name))
        assertEquals("1001", text(activity, R.id.drawer_account_login))
    }

    @Test
    fun drawerItemsOpenTheirScreensAndBackReturnsToTheTab() {
        val activity = launchLoggedIn().get()
        val targets = listOf(
            R.id.menu_manage_accounts to R.id.accountListFragment, R.id.menu_open_demo to R.id.openDemoFragment,
            R.id.menu_change_password to R.id.changePasswordFragment, R.id.menu_journal to R.id.journalFragment,
            R.id.menu_about to R.id.aboutFragment, R.id.menu_trades to R.id.tradeFragment,
            R.id.menu_history to R.id.historyFragment
        )
        for ((item, destination) in targets) {
            clickDrawerItem(activity, item)
            assertEquals(activity.resources.getResourceEntryName(item), destination, currentDestinationId(activity))
            activity.onBackPressedDispatcher.onBackPressed()
            main.idle()
            assertEquals(R.id.quotesFragment, currentDestinationId(activity))
        }
    }

    @Test
    fun oneClickItemTogglesTheLockItsTitleAndTheQuotesPanel() {
        val activity = launchLoggedIn().get()
        val store = activity.store
        clickDrawerItem(activity, R.id.menu_one_click_trade)
        assertFalse(store.state.oneClickTradeLocked)
        assertEquals("One-click trading unlocked", ShadowToast.getTextOfLatestToast())
        val list = activity.findViewById<ListView>(R.id.nav_view)
        assertTrue((0 until list.childCount).any {
            (list.getChildAt(it).findViewById<TextView>(R.id.drawer_item_title))?.text == "One-click trading (unlocked)"
        })
        runUntil { activity.findViewById<View>(R.id.layout_one_click).visibility == View.VISIBLE }
        val oneClick = activity.findViewById<SwitchCompat>(R.id.switch_one_click)
        oneClick.isChecked = true
        clickDrawerItem(activity, R.id.menu_one_click_trade)
        assertTrue(store.state.oneClickTradeLocked)
        runUntil { activity.findViewById<View>(R.id.layout_one_click).visibility == View.GONE }
        // Locking also turns one-click trading off.
        assertFalse(oneClick.isChecked)
    }

    @Test
    fun toolbarButtonsOfTheTabReachTheirScreens() {
        val activity = launchLoggedIn().get()
        activity.toolbarMenu!!.findItem(QuotesFragment.BUTTON_ADD).actionView!!.performClick()
        main.idle()
        assertEquals(R.id.symbolSelectFragment, currentDestinationId(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        main.idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tradeFragment
        main.idle()
        assertEquals(R.id.tradeFragment, currentDestinationId(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar_trade_tabs_container).visibility)
        val net = activity.findViewById<Button>(R.id.toolbar_tab_net_trades)
        net.performClick()
        assertEquals(activity.getColor(R.color.text_primary), net.currentTextColor)
    }

    @Test
    fun languageChosenInTheDrawerIsSavedAndAppliedNowAndAtTheNextStart() {
        val controller = launchLoggedIn()
        clickDrawerItem(controller.get(), R.id.menu_language)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        main.idle()
        assertEquals("tr", PreferencesManager.getInstance().getLanguage())
        assertEquals("tr", controller.get().store.state.language)
        val menu = controller.get().findViewById<BottomNavigationView>(R.id.bottom_nav).menu
        assertEquals("Fiyatlar", menu.findItem(R.id.quotesFragment).title.toString())
        controller.pause().stop().destroy()
        WebSocketManager.removeInstance()
        val next = launchApp().get()
        assertEquals("Fiyatlar", next.findViewById<BottomNavigationView>(R.id.bottom_nav).menu.findItem(R.id.quotesFragment).title.toString())
        assertEquals("tr", next.store.state.language)
        // The screens follow, not only the shell.
        next.openTab(R.id.tradeFragment)
        assertTrue(rowText(next.screen().requireView()).contains("Bakiye:"))
    }

    @Test
    fun checkerReconnectsAfterADropButLeavesTheSocketClosedInBackground() {
        val controller = launchLoggedIn()
        val store = controller.get().store
        val dropped = WebSocketManager.instance!!
        dropped.disconnect()
        assertFalse(store.state.isConnected)
        runUntil { store.state.isConnected }
        assertNotSame(dropped, WebSocketManager.instance)

        controller.pause().stop()
        runUntil { store.state.isBackground }
        assertFalse(store.state.isConnected)
        main.idleFor(Duration.ofSeconds(45))
        Thread.sleep(500)
        main.idle()
        assertFalse(store.state.isConnected)
        controller.start().resume()
        runUntil { store.state.isConnected }
    }

    @Test
    fun stateSavedOnStopComesBackAtTheNextStart() {
        val controller = launchLoggedIn()
        clickDrawerItem(controller.get(), R.id.menu_one_click_trade)
        controller.pause().stop().destroy()
        WebSocketManager.removeInstance()
        val next = launchApp().get()
        assertEquals(R.id.quotesFragment, currentDestinationId(next))
        assertEquals(1001L, next.store.state.currentAccount?.login)
        assertFalse(next.store.state.oneClickTradeLocked)
        runUntil { next.store.state.isConnected }
    }
}
