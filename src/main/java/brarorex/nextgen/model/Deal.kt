package brarorex.nextgen.model

/**
 * One deal of the trade history; type 2 is a balance operation (deposit when profit > 0,
 * withdrawal when below). Time is in epoch seconds.
 */
data class Deal(
    val ticket: Long = 0L,
    val order: Long = 0L,
    val symbol: String? = null,
    val volume: Double = 0.0,
    val price: Double = 0.0,
    val time: Long = 0L,
    val type: Int = 0,
    val profit: Double = 0.0,
    val comment: String? = null,
    val swap: Double = 0.0,
    val commission: Double = 0.0,
    val dealer: Long = 0L,
    val digits: Int = 5,
    val direction: Int = 0,
    val fee: Double = 0.0,
    val login: Long = 0L,
    val priceSl: Double = 0.0,
    val priceTp: Double = 0.0,
    val reason: String? = null
)
