package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.text.NumberFormat
import java.util.Locale

import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.DateFormatter

/**
 * Rows are identified by their position, so ids change whenever updateData swaps in a different
 * list.
 */
class HistoryPositionAdapter(
	private var positions : List<Position>
) : BaseAdapter() {

	/**
	 * Updates the adapter data and refreshes display
	 * @param newPositions List of positions to display
	 */
	fun updateData(newPositions: List<Position>) {
		positions = newPositions
		notifyDataSetChanged()
	}

	override fun getCount() : Int = positions.size
	override fun getItem(position : Int) : Any = positions[position]
	override fun getItemId(position : Int) : Long = position.toLong()
	
	override fun getView(position : Int, convertView : View?, parent : ViewGroup?) : View {
		val view = convertView ?: LayoutInflater.from(parent?.context)
			.inflate(R.layout.item_history_position, parent, false)
		
		val pos = positions[position]
		
		// Find and update all view components
		val symbolName = view.findViewById<TextView>(R.id.history_symbol)
		val typeName = view.findViewById<TextView>(R.id.history_type)
		val volumeName = view.findViewById<TextView>(R.id.history_volume)
		val priceRangeName = view.findViewById<TextView>(R.id.history_price_range)
		val dateName = view.findViewById<TextView>(R.id.history_date)
		val profitName = view.findViewById<TextView>(R.id.history_profit)
		
		// Find the detailed information views
		val slName = view.findViewById<TextView>(R.id.position_sl)
		val tpName = view.findViewById<TextView>(R.id.position_tp)
		val openTimeName = view.findViewById<TextView>(R.id.position_open_time)
		val ticketName = view.findViewById<TextView>(R.id.position_ticket)
		val swapName = view.findViewById<TextView>(R.id.position_swap)
		val commissionName = view.findViewById<TextView>(R.id.position_commission)
		
		// Create price formatter for use throughout
		val priceFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
			maximumFractionDigits = 5
			minimumFractionDigits = 2
		}
		
		// Create a general number formatter for monetary values like swap
		val moneyFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
			// Money always has exactly two decimals, e.g. -3.5 shows "-3.50" with the locale's
			// separators.
			maximumFractionDigits = 2
			minimumFractionDigits = 2
		}
		
		// Set the summary fields
		symbolName.text = pos.symbol
		// The type comparison ignores case; a null type or any value other than "buy" is shown as
		// sell.
		val posTypeLower = pos.type?.lowercase()

		typeName.text = if (posTypeLower == "buy") {
			"buy"
		} else "sell"
		typeName.setTextColor(ContextCompat.getColor(view.context, if(posTypeLower == "buy") R.color.primary_blue else R.color.red))
		
		// Get real-time prices from Store if available
		val quotes = Store.getInstance().state.quotes
		// A missing quote is allowed; the close price below then falls back to the position's own
		// current price.
		val quote = quotes[pos.symbol ?: ""]
		
		// Format volume with 2 decimal places
		volumeName.text = String.format(Locale.getDefault(), "%.2f", pos.volume)
		
		// The position's digits set the precision of both prices, e.g. digits 2 turns 1.2345 into
		// "1.23".
		val decimalFormat = "%.${pos.digits}f"
		val openPrice = String.format(Locale.getDefault(), decimalFormat, pos.openPrice)

		// Use the recorded close price if available, otherwise fall back to market price
		val closePrice = when {
			// A positive recorded close price wins; otherwise a live quote is used, bid for buy
			// and ask for sell, the sides positions close at.
			pos.closePrice > 0.0 -> pos.closePrice
			quote != null && posTypeLower == "buy" -> {
				quote.bid
			}
			quote != null && posTypeLower == "sell" -> {
				quote.ask
			}
			else -> pos.currentPrice // Fallback
		}
		val currentPrice = String.format(Locale.getDefault(), decimalFormat, closePrice)

		priceRangeName.text = "$openPrice → $currentPrice"

		// The summary date is the close time; the open time appears with the details below.
		dateName.text = DateFormatter.formatDateFromEpoch(pos.timeClose)
		
		// Format monetary values with 2 decimal places
		profitName.text = moneyFormat.format(pos.profit)
		// Zero profit is colored red, the same as a loss.
		profitName.setTextColor(ContextCompat.getColor(view.context, if(pos.profit > 0) R.color.primary_blue else R.color.red))
		
		// Set the additional detailed information
		
		// Set SL and TP values
		slName.text = if (pos.sl == 0.0) "--" else priceFormat.format(pos.sl)
		tpName.text = if (pos.tp == 0.0) "--" else priceFormat.format(pos.tp)
		
		// Format open time
		openTimeName.text = DateFormatter.formatDateFromEpoch(pos.time)
		
		// Use ticket information
		ticketName.text = pos.ticket.toString()
		
		// Use swap and commission information from the position data
		swapName.text = moneyFormat.format(pos.swap)
		// Zero commission shows "--", while zero swap still shows "0.00".
		commissionName.text = if (pos.commission == 0.0) "--" else moneyFormat.format(pos.commission)
		
		return view
	}
}
