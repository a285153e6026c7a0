package brarorex.nextgen.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A pending or historical order. Type 0..7: Buy, Sell, Buy Limit, Sell Limit, Buy Stop,
 * Sell Stop, Buy Stop Limit, Sell Stop Limit. Volume is in lots, time in epoch seconds,
 * sPrice the stop price of a stop-limit order. Parcelable (as its JSON) for Bundles.
 */
data class Order(
    val ticket: Long = 0L,
    val symbol: String? = null,
    val type: Int = 0,
    val volume: Double = 0.0,
    val price: Double = 0.0,
    val sPrice: Double = 0.0,
    val time: Long = 0L,
    val state: String? = null,
    val comment: String? = null,
    val sl: Double = 0.0,
    val tp: Double = 0.0,
    val digits: Int = 5,
    val login: Long = 0L,
    val reason: String? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(source: Parcel): Order =
            Gson().fromJson(source.readString(), Order::class.java)

        override fun newArray(size: Int): Array<Order?> = arrayOfNulls(size)
    }
}
