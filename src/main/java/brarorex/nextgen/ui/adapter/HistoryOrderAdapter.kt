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
import brarorex.nextgen.model.Order
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.DateFormatter

/**
 * Rows are identified by their position, so ids change whenever updateData swaps in a different
 * list.
 */
class HistoryOrderAdapter(
	private var orders : List<Order>
) : BaseAdapter() {
	
	/**
	 * Updates the adapter data and refreshes display
	 * @param newOrders List of orders to display
	 */
	fun updateData(newOrders: List<Order>) {
		orders = newOrders
		notifyDataSetChanged()
	}
	
	override fun getCount()         : Int    = orders.size
	override fun getItem(position : Int) : Any    = orders[position]
	override fun getItemId(position : Int) : Long   = position.toLong()
	
	override fun getView(position : Int, convertView : View?, parent : ViewGroup?) : View {
		// A recycled row is reused as is, and every field below is rewritten, so no value from an
		// earlier order stays on screen.
		val view = convertView ?: LayoutInflater.from(parent?.context)
			.inflate(R.layout.item_history_order, parent, false)

		val order   = orders[position]

		// Find all view components
		val orderSymbol = view.findViewById<TextView>(R.id.history_order_symbol)
		val orderType = view.findViewById<TextView>(R.id.history_order_type)
		val orderVolumeAndPrice = view.findViewById<TextView>(R.id.history_order_volume_price)
		val orderDate = view.findViewById<TextView>(R.id.history_order_date)
		val orderState = view.findViewById<TextView>(R.id.history_order_state)
		val orderSl = view.findViewById<TextView>(R.id.order_sl)
		val orderTp = view.findViewById<TextView>(R.id.order_tp)
		val orderTicket = view.findViewById<TextView>(R.id.order_ticket)

		// Create price formatter for use throughout
		val priceFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
			// Prices keep 2 to 5 decimals, e.g. 1.1 shows "1.10" and 1.123456 shows "1.12346",
			// with locale separators.
			maximumFractionDigits = 5
			minimumFractionDigits = 2
		}

		// Set order symbol
		orderSymbol.text    = order.symbol

		// Set order type (Buy/Sell) with proper formatting
		orderType.text      = if (order.type % 2 == 0) "buy" else "sell"
		// Even types (0 buy, 2 buy limit, 4 buy stop, 6 buy stop limit) are buys; odd types are sells.
		orderType.setTextColor(ContextCompat.getColor(view.context, if(order.type % 2 == 0) R.color.primary_blue else R.color.red))

		// Set order volume and price with proper formatting
		val volumeFormatted = String.format(Locale.getDefault(), "%.2f", order.volume)
		// Volume always has two decimals, e.g. 0.1 at 1.085 shows "0.10 at 1.085".
		orderVolumeAndPrice.text = "$volumeFormatted at ${priceFormat.format(order.price)}"

		// Set order date
		orderDate.text = DateFormatter.formatDateFromEpoch(order.time)

		// Determine order state: prefer the explicit order state; fall back to deal detection, then PENDING
		val resolvedState = when {
			// A non-blank stored state wins even when a matching deal exists; null or whitespace
			// counts as absent.
			!order.state.isNullOrBlank() -> order.state
			// Deals are read from the current store state on every bind, so the same order can
			// change from PENDING to FILLED after a rebind.
			Store.getInstance().state.deals.any { it.order == order.ticket } -> "FILLED"
			else -> "PENDING"
		}
		orderState.text = formatOrderState(resolvedState)

		// Set SL, TP, and ticket with consistent price formatting
		orderSl.text = if (order.sl == 0.0) "--" else priceFormat.format(order.sl)
		// A zero SL or TP means none is set and shows "--" instead of a price.
		orderTp.text = if (order.tp == 0.0) "--" else priceFormat.format(order.tp)
		orderTicket.text = order.ticket.toString()

		return view
	}

	/**
	 * Maps raw order states and numeric state codes to a display status
	 * @param state The raw state (could be "10005", "CANCELED", "4", etc.)
	 * @return Final human-readable status
	 */
	private fun formatOrderState(state: String?): String {
		// Trimming and uppercasing make matching case-insensitive, so " filled " maps to FILLED,
		// while null or blank maps to PENDING.
		val normalizedState = state?.trim()?.uppercase() ?: ""
		// Values not listed are title-cased, e.g. "placed" becomes "Placed"; unlisted numeric
		// codes pass through unchanged.
		return when {
			normalizedState.isEmpty() || normalizedState == "0"
				|| normalizedState == "PENDING" || normalizedState == "10007"  -> {
				"PENDING"
			}
			normalizedState == "FILLED" || normalizedState == "10010" || normalizedState == "4" -> {
				"FILLED"
			}
			normalizedState == "PARTIALLY_FILLED" || normalizedState == "FILLED_PARTIALLY"
				|| normalizedState == "PARTIAL_FILL"
				|| normalizedState == "10004" || normalizedState == "10009" -> {
				"PARTIALLY FILLED"
			}
			normalizedState == "CANCELED" || normalizedState == "CANCELLED"
				|| normalizedState == "EXPIRED" || normalizedState == "REJECTED"
				|| normalizedState == "2" || normalizedState == "10005"
				|| normalizedState == "10006" || normalizedState == "10002" -> {
				"CANCELED"
			}
			else -> {
				// For unknown states, lowercase and capitalize the first letter
				normalizedState.lowercase().replaceFirstChar { it.titlecase(Locale.ROOT) }
			}
		}
	}
}
