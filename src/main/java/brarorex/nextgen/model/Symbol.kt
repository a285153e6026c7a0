package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

/**
 * A tradable symbol as the trade server lists it (res_code 8).
 */
class Symbol(
    @SerializedName("symbol")
    var symbol: String? = null,
    @SerializedName("path")
    var path: String? = null,
    @SerializedName("desc")
    var desc: String? = null,
    @SerializedName("contract_size")
    var contractSize: Double = 0.0,
    @SerializedName("swap")
    var swap: Swap? = null
) {
    /**
     * Swap terms: long/short rates and the multiplier of each weekday, Sunday first.
     */
    class Swap(
        @SerializedName("type")
        var type: Int? = null,
        @SerializedName("days")
        var days: Int? = null,
        @SerializedName("long")
        var long: Double? = null,
        @SerializedName("short")
        var short: Double? = null,
        @SerializedName("multi")
        var multi: List<Double>? = null
    )
}
