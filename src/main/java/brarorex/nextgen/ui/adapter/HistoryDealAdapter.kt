/*
 * A ListView adapter for the deal history. getView reuses convertView or inflates
 * item_history_deal, then fills every field from the deal at that position. updateData swaps the
 * list and asks the ListView to redraw. Numbers use the default locale: volume, profit, swap and
 * commission get two decimals, and the price gets as many as the deal's digits.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.Locale

import brarorex.nextgen.R
import brarorex.nextgen.model.Deal
import brarorex.nextgen.util.DateFormatter

/**
 * Deals of the history screen. Type 0 is a buy, 1 a sell and 2 a balance operation. Rows are
 * identified by their position, as in the other history adapters.
 */
class HistoryDealAdapter(
	private var deals : List<Deal>
) : BaseAdapter() {

	fun updateData(newDeals: List<Deal>) {
		deals = newDeals
		notifyDataSetChanged()
	}

	override fun getCount() : Int = deals.size
	override fun getItem(position : Int) : Any = deals[position]
	/**
	 * The id is just the position, so it does not follow a deal when updateData reorders or
	 * replaces the list.
	 */
	override fun getItemId(position : Int) : Long = position.toLong()

	override fun getView(position : Int, convertView : View?, parent : ViewGroup?) : View {
		// A recycled row keeps whatever it showed last. Every field is therefore assigned below
		// without exception, so nothing from the previous deal remains.
		val view = convertView ?: LayoutInflater.from(parent?.context)
			.inflate(R.layout.item_history_deal, parent, false)

		val deal = deals[position]

		// The views are looked up on every getView call, since no holder is stored in the row's
		// tag.
		val symbolName = view.findViewById<TextView>(R.id.history_deal_symbol)
		val typeName = view.findViewById<TextView>(R.id.history_deal_type)
		val volumePrice = view.findViewById<TextView>(R.id.history_deal_volume_price)
		val dateName = view.findViewById<TextView>(R.id.history_deal_date)
		val profitName = view.findViewById<TextView>(R.id.history_deal_profit)
		val ticketName = view.findViewById<TextView>(R.id.deal_deal)
		val orderName = view.findViewById<TextView>(R.id.deal_order)
		val swapName = view.findViewById<TextView>(R.id.deal_swap)
		val commissionName = view.findViewById<TextView>(R.id.order_charge)
		val commentLayout = view.findViewById<LinearLayout>(R.id.comment_linear)
		val commentName = view.findViewById<TextView>(R.id.deal_comment)

		symbolName.text = deal.symbol
		// A type outside 0 to 2 shows its raw number, so type 5 reads "5".
		typeName.text = when (deal.type) {
			0 -> "buy"
			1 -> "sell"
			2 -> "balance"
			else -> deal.type.toString()
		}
		// Only a sell is red; buy, balance and any unknown type are blue.
		typeName.setTextColor(ContextCompat.getColor(view.context, if (deal.type == 1) R.color.red else R.color.primary_blue))

		volumePrice.text =
			"${String.format(Locale.getDefault(), "%.2f", deal.volume)} at ${String.format(Locale.getDefault(), "%.${deal.digits}f", deal.price)}"
		dateName.text = DateFormatter.formatDateFromEpoch(deal.time)
		profitName.text = String.format(Locale.getDefault(), "%.2f", deal.profit)
		// A profit of exactly zero counts as non-negative and is shown in blue.
		profitName.setTextColor(ContextCompat.getColor(view.context, if (deal.profit >= 0) R.color.primary_blue else R.color.red))

		ticketName.text = deal.ticket.toString()
		orderName.text = deal.order.toString()
		swapName.text = String.format(Locale.getDefault(), "%.2f", deal.swap)
		commissionName.text = String.format(Locale.getDefault(), "%.2f", deal.commission)
		// A null or empty comment hides the whole comment block. The text is still set on the next
		// line, so a reused row never keeps an old comment.
		commentLayout.visibility = if (deal.comment.isNullOrEmpty()) View.GONE else View.VISIBLE
		commentName.text = deal.comment ?: ""

		return view
	}
}
