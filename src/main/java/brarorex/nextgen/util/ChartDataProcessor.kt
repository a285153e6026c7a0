package brarorex.nextgen.util

import android.util.Log

import java.util.Calendar
import java.util.Date

import brarorex.nextgen.model.Candle
import brarorex.nextgen.model.ChartState
import brarorex.nextgen.model.Quote

/**
 * Handles candle building from streaming prices.
 */
class ChartDataProcessor {

    /**
     * Builds candles from the quote's bid only; the ask is validated but never stored. Quotes with
     * an empty symbol, non-positive bid or ask, or non-positive timestamp are dropped with a
     * warning and leave history untouched.
     */
    fun pushPrice(price: Quote, chartState: ChartState) {
        if (price.symbol.isNullOrEmpty()) {
            Log.w(TAG, "pushPrice: Invalid symbol")
            return
        }

        if (price.bid <= 0 || price.ask <= 0) {
            Log.w(TAG, "pushPrice: Invalid price - bid: ${price.bid}, ask: ${price.ask}")
            return
        }

        if (price.timestamp <= 0) {
            Log.w(TAG, "pushPrice: Invalid timestamp: ${price.timestamp}")
            return
        }

        val history = chartState.history

        if (history.isNotEmpty()) {
            // Only the newest candle is checked, so a quote always updates that candle or appends
            // a new one after it.
            if (isIntervalChanged(history.last().timestamp, price.timestamp, chartState.interval)) {

                val lastCandle = history.last()
                // The new candle opens at the previous close, so consecutive candles join without
                // a gap; high, low and close start at the bid.
                val newCandle = Candle(price.timestamp, lastCandle.close, price.bid, price.bid, price.bid)
                history.add(newCandle)

            } else {
                val lastCandle = history.last()
                lastCandle.close = price.bid
                lastCandle.high = maxOf(lastCandle.high, price.bid)
                // A low of 0.0 is treated as unset and replaced by the bid.
                lastCandle.low = if (lastCandle.low == 0.0) price.bid else minOf(lastCandle.low, price.bid)
            }
        } else {
            val newCandle = Candle(price.timestamp, price.bid, price.bid, price.bid, price.bid)
            history.add(newCandle)
        }
    }

    /**
     * Timestamps are epoch seconds, compared by calendar fields in the device's default time zone.
     * Only the listed field is compared; for 5, minutes 12 and 14 both give bucket 2 (same
     * candle), while 14 and 15 give 2 and 3 (new candle). A gap as long as the longest candle of
     * the interval is always a new candle, even where the field repeats (the same minute an hour
     * later). Unlisted intervals return false, so every quote merges into the last candle.
     */
    private fun isIntervalChanged(
        oldTimestamp: Long,
        newTimestamp: Long,
        interval: Int
    ): Boolean {
        val oldDate = Date(oldTimestamp * 1000L)
        val newDate = Date(newTimestamp * 1000L)

        val oldCal = Calendar.getInstance().apply { time = oldDate }
        val newCal = Calendar.getInstance().apply { time = newDate }

        return when (interval) {
            1 -> newCal.get(Calendar.MINUTE) != oldCal.get(Calendar.MINUTE) // 1min
            5 -> newCal.get(Calendar.MINUTE) / 5 != oldCal.get(Calendar.MINUTE) / 5 // 5min
            15 -> newCal.get(Calendar.MINUTE) / 15 != oldCal.get(Calendar.MINUTE) / 15 // 15min
            30 -> newCal.get(Calendar.MINUTE) / 30 != oldCal.get(Calendar.MINUTE) / 30 // 30min
            60 -> newCal.get(Calendar.HOUR_OF_DAY) != oldCal.get(Calendar.HOUR_OF_DAY) // 1hour
            240 -> newCal.get(Calendar.HOUR_OF_DAY) / 4 != oldCal.get(Calendar.HOUR_OF_DAY) / 4 // 4hour
            1440 -> newCal.get(Calendar.DAY_OF_MONTH) != oldCal.get(Calendar.DAY_OF_MONTH) // 1day
            10080 -> newCal.get(Calendar.DAY_OF_MONTH) / 7 != oldCal.get(Calendar.DAY_OF_MONTH) / 7 // 7days
            40001 -> newCal.get(Calendar.MONTH) != oldCal.get(Calendar.MONTH) // month
            else -> return false
        } || newTimestamp - oldTimestamp >= (if (interval == 40001) 31 * 1440 else interval) * 60L
    }

    companion object {
        private const val TAG = "ChartDataProcessor"
    }
}
