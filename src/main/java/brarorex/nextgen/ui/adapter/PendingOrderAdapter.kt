/*
 * Shows pending orders from the caller's MutableList without copying it, so any change the caller
 * makes is only seen after the caller notifies. Each bind derives the type label and colour from
 * the type code and formats every price with the order's digits. It reads the live price from the
 * Store's quote for the symbol. The detail block shows only when the ticket is in expandedOrders.
 * A long press toggles the ticket in that set and rebinds the row. Because the set is keyed by
 * ticket rather than position, expansion follows the order when the list is refilled or reordered.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import brarorex.nextgen.R
import brarorex.nextgen.model.Order
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.DateFormatter

/**
 * Pending orders of the trade screen. The list is the caller's own instance: the caller refills it
 * in place and notifies. A tap calls onClick; a long press shows or hides the row's details.
 */
class PendingOrderAdapter(
    private val orders: MutableList<Order>,
    private val onClick: (Order) -> Unit
) : RecyclerView.Adapter<PendingOrderAdapter.PendingOrderViewHolder>() {

    /** Expanded rows by ticket, so a row stays expanded when the list is refilled. */
    private val expandedOrders = mutableSetOf<Long>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingOrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pending_order, parent, false)
        return PendingOrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: PendingOrderViewHolder, position: Int) {
        // Everything shown comes from the order at this index. The holder caches only its views.
        holder.bind(orders[position])
    }

    override fun getItemCount() = orders.size

    inner class PendingOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolView: TextView = itemView.findViewById(R.id.pending_order_symbol)
        private val typeView: TextView = itemView.findViewById(R.id.pending_order_type)
        private val volumeAtPriceView: TextView = itemView.findViewById(R.id.pending_order_volume_at_price)
        private val priceValueView: TextView = itemView.findViewById(R.id.pending_order_price_value)
        private val statusView: TextView = itemView.findViewById(R.id.pending_order_status)
        private val detailsView: LinearLayout = itemView.findViewById(R.id.pending_order_details)
        private val timeView: TextView = itemView.findViewById(R.id.pending_order_time)
        private val slView: TextView = itemView.findViewById(R.id.pending_order_sl)
        private val tpView: TextView = itemView.findViewById(R.id.pending_order_tp)
        private val ticketView: TextView = itemView.findViewById(R.id.pending_order_ticket)

        fun bind(order: Order) {
            // The listeners are replaced on every bind, so they always capture the order currently
            // in this holder.
            itemView.setOnClickListener { onClick(order) }
            itemView.setOnLongClickListener {
                // remove returns false when the ticket is absent, and only then is it added, so
                // one press toggles. For example, ticket 42 not yet expanded is added and its
                // details open; a second press removes it.
                if (!expandedOrders.remove(order.ticket)) expandedOrders.add(order.ticket)
                // The adapter position is read at press time because the row may have moved since
                // it was bound.
                notifyItemChanged(bindingAdapterPosition)
                true
            }

            val context = itemView.context
            // Even codes are buy types, odd codes sell types.
            val isBuy = order.type % 2 == 0
            symbolView.text = order.symbol ?: "N/A"
            // Codes 2 to 7 have their own labels. Any other code shows plain "buy" or "sell" by
            // parity, so 0 reads "buy" and 1 reads "sell".
            typeView.text = when (order.type) {
                2 -> context.getString(R.string.buy_limit_order_label)
                3 -> context.getString(R.string.sell_limit_order_label)
                4 -> context.getString(R.string.buy_stop_order_label)
                5 -> context.getString(R.string.sell_stop_order_label)
                6 -> context.getString(R.string.buy_stop_limit_order_label)
                7 -> context.getString(R.string.sell_stop_limit_order_label)
                else -> if (isBuy) "buy" else "sell"
            }
            typeView.setTextColor(ContextCompat.getColor(context, if (isBuy) R.color.primary_blue else R.color.red))

            // With digits 3 the pattern is "%.3f", so a price of 151.2 shows as "151.200".
            val priceFormat = "%.${order.digits}f"
            volumeAtPriceView.text = "${String.format("%.2f", order.volume)} at ${String.format(priceFormat, order.price)}"
            // The market price the order waits for: ask for buy types, bid for sell types.
            val quote = order.symbol?.let { Store.getInstance().state.getQuoteForSymbol(it) }
            // A missing symbol or a symbol with no quote in the store shows a dash.
            priceValueView.text = quote?.let { String.format(priceFormat, if (isBuy) it.ask else it.bid) } ?: "—"
            statusView.text = order.state ?: ""

            val expanded = expandedOrders.contains(order.ticket)
            detailsView.visibility = if (expanded) View.VISIBLE else View.GONE
            timeView.text = DateFormatter.formatDateWithPatternFromEpoch(order.time, "yyyy.MM.dd HH:mm:ss")
            // A stop loss or take profit of zero or below counts as unset and shows a dash.
            slView.text = if (order.sl > 0) String.format(priceFormat, order.sl) else "—"
            tpView.text = if (order.tp > 0) String.format(priceFormat, order.tp) else "—"
            ticketView.text = "#${order.ticket}"
        }
    }
}
