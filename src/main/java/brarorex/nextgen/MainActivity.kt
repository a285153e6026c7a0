package brarorex.nextgen

import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import brarorex.nextgen.states.Store

/**
 * The app's single activity: hosts every screen in nav_host_fragment, the toolbar with the
 * current screen's buttons, the bottom tabs and the drawer.
 */
class MainActivity : AppCompatActivity() {

    /** A toolbar button of the current screen; the menu item's id is [id]. */
    data class ToolbarButton(val id: Int, val iconRes: Int, val contentDescription: String)

    /** Implemented by screens that put buttons in the toolbar. */
    interface ToolbarButtonListener {
        fun getToolbarButtons(): List<ToolbarButton>
        fun onToolbarButtonClick(buttonId: Int)
    }

    val store: Store = Store.getInstance()
    var toolbarMenu: Menu? = null

    private val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /** Leaves a screen outside the tabs for the bottom-navigation tab [tabId]. */
    fun navigateFromOtherToTab(tabId: Int) {
        navController.navigate(tabId)
    }

    /** Opens [destId], a screen outside the tabs, from a tab. */
    fun navigateFromTabToOther(destId: Int, args: Bundle? = null) {
        navController.navigate(destId, args)
    }

    fun getCurrentAppVersion(): String =
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    /** A tap (down and up) at window coordinates x, y. */
    fun simulateTapAt(x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0)
        val up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0)
        dispatchTouchEvent(down)
        dispatchTouchEvent(up)
        down.recycle()
        up.recycle()
    }
}
