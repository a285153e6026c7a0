/*
 * Holds one symbol's market quote as read by Gson through the SerializedName keys, with prices,
 * daily extremes, volume limits and timestamps. Spread and the four string helpers derive values
 * from bid, ask and digits, where digits sets the number of decimal places.
 */
package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName
import kotlin.math.pow

data class Quote(
    @SerializedName("symbol")
    var symbol: String? = null,

    @SerializedName("bid")
    var bid: Double = 0.0,

    @SerializedName("ask")
    var ask: Double = 0.0,

    @SerializedName("change")
    var change: Double = 0.0,

    @SerializedName("changePercent")
    var changePercent: Double = 0.0,

    @SerializedName("high")
    var high: Double = 0.0,

    @SerializedName("low")
    var low: Double = 0.0,


    @SerializedName("bid_high")
    var bid_high: Double = 0.0,

    @SerializedName("bid_low")
    var bid_low: Double = 0.0,

    @SerializedName("ask_high")
    var ask_high: Double = 0.0,

    @SerializedName("ask_low")
    var ask_low: Double = 0.0,

    @SerializedName("volume")
    var volume: Long = 0,

    @SerializedName("timestamp")
    var timestamp: Long = System.currentTimeMillis(),

    @SerializedName("server_time")
    var serverTime: Long = System.currentTimeMillis(),

    @SerializedName("digits")
    var digits: Int = 5,

    @SerializedName("min_vol")
    var min_vol: Double = 0.0,

    @SerializedName("max_vol")
    var max_vol: Double = 0.0,

    @SerializedName("step_vol")
    var step_vol: Double = 0.0
) {

    /**
     * Sets only symbol, bid and ask; every other field keeps its default, and timestamp and
     * serverTime take the current clock.
     */
    constructor(symbol: String, bid: Double, ask: Double) : this(
        symbol = symbol,
        bid = bid,
        ask = ask,
        change = 0.0,
        changePercent = 0.0,
        high = 0.0,
        low = 0.0,
        volume = 0,
        timestamp = System.currentTimeMillis()
    )

    // Spread in points: price difference scaled by 10^digits, rounded to the nearest integer
    val spread: Int
        get() {
            // With ask 1.10012, bid 1.10000 and digits 5, the difference times 100000 may come out
            // as 11.9999…; rint rounds it to 12.
            return (Math.rint((((ask - bid) * 10.0.pow(
                digits.toDouble()
            )).toFloat()).toDouble()).toFloat()).toInt()
        }

    /**
     * String.format uses the default locale. With bid 1.23456 and digits 5 this returns "6"; with
     * digits 0 it returns the last integer digit.
     */
    fun getLastDigitOfBid(): String {
        val bidStr = String.format("%." + digits + "f", bid)
        return bidStr.substring(bidStr.length - 1)
    }

    fun getLastDigitOfAsk(): String {
        val askStr = String.format("%." + digits + "f", ask)
        return askStr.substring(askStr.length - 1)
    }

    /**
     * For the same bid this returns "1.2345", so it joined with getLastDigitOfBid rebuilds the
     * full formatted price.
     */
    fun getBidWithoutLastDigit(): String {
        val bidStr = String.format("%." + digits + "f", bid)
        return bidStr.substring(0, bidStr.length - 1)
    }

    fun getAskWithoutLastDigit(): String {
        val askStr = String.format("%." + digits + "f", ask)
        return askStr.substring(0, askStr.length - 1)
    }

    /**
     * Only symbol, bid, ask and change appear in the text.
     */
    override fun toString(): String {
        return "Quote(symbol='$symbol', bid=$bid, ask=$ask, change=$change)"
    }
}
