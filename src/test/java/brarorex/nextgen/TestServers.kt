package brarorex.nextgen

import android.os.Looper
import brarorex.nextgen.stubs.BrokerPortal
import brarorex.nextgen.stubs.TradeServer
import org.robolectric.Shadows.shadowOf

/** The stand-in servers (stubs/), started once per JVM (Robolectric sandbox) on free ports. */
object TestServers {
    val trade: TradeServer = TradeServer()
    val portal: BrokerPortal = BrokerPortal(trade)
    private var started = false

    /** Starts both servers if needed and points the app at the portal (brarorex.portal). */
    @Synchronized
    fun ensureStarted() {
        if (!started) {
            trade.start()
            portal.start()
            started = true
        }
        System.setProperty("brarorex.portal", portal.hostPort)
    }
}

/** Runs the main looper until condition holds; fails after timeoutMs. */
fun idleMainUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("Condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}
