/*
 * Holds every kind of server reply in one flat Gson model: session and client details, quote
 * ticks, symbol trading limits, history ranges, margin and balance figures, and trade lists. Each
 * JSON key maps through @SerializedName to a nullable property, so a reply fills only the keys it
 * carries and leaves the rest null; for example, the "hashcode" key lands in token. Every
 * constructor parameter has a default, so Kotlin emits a no-argument constructor. Gson can
 * therefore start from these defaults, and resCode reads 0 when the reply has no res_code. Nested
 * arrays are typed as List<Any> and are left for callers to interpret.
 */
package brarorex.nextgen.network.models.ws

import com.google.gson.annotations.SerializedName

/**
 * Ответы от сервера, такие как:
 *     {"res_code":0, "hashcode":"098dgfjh2oi4y", ... }
 *     {"res_code":0, "ask":1.11234, "bid":1.11212, ...
 *      "symbol":"EURUSD", "timestamp": 1687434453000,...
 *     }
 *     {"res_code":0, "balance":6785.7, "equity":8542.0 ...}
 */
data class WsMessageResponse(
    @SerializedName("res_code")
    var resCode: Int = 0,
    @SerializedName("state")
    var state: Any? = null,

    @SerializedName("err_msg")
    val errorMsg: String? = null,
    @SerializedName("msg")
    var message: String? = null,

    @SerializedName("login")
    var login: Long? = null,
    @SerializedName("phone")
    var phone: String? = null,
    @SerializedName("registrationTime")
    var registrationTime: Long? = null,// timestamp
    @SerializedName("rights")
    var rights: Int? = null,
    @SerializedName("timezone")
    var timezone: String? = null,
    @SerializedName("hashcode")
    var token: String? = null,
    @SerializedName("name")
    var clientName: String? = null,
    @SerializedName("group")
    var group: String? = null,
    @SerializedName("is_investor_password")
    var isInvestorPassword: Boolean? = null,
    @SerializedName("country")
    var country: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("leverage")
    var leverage: Int? = null,

    @SerializedName("symbol")
    var symbol: String? = null,
    @SerializedName("bid")
    val bid: Double? = null,
    @SerializedName("ask")
    val ask: Double? = null,
    @SerializedName("last")
    var last: Double? = null,
    @SerializedName("volume")
    var volume: Long? = null,
    @SerializedName("timestamp")
    var timestamp: Long? = null,
    @SerializedName("server_time")
    var serverTime: Long? = null,

    @SerializedName("bid_high")
    var bid_high: Double? = null,
    @SerializedName("bid_low")
    var bid_low: Double? = null,

    @SerializedName("ask_high")
    var ask_high: Double? = null,
    @SerializedName("ask_low")
    var ask_low: Double? = null,
    @SerializedName("high")
    val high: Double? = null,
    @SerializedName("low")
    val low: Double? = null,
    @SerializedName("digits")
    var digits: Int? = null,
    @SerializedName("min_vol")
    var min_vol: Long? = null,
    @SerializedName("max_vol")
    var max_vol: Long? = null,
    @SerializedName("step_vol")
    var step_vol: Long? = null,
    @SerializedName("array")
    var array: List<Any>? = null,

    @SerializedName("interval")
    var interval: Int? = null,
    @SerializedName("from")
    var from: Long? = null,// timestamp
    @SerializedName("to")
    var to: Long? = null,// timestamp


    @SerializedName("margin")
    var margin: Double? = null,
    @SerializedName("freeMargin")
    var marginFree: Double? = null,
    @SerializedName("credit")
    var credit: Double? = null,
    @SerializedName("equity")
    var equity: Double? = null,
    @SerializedName("balance")
    var balance: Double? = null,

    @SerializedName("positions")
    var positions: List<Any>? = null,
    @SerializedName("orders")
    var orders: List<Any>? = null,
    @SerializedName("deals")
    var deals: List<Any>? = null,
    @SerializedName("status")
    var tradeStatus: Int? = null,
    @SerializedName("res_ord")
    var resultOrder: Any? = null,


    )
{

    // Replaces the data-class string, which would list every property, with a short one of only
    // resCode, state, errorMsg and symbol. Missing strings print as the text null inside the
    // quotes. A tick with res_code 0 and symbol EURUSD prints as WsMessageResponse{resCode=0,
    // state=null, errorMsg='null', symbol='EURUSD'}. The generated equals and hashCode are not
    // overridden and still compare every property.
    override fun toString(): String  = "WsMessageResponse{" +
            "resCode=$resCode" +
            ", state=$state" +
            ", errorMsg='$errorMsg'" +
            ", symbol='$symbol'" +
            '}'
}
