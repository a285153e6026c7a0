/*
 * Computes floating profit for open positions from the latest quotes in Store. It also provides
 * profit formatting, a colour label and lot-based margin helpers. A buy position is valued at the
 * bid and a sell position at the ask.
 */
package brarorex.nextgen.util

import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.states.Store

object ProfitCalculator {
    fun calculateTotalProfit(positions: List<Position>): Double {
        return positions.sumOf { calculatePositionProfit(it) }
    }

    fun calculatePositionProfit(position: Position): Double {
        // A symbol with no quote in the store contributes 0 to the total.
        val quote: Quote = Store.instance.state.quotes[position.symbol] ?: return 0.0
        val relevantPrice = if (position.isBuyPosition) quote.bid else quote.ask
        if (relevantPrice == 0.0) return 0.0

        val priceDifference = if (position.isBuyPosition) {
            relevantPrice - position.price
        } else {
            position.price - relevantPrice
        }

        // Example: a buy at 1.1000 with bid 1.1050, rProfit 1, volume 0.1 and csize 100000 gives
        // 0.005 × 1 × 0.1 × 100000 = 50.
        return priceDifference * position.rProfit * position.volume * position.csize
    }

    private fun calculatePipValue(symbol: String?, volume: Double, digits: Int): Double {
        // For most forex pairs, 1 pip = 0.0001 (4 digits) or 0.01 (2 digits for JPY pairs)
        val pipSize = if (symbol?.endsWith("JPY") == true || symbol?.endsWith("jpy") == true) 0.01 else 0.0001

        return volume * pipSize
    }

    fun formatProfit(profit: Double, digits: Int = 2): String {
        // The output uses the default locale, so the decimal separator can be a comma.
        return "%.${digits}f".format(profit)
    }

    fun getProfitColor(profit: Double): String {
        return when {
            profit > 0 -> "green"
            profit < 0 -> "red"
            else -> "gray"
        }
    }

    /**
     * Example: volume 1 at 1.2 with leverage 100 gives 1 × 100000 × 1.2 / 100 = 1200. A leverage
     * of 0 gives Infinity.
     */
    fun calculateMarginRequired(volume: Long, openPrice: Double, leverage: Int = 100): Double {
        val positionSize = calculatePositionSize(volume, openPrice)
        return positionSize / leverage
    }

    fun calculatePositionSize(volume: Long, openPrice: Double): Double {
        val standardLot = 100000
        return volume * standardLot * openPrice
    }
}
