package brarorex.nextgen

import android.app.Application
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.fragment.NavHostFragment
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import com.google.gson.Gson

import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.PreferencesManager

// Robolectric keeps a test class's statics (Store, PreferencesManager, WebSocketManager,
// androidx.startup, ProcessLifecycleOwner) from one test to the next, while each test gets a new
// Application with empty preferences. The first launch in a test clears what the previous one left.
private var appOfLastLaunch: Application? = null

internal fun startOfTest() {
    val app = RuntimeEnvironment.getApplication()
    if (app === appOfLastLaunch) return
    appOfLastLaunch = app
    WebSocketManager.removeInstance()
    PreferencesManager.init(app).clear()
    // The store's subscribers are the previous test's screens.
    storeListeners().clear()
    // androidx.startup initialises each component once per AppInitializer, so a new one is made
    // for the new Application; ProcessLifecycleOwner forgets the previous test's activities.
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    val process = ProcessLifecycleOwner.get()
    for ((name, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
        ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(process, value)
    }
    val registry = process.lifecycle as LifecycleRegistry
    if (registry.currentState.isAtLeast(Lifecycle.State.STARTED)) registry.currentState = Lifecycle.State.CREATED
}

/**
 * Starts the app as Android starts a new process, from the preferences saved so far: an empty
 * store, androidx.startup's InitializationProvider (ProcessLifecycleOwner), MainApplication.onCreate
 * (Robolectric has run it once already, before the test could save anything), then MainActivity
 * from the manifest, visible, with the main looper idled.
 */
fun launchApp(): ActivityController<MainActivity> {
    startOfTest()
    Store.getInstance().state = AppState()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "brarorex.nextgen.androidx-startup")
    RuntimeEnvironment.getApplication().onCreate()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/**
 * Saves [login] of the stand-in broker "Dinami Markets", server "Dinami-Demo", as the app's saved
 * state (logged in) and saved account, launches the app, and waits until the connection checker
 * has logged in again and quotes arrived.
 */
fun launchLoggedIn(login: Long = 1001, password: String = "demo123"): ActivityController<MainActivity> {
    TestServers.ensureStarted()
    startOfTest()
    val server = Server(name = "Dinami-Demo", host = "127.0.0.1", port = TestServers.trade.port)
    val account = Account(login = login, password = password, broker = Broker(id = "1", name = "Dinami Markets"), server = server)
    val saved = AppState().apply {
        isLoggedIn = true
        currentAccount = account
        savedAccounts = listOf(account)
    }
    PreferencesManager.getInstance().setAppStateJson(Gson().toJson(saved))
    PreferencesManager.getInstance().saveAccountInfo(account)
    val controller = launchApp()
    val store = Store.getInstance()
    idleMainUntil(20_000) { store.state.isConnected && store.state.quotes.isNotEmpty() }
    return controller
}

/** The store's subscribers: the activity and the screens whose views exist. */
fun storeListeners(): MutableList<*> =
    Store::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(Store.getInstance()) as MutableList<*>

/** The destination shown in nav_host_fragment, or null before the graph is set. */
fun currentDestinationId(activity: MainActivity): Int? =
    (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .navController.currentDestination?.id
