package brarorex.nextgen.model

/**
 * One price bar; timestamp is in epoch seconds.
 */
data class Candle(
    val timestamp: Long,
    val open: Double,
    var high: Double,
    var low: Double,
    var close: Double
)
