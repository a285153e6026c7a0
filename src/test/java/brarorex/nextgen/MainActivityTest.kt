package brarorex.nextgen

import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheStartScreenWhenNobodyIsLoggedIn() {
        val activity = launchApp().get()
        assertEquals(R.id.initialFragment, currentDestinationId(activity))
        assertEquals("Open a demo account", activity.findViewById<TextView>(R.id.option_demo).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_nav).visibility)
    }
}
