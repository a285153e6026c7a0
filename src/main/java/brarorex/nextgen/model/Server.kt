package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

/**
 * A broker's trade server; port 0 means the host alone is the WebSocket address.
 */
class Server(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("brokerId")
    var brokerId: String? = null,
    @SerializedName("host")
    var host: String? = null,
    @SerializedName("port")
    var port: Int = 0,
    @SerializedName("isSuspend")
    var isSuspend: Boolean = false
) {
    override fun toString(): String {
        return "Server(name='$name', host='$host', port=$port)"
    }
}
