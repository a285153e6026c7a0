/*
 * Holds the request bodies sent over the websocket, each a data class whose @SerializedName keys
 * give the JSON field names that Gson writes. Every class sets a default req_code, so a caller
 * fills in only the payload fields. LoginRequest uses 1, Heartbeat 0, PriceHistoryRequest 3,
 * TradeHistoryRequest 5 and ChangePasswordRequest 201.
 */
package brarorex.nextgen.network.models.ws

import brarorex.nextgen.util.Constants
import com.google.gson.annotations.SerializedName

object WsMessageRequest {

    /**
     * The account number is held in login but goes out under the key "id", unlike the other
     * classes here, which send it as "login".
     */
    data class LoginRequest(
        @SerializedName("id") val login: Long,
        @SerializedName("password") val password: String,
        @SerializedName("type") val connectionType: Int = Constants.CONNECTION_TYPE_ANDROID,
        @SerializedName("broker") val broker: String = "",
        @SerializedName("req_code") val reqCode: Int = 1
    )

    data class Heartbeat(
        @SerializedName("req_code") val reqCode: Int = 0
    )

    data class PriceHistoryRequest(
        @SerializedName("symbol") val symbol: String,
        @SerializedName("from") val from: Long,
        @SerializedName("to") val to: Long,
        @SerializedName("interval") val interval: Int,
        @SerializedName("req_code") val reqCode: Int = 3
    )

    /**
     * Only type and login have no default. Every other field starts at zero or empty, so this one
     * shape serves several kinds of trade operation. tTime and expMinutes are nullable rather than
     * zero.
     */
    data class TradeOperationRequest(
        @SerializedName("type") val type: Int,
        @SerializedName("sub_type") val subType: Int = 0,
        @SerializedName("symbol") val symbol: String = "",
        @SerializedName("login") val login: Long,
        @SerializedName("order_id") val orderId: Long = 0L,
        @SerializedName("order_type") val orderType: Int = 0,
        @SerializedName("position_id") val positionId: Long = 0L,
        @SerializedName("position_by_id") val positionById: Long = 0L,
        @SerializedName("price") val price: Double = 0.0,
        @SerializedName("s_price") val stopPrice: Double = 0.0,
        @SerializedName("sl") val stopLoss: Double = 0.0,
        @SerializedName("tp") val takeProfit: Double = 0.0,
        @SerializedName("volume") val volume: Long = 0L,
        @SerializedName("t_time") val tTime: Int? = null,
        @SerializedName("exp_mins") val expMinutes: Int? = null,
        @SerializedName("dealer") val dealer: Int = 0,
        @SerializedName("req_code") val reqCode: Int = 4
    )

    data class TradeHistoryRequest(
        @SerializedName("login") val login: Long? = null,
        @SerializedName("from") val fromDate: Long? = null,
        @SerializedName("to") val toDate: Long? = null,
        @SerializedName("req_code") val reqCode: Int = 5
    )

    /**
     * Shares req_code 4 and the type, sub_type, login and dealer keys with TradeOperationRequest,
     * but its type defaults to 9.
     */
    data class BatchTradeRequest(
        @SerializedName("type") val type: Int = 9,
        @SerializedName("sub_type") val subType: Int = 0,
        @SerializedName("login") val login: Long? = null,
        @SerializedName("dealer") val dealer: Int = 0,
        @SerializedName("req_code") val reqCode: Int = 4
    )

    /**
     * Every payload field is nullable, so a caller sets only the passwords it means to change.
     */
    data class ChangePasswordRequest(
        @SerializedName("req_code") val reqCode: Int = 201,
        @SerializedName("login") val login: Long? = null,
        @SerializedName("current_password") val currentPassword: String? = null,
        @SerializedName("new_master_password") val newMasterPassword: String? = null,
        @SerializedName("new_investor_password") val newInvestorPassword: String? = null
    )
}
