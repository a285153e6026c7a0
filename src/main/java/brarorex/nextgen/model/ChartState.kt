package brarorex.nextgen.model

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chart's symbol, interval (minutes) and loaded history; from and to are epoch seconds.
 * The history is read by the chart page's bridge while quotes update its last candle.
 */
class ChartState(
    var symbol: String = "",
    var interval: Int = 60,
    var history: MutableList<Candle> = CopyOnWriteArrayList(),
    var from: Long = 0,
    var to: Long = 0
)
