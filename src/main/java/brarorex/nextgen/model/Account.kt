/*
 * Holds a trading account's identity, credentials, broker and server and its balance figures as
 * one Gson-mapped object whose JSON names are fixed by the annotations. The store mutates its
 * balance fields in place on account updates and uses its text form as the key of per-account
 * maps.
 */
package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

/**
 * A trading account as saved and restored with Gson. toString() is the key of the per-account
 * maps in AppState, so it names the account (login and server) and nothing that changes while
 * trading.
 */
class Account(
    @SerializedName("login")
    var login: Long? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("password")
    var password: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("phone")
    var phone: String? = null,
    @SerializedName("country")
    var country: String? = null,
    @SerializedName("timezone")
    var timezone: String? = null,
    @SerializedName("token")
    var token: String? = null,
    @SerializedName("clientName")
    var clientName: String? = null,
    @SerializedName("broker")
    var broker: Broker? = null,
    @SerializedName("server")
    var server: Server? = null,
    @SerializedName("savePassword")
    var savePassword: Boolean = true,
    @SerializedName("balance")
    var balance: Double = 0.0,
    @SerializedName("credit")
    var credit: Double = 0.0,
    @SerializedName("equity")
    var equity: Double = 0.0,
    @SerializedName("margin")
    var margin: Double = 0.0,
    @SerializedName("marginFree")
    var marginFree: Double = 0.0,
    @SerializedName("marginLevel")
    var marginLevel: Double = 0.0,
    @SerializedName("registrationTime")
    var registrationTime: Long? = null,
    @SerializedName("isInvestor")
    var isInvestor: Boolean = false,
    @SerializedName("leverage")
    var leverage: Int = 0,
    @SerializedName("profit")
    var profit: Double = 0.0,
    @SerializedName("rights")
    var rights: Int? = null,
    @SerializedName("isDemoAccount")
    var isDemoAccount: Boolean = false,
    @SerializedName("group")
    var group: String? = null
) {
    // For example login 12345 on host h, port 443 gives "12345@h:443"; with no server it gives
    // "12345@null:null", and a missing login reads "null".
    override fun toString(): String {
        return "$login@${server?.host}:${server?.port}"
    }
}
