package brarorex.nextgen.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * An open or closed position. Volume is in lots, times are epoch seconds, type is "buy" or
 * "sell". Screens hand positions on in Bundles, so it is Parcelable (written as its JSON).
 */
data class Position(
    val ticket: Long = 0L,
    @get:JvmName("symbolValue")
    val symbol: String? = null,
    val type: String? = null,
    @get:JvmName("volumeValue")
    val volume: Double = 0.0,
    val price: Double = 0.0,
    var currentPrice: Double = 0.0,
    val closePrice: Double = 0.0,
    val openPrice: Double = 0.0,
    val time: Long = 0L,
    val timeClose: Long = 0L,
    val profit: Double = 0.0,
    val swap: Double = 0.0,
    val sl: Double = 0.0,
    val tp: Double = 0.0,
    val comment: String? = null,
    val csize: Double = 0.0,
    val rProfit: Double = 0.0,
    val rMargin: Double = 0.0,
    val digits: Int = 5,
    val login: Long = 0L,
    val reason: String? = null,
    val state: Int = 0,
    val commission: Double = 0.0,
    val modifyTimeUnix: Long? = null
) : Parcelable {

    /** Profit at the latest quote, kept up to date by the quote handler. */
    var currentProfit: Double = 0.0

    @get:JvmName("isBuy")
    val isBuyPosition: Boolean
        get() = type == "buy"

    fun isBuyPosition(): Boolean = isBuyPosition

    fun getSymbol(): String? = symbol

    fun getVolume(): Double = volume

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<Position> {
        override fun createFromParcel(source: Parcel): Position =
            Gson().fromJson(source.readString(), Position::class.java)

        override fun newArray(size: Int): Array<Position?> = arrayOfNulls(size)
    }
}
