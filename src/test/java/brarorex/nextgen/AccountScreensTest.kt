/*
 * Robolectric tests that drive MainActivity through login, broker search and info, demo account
 * creation, saved accounts, password change, the journal and the about screen, against servers
 * started by TestServers. Each test resets the singleton Store to a fresh AppState, then launches
 * either at the start screen or already logged in. It keeps the controller so tearDown can destroy
 * the activity and release WebSocketManager. The helpers find the current fragment inside the
 * NavHostFragment and wait with until, which advances the main looper's clock in steps while
 * polling. Every test waits for a destination before reading its views.
 */
package brarorex.nextgen

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.model.Account
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.DrawerMenuAdapter
import brarorex.nextgen.util.PreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs J2-J6 and J19-J21 through MainActivity against the stand-in portal and trade server. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    /**
     * The Store is a singleton shared by every test, which is why setUp replaces its state.
     */
    private val store = Store.getInstance()
    private lateinit var activity: MainActivity
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        TestServers.ensureStarted()
        // A fresh state, so no login, current account or saved logo carries over from an earlier
        // test.
        store.state = AppState()
    }

    @After
    fun tearDown() {
        // the screens' store subscribers stay behind unless their activity goes
        controller?.pause()?.stop()?.destroy()
        // Runs after the activity is destroyed, so no screen still uses the socket manager when it
        // is dropped.
        WebSocketManager.removeInstance()
    }

    // ---- helpers ----

    private fun fragment(): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    /**
     * The view type is inferred from the call site, for example v<EditText>(id), and the lookup is
     * in the current destination's view.
     */
    private fun <T : View> v(id: Int): T = fragment().requireView().findViewById(id)

    /** Picks the drawer item [menuId], which opens [destId]. */
    private fun drawer(menuId: Int, destId: Int) {
        val list = activity.findViewById<ListView>(R.id.nav_view)
        // first throws when no drawer item has the id, which fails the test at once.
        val position = (0 until list.adapter.count)
            .first { (list.adapter.getItem(it) as? DrawerMenuAdapter.DrawerMenuItem)?.id == menuId }
        // performItemClick with a null view still calls the list's item click listener for that
        // position.
        list.performItemClick(null, position, 0)
        waitFor(destId)
    }

    /** The start screen's option [optionId], which opens [destId]. */
    private fun start(optionId: Int, destId: Int) {
        // The controller is stored before any step can fail, so tearDown can always destroy the
        // activity.
        activity = launchApp().also { controller = it }.get()
        waitFor(R.id.initialFragment)
        click(optionId)
        waitFor(destId)
    }

    /** Waits until [destId] is shown: its fragment is the current one and has its view. */
    private fun waitFor(destId: Int) = until {
        val destination = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination as? FragmentNavigator.Destination
        // All three checks are needed, because the nav controller's destination can change before
        // the matching fragment is the primary one and has its view.
        destination?.id == destId && fragment().javaClass.name == destination.className && fragment().view != null
    }

    private fun type(id: Int, text: String) = v<EditText>(id).setText(text)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper, its clock moving on by [stepMs] (the login delay, animations), until
     * [condition] holds. A step of 0 polls without pause: a reply's response code is only in the
     * store until the next 100 ms tick of code 2, so the screen must see it before then.
     */
    private fun until(timeoutMs: Long = 10_000, stepMs: Long = 50, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The timeout is real time, not looper time, so a condition stepping the clock forward
            // still fails after about ten seconds.
            if (System.currentTimeMillis() > deadline) throw AssertionError("Condition not met within $timeoutMs ms")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // The short real sleep lets the network threads deliver their replies. It is skipped
            // when stepMs is 0.
            if (stepMs > 0) Thread.sleep(10)
        }
    }

    private fun click(id: Int) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // button that was never wired.
        assertTrue(v<View>(id).performClick())
        idle()
    }

    private fun clipText(): String =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun startLogin() {
        start(R.id.option_existing, R.id.loginFragment)
        // The login screen is ready only once the broker's title has arrived from the portal.
        until { v<TextView>(R.id.login_broker_title).text == "Dinami Markets" }
    }

    private fun loginButton() = v<Button>(R.id.login_button)

    /** The broker's logo from the portal is the one [id] shows. */
    private fun showsBrokerLogo(id: Int) =
        store.state.savedLogos["1"]?.let { (v<ImageView>(id).drawable as? BitmapDrawable)?.bitmap === it } == true

    // ---- J2, J4: login screen ----

    @Test
    fun loginScreenChoosesBrokerAndServerAndEnablesLoginOnlyWhenComplete() {
        startLogin()
        val servers = v<Spinner>(R.id.server_spinner)
        // The broker offers two servers and the first one is preselected.
        assertEquals(2, servers.count)
        assertEquals("Dinami-Demo", servers.selectedItem)
        // The logo check compares identity, so the ImageView must hold the exact bitmap stored
        // under key "1", not just an equal image.
        until { showsBrokerLogo(R.id.login_logo) }
        assertFalse(loginButton().isEnabled)
        type(R.id.login_input, "1001")
        assertFalse(loginButton().isEnabled)
        // A password made only of spaces counts as empty.
        type(R.id.password_input, "   ")
        assertFalse(loginButton().isEnabled)
        type(R.id.password_input, "demo123")
        assertTrue(loginButton().isEnabled)
        // Clearing the login disables the button again, so both fields are checked on every edit.
        type(R.id.login_input, "")
        assertFalse(loginButton().isEnabled)
    }

    @Test
    fun loginWithWrongPasswordToastsTheServerErrorThenTheRightOneLogsInAndSaves() {
        startLogin()
        type(R.id.login_input, "1001")
        type(R.id.password_input, "wrong")
        click(R.id.login_button)
        // The toast comes after the server's reply, hence the wait.
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Login failed") == true }
        // The button comes back enabled with its normal label once the attempt ends.
        until { loginButton().isEnabled && loginButton().text == "Login" }
        assertEquals(R.id.loginFragment, currentDestinationId(activity))

        type(R.id.password_input, "demo123")
        click(R.id.login_button)
        until { store.state.isLoggedIn && currentDestinationId(activity) != R.id.loginFragment }
        assertEquals(1001L, store.state.currentAccount?.login)
        // the activity's and the home tab's subscriptions: the login screen's ended with it
        waitFor(R.id.quotesFragment)
        until { storeListeners().size == 2 }
        // The account is saved together with its password.
        assertTrue(PreferencesManager.getInstance().getSavedAccounts().any { it.login == 1001L && it.password == "demo123" })
    }

    // ---- J3: broker search and info ----

    @Test
    fun brokerSearchListsTheBrokerShowsItsInfoAndHandsItToLogin() {
        startLogin()
        click(R.id.logo_box)
        waitFor(R.id.brokerSearchFragment)
        val list = v<RecyclerView>(R.id.broker_list)
        // Waits both for the adapter to have the one broker and for its row to be laid out.
        until { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Dinami Markets", row.findViewById<TextView>(R.id.broker_name).text)

        row.findViewById<View>(R.id.info_button).performClick()
        waitFor(R.id.brokerInfoFragment)
        assertEquals("Dinami Markets", v<TextView>(R.id.name_value).text)
        assertEquals("Active", v<TextView>(R.id.status_value).text)
        for (id in listOf(R.id.company_name_value, R.id.registration_country_value, R.id.company_address_value, R.id.type_value)) {
            assertTrue(v<TextView>(id).text.isNotEmpty())
        }
        click(R.id.website_container)
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertTrue(web.dataString!!.startsWith("http"))
        click(R.id.contact_email_container)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + v<TextView>(R.id.contact_email_value).text, mail.dataString)
        // a device without an e-mail app: a toast, no crash
        shadowOf(activity.application).checkActivities(true)
        click(R.id.contact_email_container)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurred"))
        shadowOf(activity.application).checkActivities(false)

        click(R.id.btn_back)
        waitFor(R.id.brokerSearchFragment)
        until { v<RecyclerView>(R.id.broker_list).childCount == 1 }
        // The row's login button returns to the login screen with this broker and its first server
        // chosen.
        v<RecyclerView>(R.id.broker_list).getChildAt(0).findViewById<View>(R.id.btn_login).performClick()
        waitFor(R.id.loginFragment)
        until { v<TextView>(R.id.login_broker_title).text == "Dinami Markets" }
        assertEquals("Dinami-Demo", v<Spinner>(R.id.server_spinner).selectedItem)
    }

    // ---- J6: open a demo account ----

    private fun fillDemoForm(first: String, last: String, email: String, phone: String) {
        type(R.id.et_first_name, first)
        type(R.id.et_last_name, last)
        type(R.id.et_email, email)
        type(R.id.et_phone_number, phone)
        v<Spinner>(R.id.spinner_leverage).setSelection(0)
        v<Spinner>(R.id.spinner_deposit).setSelection(1)
        // idle runs the spinners' selection callbacks, which the form's checks depend on.
        idle()
    }

    private fun status() = v<TextView>(R.id.tv_status_message)

    @Test
    fun demoFormRejectsShortNamesBadContactsAndMissingTerms() {
        // from the drawer, with the brokers already in the store
        activity = launchLoggedIn().also { controller = it }.get()
        drawer(R.id.menu_open_demo, R.id.openDemoFragment)
        until { v<Spinner>(R.id.spinner_server).count == 2 }
        val register = v<Button>(R.id.btn_register)
        val terms = v<SwitchCompat>(R.id.cb_accept_terms)
        fillDemoForm("Ann", "Lee", "ann@example.com", "+971 50 123 4567")
        // Every field is valid, but the terms are not yet accepted.
        assertFalse(register.isEnabled)
        // terms are checked first when Register is pressed
        register.performClick()
        assertEquals("Please accept Terms & Conditions", status().text)
        terms.isChecked = true
        assertTrue(register.isEnabled)
        // Each bad value alone disables Register and restoring it enables it again, which shows
        // each field is checked on its own. For example, "A" is too short for a first name.
        for ((id, bad) in listOf(R.id.et_first_name to "A", R.id.et_last_name to "B", R.id.et_email to "ann@", R.id.et_phone_number to "12")) {
            val good = v<EditText>(id).text.toString()
            type(id, bad)
            assertFalse("$bad accepted", register.isEnabled)
            type(id, good)
            assertTrue(register.isEnabled)
        }
        type(R.id.et_email, "ann@")
        register.performClick()
        assertEquals("Valid email is required", status().text)
    }

    @Test
    fun openDemoCreatesTheAccountCopiesItAndLogsInAsIt() {
        start(R.id.option_demo, R.id.openDemoFragment)
        until { v<Spinner>(R.id.spinner_server).count == 2 }
        fillDemoForm("Ann", "Lee", "ann.lee@example.com", "+971 50 123 4567")
        v<SwitchCompat>(R.id.cb_accept_terms).isChecked = true
        click(R.id.btn_register)
        until { v<View>(R.id.layout_results).visibility == View.VISIBLE }
        val login = v<TextView>(R.id.tv_login).text.toString()
        val master = v<TextView>(R.id.tv_master_password).text.toString()
        // The server fills in a login number and both passwords.
        assertTrue(login.toLong() > 0 && master.isNotEmpty() && v<TextView>(R.id.tv_investor_password).text.isNotEmpty())
        assertEquals(View.GONE, v<View>(R.id.register_layout).visibility)

        click(R.id.btn_copy_clipboard)
        // The copied text starts with the login line followed by the main password line.
        assertTrue(clipText().startsWith("Login: $login\nMain Password: $master\n"))

        click(R.id.btn_proceed_login)
        until { store.state.isLoggedIn && store.state.currentAccount?.login == login.toLong() }
        assertTrue(PreferencesManager.getInstance().getSavedAccounts().any { it.login == login.toLong() })
    }

    // ---- J5: saved accounts ----

    private fun rows() = v<RecyclerView>(R.id.login_list_recycler)

    private fun row(login: Long): View {
        val list = rows()
        // Matches on the login followed by a space, so login 1001 does not also match a row for
        // 10010.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.login_subtitle).text.startsWith("$login ") }
    }

    @Test
    fun savedAccountsSwitchRemoveAndAdd() {
        activity = launchLoggedIn().also { controller = it }.get()
        val current = store.state.currentAccount!!
        // Saves a second account through the store, on the current account's broker and server.
        store.dispatch(Action("SAVE_LOGIN", Account(login = 1002, name = "Live Trader", password = "live456",
            broker = current.broker, server = current.server)))
        drawer(R.id.menu_manage_accounts, R.id.accountListFragment)
        until { rows().childCount == 2 }
        assertEquals("Live Trader", row(1002).findViewById<TextView>(R.id.login_client_name).text)

        // the account in use cannot be removed
        row(1001).findViewById<View>(R.id.login_remove).performClick()
        // The account in use can only be refused with a toast, and no dialog appears.
        assertEquals(activity.getString(R.string.cannot_delete_current_account), ShadowToast.getTextOfLatestToast())

        // pick one: logged in as it, the broker's logo still at hand
        until { store.state.savedLogos["1"] != null }
        row(1002).performClick()
        waitFor(R.id.quotesFragment)
        assertTrue(store.state.savedLogos["1"] != null)
        // The account's balance arrives from the server after the switch, so it is awaited as
        // well.
        until { store.state.currentAccount?.login == 1002L && store.state.currentAccount?.balance == 5000.0 }

        drawer(R.id.menu_manage_accounts, R.id.accountListFragment)
        until { rows().childCount == 2 }
        row(1001).findViewById<View>(R.id.login_remove).performClick()
        // Removing another account needs confirmation in a dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { rows().childCount == 1 }
        // The removal reaches the saved preferences, not just the list.
        assertEquals(listOf(1002L), PreferencesManager.getInstance().getSavedAccounts().map { it.login })

        // add: the login screen, its broker already chosen from the brokers in the store
        click(R.id.btn_add_login)
        waitFor(R.id.loginFragment)
        until { v<TextView>(R.id.login_broker_title).text == "Dinami Markets" }
    }

    // ---- J19: change password ----

    private fun changePassword(type: Int, current: String, new: String, confirm: String = new) {
        // Index 0 is the master password and 1 the investor password. The hint is awaited because
        // it changes only when the selection callback runs.
        v<Spinner>(R.id.password_type_spinner).setSelection(type)
        val hint = activity.getString(if (type == 0) R.string.current_master_password_hint else R.string.current_investor_password_hint)
        until { v<EditText>(R.id.current_password).hint == hint }
        type(R.id.current_password, current)
        type(R.id.new_password, new)
        type(R.id.confirm_password, confirm)
        click(R.id.btn_submit)
    }

    @Test
    fun changePasswordChecksTheFormThenChangesAtTheServer() {
        activity = launchLoggedIn(1002, "live456").also { controller = it }.get()
        drawer(R.id.menu_change_password, R.id.changePasswordFragment)
        val msg = v<TextView>(R.id.status_message)
        changePassword(0, "live456", "", "")
        assertEquals(activity.getString(R.string.all_fields_required), msg.text)
        changePassword(0, "live456", "abc12345", "abc1234")
        assertEquals(activity.getString(R.string.passwords_dont_match), msg.text)
        changePassword(0, "live456", "live456")
        assertEquals(activity.getString(R.string.new_password_same_as_current), msg.text)

        // Restores both passwords at the server even when an assert fails, since the other tests
        // log in with the old ones.
        try {
            // investor password: the stored master password stays
            changePassword(1, "inv456", "inv789")
            // The button is enabled again once the server's reply has been handled.
            until(stepMs = 0) { v<Button>(R.id.btn_submit).isEnabled }
            assertEquals("live456", store.state.currentAccount?.password)

            changePassword(0, "live456", "live789")
            // the next login (ConnectionChecker's, after this screen closes the socket) uses it
            until(stepMs = 0) { store.state.currentAccount?.password == "live789" }
            assertEquals("Master password changed", ShadowToast.getTextOfLatestToast())
            // The new password appears in no log line.
            assertTrue(ShadowLog.getLogs().none { "live789" in it.msg })
        } finally {
            WebSocketManager.getInstance().changePassword(1002L, "live789", "live456")
            WebSocketManager.getInstance().changePassword(1002L, "inv789", null, "inv456")
            // Waits up to three seconds for the investor change's reply and ignores a timeout.
            runCatching { until(3_000) { store.state.message.startsWith("Investor") } }
        }
    }

    @Test
    fun investorLoginCannotChangePasswords() {
        activity = launchLoggedIn(1001, "invest123").also { controller = it }.get()
        // The subscriber count before the screen opens, to compare with after it closes.
        val listeners = storeListeners().size
        drawer(R.id.menu_change_password, R.id.changePasswordFragment)
        assertEquals(View.VISIBLE, v<View>(R.id.investor_warning).visibility)
        changePassword(0, "invest123", "x12345")
        assertEquals(activity.getString(R.string.investor_mode_error), v<TextView>(R.id.status_message).text)
        // In investor mode the submit button stays disabled after the attempt.
        assertFalse(v<Button>(R.id.btn_submit).isEnabled)
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor(R.id.quotesFragment)
        until { storeListeners().size == listeners } // the screen's subscription ended with it
    }

    // ---- J20, J21: journal and about ----

    @Test
    fun journalShowsTodaysLogEarlierDaysAndCopies() {
        activity = launchLoggedIn().also { controller = it }.get()
        drawer(R.id.menu_journal, R.id.journalFragment)
        val content = v<TextView>(R.id.tv_log_content)
        // Today's log contains the login of the launch.
        assertTrue(content.text.contains("succeed to login with 1001"))
        click(R.id.btn_copy)
        assertEquals(content.text.toString(), clipText())

        click(R.id.btn_select_date)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = popup.menu.getItem(0)
        // Picking the first day in the popup shows that day's log and names it in the title.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        assertEquals("Log for: ${item.title}", v<TextView>(R.id.tv_log_title).text)
        assertTrue(content.text.contains("succeed to login with 1001"))
    }

    @Test
    fun aboutShowsBrokerAndVersion() {
        activity = launchLoggedIn().also { controller = it }.get()
        drawer(R.id.menu_about, R.id.aboutFragment)
        assertEquals("Dinami Markets", v<TextView>(R.id.about_title).text)
        until { showsBrokerLogo(R.id.about_logo) }
        // The version shown is the one the activity reports.
        assertEquals("Version ${activity.getCurrentAppVersion()}", v<TextView>(R.id.about_version).text)
    }
}
