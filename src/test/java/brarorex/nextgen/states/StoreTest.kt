package brarorex.nextgen.states

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Store.getInstance()

    @Before
    fun reset() {
        store.state = AppState()
    }

    @Test
    fun dispatchFromAnotherThreadAppliesAtOnceAndNotifiesOnTheMainThread() {
        val seenOn = mutableListOf<Looper?>()
        store.subscribe { seenOn.add(Looper.myLooper()) }
        val worker = Thread {
            store.dispatch(Action("CONNECTION_ESTABLISHED"))
            assertTrue(store.state.isConnected)
        }
        worker.start()
        worker.join()
        assertTrue(seenOn.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper()), seenOn)
        assertEquals("connected", store.getState().connectionStatus)
    }
}
