/*
 * Hosts every screen of the navigation graph and keeps the toolbar, bottom tabs and drawer in step
 * with the shown destination and with the store's state. onCreate picks the start destination from
 * whether the store holds a logged-in account, then wires the bottom navigation, the drawer and a
 * destination listener that redraws the chrome on each screen change. The shown fragment supplies
 * its toolbar buttons through ToolbarButtonListener, and the options menu is rebuilt whenever a
 * screen's view is created or the destination changes. A store subscription redraws the equity,
 * connection status and drawer header on every dispatch, and onStop writes the whole state as JSON
 * into the preferences.
 */
package brarorex.nextgen

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

import kotlinx.coroutines.launch

import java.util.Locale

import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.DrawerMenuAdapter
import brarorex.nextgen.ui.fragments.TradeFragment
import brarorex.nextgen.util.PreferencesManager

/**
 * The app's single activity: hosts every screen in nav_host_fragment, the toolbar with the
 * current screen's buttons, the bottom tabs and the drawer.
 */
class MainActivity : AppCompatActivity() {

    /** A toolbar button of the current screen; the menu item's id is [id]. */
    data class ToolbarButton(val id: Int, val iconRes: Int, val contentDescription: String)

    /** Implemented by screens that put buttons in the toolbar. */
    interface ToolbarButtonListener {
        /**
         * Read each time onCreateOptionsMenu runs, so a screen can change its buttons and call
         * invalidateOptionsMenu; each button's id becomes its menu item id.
         */
        fun getToolbarButtons(): List<ToolbarButton>
        /**
         * Receives the id of the tapped button, from both the action view's click listener and
         * regular menu selection.
         */
        fun onToolbarButtonClick(buttonId: Int)
    }

    companion object {
        private const val TAG = "braroRex.MainActivity"
        /**
         * Destinations that get the bottom navigation and the drawer icon; each must also be an
         * item id of the bottom_nav menu, because showChromeFor checks that item by this id.
         */
        private val TAB_DESTINATIONS = setOf(
            R.id.quotesFragment, R.id.chartFragment, R.id.tradeFragment, R.id.historyFragment
        )
        /**
         * On these screens the toolbar equity is hidden and the drawer is locked closed.
         */
        private val AUTH_DESTINATIONS = setOf(
            R.id.initialFragment, R.id.loginFragment, R.id.openDemoFragment,
            R.id.brokerSearchFragment, R.id.brokerInfoFragment
        )
    }

    /**
     * The shared singleton store; every read below goes through store.state, so it always sees the
     * current AppState.
     */
    val store: Store = Store.getInstance()
    /**
     * Holds the menu passed to the latest onCreateOptionsMenu call.
     */
    var toolbarMenu: Menu? = null

    /**
     * Looked up on every access, so it can only be used after setContentView in onCreate.
     */
    private val navHostFragment: NavHostFragment
        get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    private val navController: NavController
        get() = navHostFragment.navController

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toolbar: Toolbar
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var drawerHeader: View
    private lateinit var drawerMenuItems: MutableList<DrawerMenuAdapter.DrawerMenuItem>
    private lateinit var drawerMenuAdapter: DrawerMenuAdapter
    /**
     * The remover returned by store.subscribe; invoked in onDestroy.
     */
    private var unsubscribe: (() -> Unit)? = null
    /**
     * The bitmap last put into the two logo views; compared by reference so the views are only
     * reset when the logo actually changes.
     */
    private var shownLogo: Bitmap? = null

    /** The screens are drawn in the saved language (MainApplication only sets it on the application). */
    override fun attachBaseContext(newBase: Context) {
        // A copy of the configuration gets the saved language; attachBaseContext runs before
        // onCreate, so the first layout inflation already uses it.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(PreferencesManager.getInstance().getLanguage()))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        drawerLayout = findViewById(R.id.drawer_layout)
        bottomNav = findViewById(R.id.bottom_nav)

        // Nobody logged in: the start screen; else the home tabs, whose checker reconnects.
        val graph = navController.navInflater.inflate(R.navigation.nav_graph)
        val loggedIn = store.state.isLoggedIn && store.state.currentAccount != null
        // The start destination must be set before the graph is assigned, because assigning it
        // navigates to the start destination at once.
        graph.setStartDestination(if (loggedIn) R.id.home_graph else R.id.initialFragment)
        navController.graph = graph
        // Reselecting the tab already shown does nothing; any other tab goes through showTab so
        // Quotes stays at the bottom of the back stack. Returning true lets the item show as
        // selected.
        bottomNav.setOnItemSelectedListener { item ->
            if (navController.currentDestination?.id != item.itemId) showTab(item.itemId)
            true
        }

        // Must run before the first showAccountStatus call below, since that reads drawerHeader,
        // which is set here.
        setUpDrawer()
        // If a destination is already current, NavController calls a newly added listener right
        // away, so the start screen also gets its chrome.
        navController.addOnDestinationChangedListener { _, destination, _ -> showChromeFor(destination.id) }
        // The toolbar buttons are the shown screen's, so they are rebuilt once it has its view.
        navHostFragment.childFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                // Registered non-recursively, so only the nav host's direct child screens trigger
                // this; the rebuilt menu then asks the new primary fragment for its buttons.
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                    invalidateOptionsMenu()
                    // The Trade tab's Trades / Net switch lives in the toolbar.
                    if (f is TradeFragment) f.setToolbarTabButtons(findViewById(R.id.toolbar_tab_trades), findViewById(R.id.toolbar_tab_net_trades))
                }
            }, false
        )

        // The listener ignores the state it is passed; showAccountStatus reads store.state itself.
        unsubscribe = store.subscribe { showAccountStatus() }
        showAccountStatus()
        // The logo loads asynchronously; its callback redraws on the UI thread, where
        // showAccountStatus looks the logo up in state.savedLogos.
        store.state.currentAccount?.broker?.id?.let { brokerId ->
            BrokerApiClient.getInstance().loadBrokerLogo(brokerId) { runOnUiThread { showAccountStatus() } }
        }
        // Launched in lifecycleScope, so the checker is cancelled when the activity is destroyed.
        lifecycleScope.launch { runConnectionChecker(this) }
    }

    override fun onStop() {
        super.onStop()
        // The app goes to the background: the state is kept for the next start (MainApplication
        // restores it).
        try {
            // onStop also runs before recreate() completes, so a language change saves the state
            // too; a serialisation error is only logged.
            PreferencesManager.getInstance().setAppStateJson(Gson().toJson(store.state))
        } catch (e: Exception) {
            Log.e(TAG, "Saving the app state failed: ${e.message}")
        }
    }

    override fun onDestroy() {
        // The store is a singleton that outlives this activity (for example across recreate()), so
        // the listener must be removed or it would keep updating the destroyed activity's views.
        unsubscribe?.invoke()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The placeholder menu is inflated first and the screen's buttons are added after it.
        menuInflater.inflate(R.menu.toolbar_placeholder, menu)
        toolbarMenu = menu
        (currentScreen() as? ToolbarButtonListener)?.getToolbarButtons()?.forEach { button ->
            val item = menu.add(Menu.NONE, button.id, Menu.NONE, button.contentDescription)
            item.setIcon(button.iconRes)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // With an action view the item is drawn by that view, whose clicks do not reach
            // onOptionsItemSelected by themselves; the listener below forwards them.
            item.setActionView(R.layout.toolbar_button)
            (item.actionView as ImageButton).apply {
                setImageResource(button.iconRes)
                contentDescription = button.contentDescription
                setOnClickListener { onOptionsItemSelected(item) }
            }
        }
        // True shows the menu even when the screen has no buttons.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Screens that do not implement ToolbarButtonListener fall through to the default
        // handling.
        val screen = currentScreen() as? ToolbarButtonListener ?: return super.onOptionsItemSelected(item)
        screen.onToolbarButtonClick(item.itemId)
        return true
    }

    /**
     * NavHostFragment makes the shown destination's fragment its primary navigation fragment; this
     * is null before the first screen is added.
     */
    private fun currentScreen(): Fragment? = navHostFragment.childFragmentManager.primaryNavigationFragment

    /** Tabs get the bottom navigation and the drawer button; other screens a back button. */
    private fun showChromeFor(destinationId: Int) {
        // For example tradeFragment is a tab: bottom bar and Trades / Net switch shown, drawer
        // icon. loginFragment is an auth screen: no bottom bar, equity hidden, drawer locked, back
        // arrow. initialFragment is an auth screen with no navigation icon at all.
        val isTab = destinationId in TAB_DESTINATIONS
        val isAuth = destinationId in AUTH_DESTINATIONS
        bottomNav.visibility = if (isTab) View.VISIBLE else View.GONE
        if (isTab) bottomNav.menu.findItem(destinationId).isChecked = true
        findViewById<View>(R.id.toolbar_equity_container).visibility = if (isAuth) View.GONE else View.VISIBLE
        findViewById<View>(R.id.toolbar_trade_tabs_container).visibility =
            if (destinationId == R.id.tradeFragment) View.VISIBLE else View.GONE
        drawerLayout.setDrawerLockMode(
            if (isAuth) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED
        )
        when {
            isTab -> {
                toolbar.setNavigationIcon(R.drawable.ic_menu)
                toolbar.navigationContentDescription = getString(R.string.drawer_open)
                toolbar.setNavigationOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
            }
            destinationId == R.id.initialFragment -> toolbar.navigationIcon = null
            else -> {
                toolbar.setNavigationIcon(R.drawable.ic_back)
                toolbar.navigationContentDescription = null
                toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
            }
        }
        // The new screen may have different toolbar buttons, so the menu is rebuilt.
        invalidateOptionsMenu()
    }

    /** Toolbar equity and connection status, drawer header. Called on every store change. */
    private fun showAccountStatus() {
        val state = store.state
        val account = state.currentAccount
        // The equity is formatted in the default locale, which changeLanguage also sets: 1234.5
        // becomes "1234.50" in English and "1234,50" in Turkish.
        findViewById<TextView>(R.id.tv_toolbar_equity).text =
            if (account != null) "${getString(R.string.quotes_equity_label)}: ${"%.2f".format(account.equity)}" else ""
        findViewById<TextView>(R.id.tv_connection_status).setText(
            if (state.isConnected) R.string.connected_status else R.string.disconnected_status
        )
        // The spinner shows only while a logged-in account is waiting for its connection.
        findViewById<ProgressBar>(R.id.connection_progress).visibility =
            if (!state.isConnected && state.isLoggedIn && account != null) View.VISIBLE else View.GONE

        drawerHeader.findViewById<TextView>(R.id.drawer_client_name).text =
            account?.name ?: getString(R.string.not_logged_in)
        drawerHeader.findViewById<TextView>(R.id.drawer_account_login).text = account?.login?.toString() ?: ""
        drawerHeader.findViewById<View>(R.id.drawer_demo_badge).visibility =
            if (account?.isDemoAccount == true) View.VISIBLE else View.GONE
        // A recycled bitmap cannot be drawn, so it counts as no logo and the placeholder is shown.
        val logo = state.savedLogos[account?.broker?.id]?.takeIf { !it.isRecycled }
        if (logo != shownLogo) {
            shownLogo = logo
            for (logoView in listOf(findViewById<ImageView>(R.id.toolbar_broker_logo), drawerHeader.findViewById(R.id.drawer_broker_logo))) {
                if (logo != null) logoView.setImageBitmap(logo) else logoView.setImageResource(R.drawable.ic_logo_placeholder)
            }
        }
    }

    private fun setUpDrawer() {
        val list = findViewById<ListView>(R.id.nav_view)
        // Inflated against the list for its layout params but not attached; addHeaderView attaches
        // it.
        drawerHeader = LayoutInflater.from(this).inflate(R.layout.drawer_header, list, false)
        // The header is not selectable, and it shifts the list positions of the menu items by
        // headerViewsCount.
        list.addHeaderView(drawerHeader, null, false)
        drawerMenuItems = DrawerMenuAdapter.createDefaultMenuItems(this)
        drawerMenuAdapter = DrawerMenuAdapter(this, drawerMenuItems)
        list.adapter = drawerMenuAdapter
        showOneClickItem()
        // With one header, tapping the first menu item gives position 1, which becomes index 0 of
        // drawerMenuItems.
        list.setOnItemClickListener { _, _, position, _ ->
            onDrawerItemClick(position - list.headerViewsCount)
        }
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                // A login replaces the whole state (one-click locked again), so the item follows it.
                showOneClickItem()
                showAccountStatus()
            }
        })
    }

    private fun onDrawerItemClick(position: Int) {
        drawerLayout.closeDrawer(GravityCompat.START)
        // An item id not listed here only closes the drawer.
        when (drawerMenuItems[position].id) {
            R.id.menu_manage_accounts -> navigateFromTabToOther(R.id.accountListFragment)
            R.id.menu_one_click_trade -> toggleOneClickTrade()
            R.id.menu_open_demo -> navigateFromTabToOther(R.id.openDemoFragment)
            R.id.menu_change_password -> navigateFromTabToOther(R.id.changePasswordFragment)
            // Trades and History are tabs, so they return to the tab instead of opening a new
            // screen.
            R.id.menu_trades -> navigateFromOtherToTab(R.id.tradeFragment)
            R.id.menu_history -> navigateFromOtherToTab(R.id.historyFragment)
            R.id.menu_journal -> navigateFromTabToOther(R.id.journalFragment)
            R.id.menu_about -> navigateFromTabToOther(R.id.aboutFragment)
            R.id.menu_language -> chooseLanguage()
        }
    }

    private fun showOneClickItem() {
        // Relies on createDefaultMenuItems including a menu_one_click_trade item.
        val position = drawerMenuItems.indexOfFirst { it.id == R.id.menu_one_click_trade }
        val locked = store.state.oneClickTradeLocked
        drawerMenuAdapter.updateItem(
            position, drawerMenuItems[position].copy(
                title = getString(if (locked) R.string.menu_one_click_trade_locked else R.string.menu_one_click_trade_unlocked),
                iconResId = if (locked) R.drawable.ic_lock else R.drawable.ic_lock_open
            )
        )
    }

    private fun toggleOneClickTrade() {
        try {
            // The new value is the negation of the store's current one, so repeated taps
            // alternate.
            val locked = !store.state.oneClickTradeLocked
            store.dispatch(Action("SET_ONE_CLICK_TRADE_LOCK", locked))
            // Redrawn at once, because the drawer's own refresh only happens when it opens.
            showOneClickItem()
            Toast.makeText(
                this,
                if (locked) R.string.one_click_trade_locked_msg else R.string.one_click_trade_unlocked_msg,
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Log.e(TAG, "Toggling one-click trade failed", e)
            Toast.makeText(this, R.string.error_toggling_one_click_trade, Toast.LENGTH_SHORT).show()
        }
    }

    private fun chooseLanguage() {
        // Codes and names are index-aligned; the tapped index picks both.
        val codes = arrayOf("en", "tr")
        val names = arrayOf(getString(R.string.language_english), getString(R.string.language_turkish))
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_language)
            .setItems(names) { _, which -> changeLanguage(codes[which], names[which]) }
            .show()
    }

    /** Saves the language, puts it in the state and redraws the screens in it. */
    private fun changeLanguage(code: String, name: String) {
        try {
            // Saved first, so the attachBaseContext that recreate() triggers reads the new
            // language.
            PreferencesManager.getInstance().setLanguage(code)
            store.dispatch(Action("SET_LANGUAGE", code))
            val locale = Locale(code)
            Locale.setDefault(locale)
            val config = Configuration(application.resources.configuration)
            config.setLocale(locale)
            @Suppress("DEPRECATION")
            application.resources.updateConfiguration(config, application.resources.displayMetrics)
            Toast.makeText(
                this, createConfigurationContext(config).getString(R.string.language_changed_to, name), Toast.LENGTH_SHORT
            ).show()
            // Recreation runs attachBaseContext with the new language, onStop saves the state and
            // onDestroy removes the store listener.
            recreate()
        } catch (e: Exception) {
            Log.e(TAG, "Changing the language failed", e)
            Toast.makeText(this, R.string.error_changing_language, Toast.LENGTH_SHORT).show()
        }
    }

    /** Leaves a screen outside the tabs for the bottom-navigation tab [tabId]. */
    fun navigateFromOtherToTab(tabId: Int) {
        // Back to the tab where it is on the back stack; else the bottom navigation opens it.
        if (!navController.popBackStack(tabId, false)) {
            // popBackStack returns false when tabId is not on the back stack, for example Trades
            // chosen from the drawer while the stack holds only Quotes and a drawer screen.
            showTab(tabId)
        }
    }

    /** A tab above the first one (Quotes), which stays at the bottom of the back stack. */
    private fun showTab(tabId: Int) {
        // Example: Quotes then Chart pops to Quotes and leaves Quotes, Chart; then Trade leaves
        // Quotes, Trade, so Back returns to Quotes. Choosing Quotes pops it too and leaves a
        // single Quotes; single-top avoids a duplicate copy.
        val options = NavOptions.Builder()
            .setLaunchSingleTop(true)
            .setPopUpTo(R.id.quotesFragment, tabId == R.id.quotesFragment)
            .build()
        navController.navigate(tabId, null, options)
    }

    /** Opens [destId], a screen outside the tabs, from a tab. */
    fun navigateFromTabToOther(destId: Int, args: Bundle? = null) {
        // Slides forward on the way in and backward when popped.
        val options = NavOptions.Builder()
            .setEnterAnim(R.anim.slide_in_right)
            .setExitAnim(R.anim.slide_out_left)
            .setPopEnterAnim(R.anim.slide_in_left)
            .setPopExitAnim(R.anim.slide_out_right)
            .build()
        navController.navigate(destId, args, options)
    }

    /**
     * versionName can be null, which becomes an empty string.
     */
    fun getCurrentAppVersion(): String =
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    /** A tap (down and up) at window coordinates x, y. */
    fun simulateTapAt(x: Float, y: Float) {
        // Both events share one down time and the up follows 50 ms later; they go through the
        // activity's dispatchTouchEvent to whatever view is at x, y, and are recycled back to the
        // event pool afterwards.
        val time = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0)
        val up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0)
        dispatchTouchEvent(down)
        dispatchTouchEvent(up)
        down.recycle()
        up.recycle()
    }
}
