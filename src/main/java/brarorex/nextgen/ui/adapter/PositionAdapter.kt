/*
 * Shows a list of open positions in a RecyclerView, either as detailed trade rows or as compact
 * net rows, chosen by isTradesTabSelected. Item ids come from each position's ticket, and the
 * adapter-wide expandedPositions set records which rows show their details. A full bind sets
 * visibility, text, colours and click handlers. A change notified with PAYLOAD_LIVE_UPDATE only
 * refreshes the price range and profit from Store quotes. Handlers read the flag when a click
 * happens, but the layout only follows a flag change on the next full bind.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.DateFormatter

class PositionAdapter(
    private val openPositions: List<Position>,
    private val onClick: ((Position) -> Unit)? = null,
    private val onNetClick: ((Position) -> Unit)? = null
) : RecyclerView.Adapter<PositionAdapter.PositionViewHolder>() {

    /**
     * Keyed by ticket rather than adapter position, so a row keeps its expanded state through
     * recycling and reordering. Long clicks on the trades tab add or remove tickets here.
     */
    private val expandedPositions = mutableSetOf<Long>()
    /**
     * Read on every bind, click, long click and live update. Setting it does not refresh any row
     * by itself.
     */
    var isTradesTabSelected: Boolean = true

    companion object{
        /**
         * A notifyItemChanged carrying this payload reaches the three-argument onBindViewHolder
         * and skips the full bind.
         */
        const val PAYLOAD_LIVE_UPDATE = "live_update"
    }

    init {
        // Stable ids need getItemId to be unique per item, so every ticket in openPositions has to
        // be distinct.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return openPositions[position].ticket
    }

    override fun onBindViewHolder(
        holder: PositionViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Any payload list containing the live-update marker gets only the live refresh, even if
        // other payloads were merged in. An empty list falls through to super, which runs the full
        // two-argument bind.
        if (payloads.contains(PAYLOAD_LIVE_UPDATE)) {
            val item = openPositions[position]
            holder.updateLiveFields(item)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_position, parent, false)
        return PositionViewHolder(view)
    }

    override fun onBindViewHolder(holder: PositionViewHolder, position: Int) {
        holder.bind(openPositions[position])
    }

    override fun getItemCount() = openPositions.size

    /**
     * Declared inner so it can read the adapter's tab flag, expansion set, callbacks and
     * notifyItemChanged.
     */
    inner class PositionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //Position Layout
        private val positionLayout: LinearLayout = itemView.findViewById(R.id.position)
        private val symbolView: TextView = itemView.findViewById(R.id.position_symbol)
        private val typeView: TextView = itemView.findViewById(R.id.position_type)
        private val volumeView: TextView = itemView.findViewById(R.id.position_volume)

        // Live price values
        private val priceRangeView: TextView = itemView.findViewById(R.id.position_price_range)
        private val profitView: TextView = itemView.findViewById(R.id.position_profit)

        private val detailsView: LinearLayout = itemView.findViewById(R.id.position_details)
        private val openTimeView: TextView = itemView.findViewById(R.id.position_open_time)
        private val slView: TextView = itemView.findViewById(R.id.position_sl)
        private val tpView: TextView = itemView.findViewById(R.id.position_tp)
        private val swapView: TextView = itemView.findViewById(R.id.position_swap)
        private val ticketView: TextView = itemView.findViewById(R.id.position_ticket)

        //Net Position Layout
        private val netPositionLayout: LinearLayout = itemView.findViewById(R.id.net_position)
        private val netSymbolView: TextView = itemView.findViewById(R.id.position_net_symbol)
        private val netVolumeView: TextView = itemView.findViewById(R.id.position_net_volume)

        fun bind(position: Position) {
            // Listeners are replaced on every bind, so each one captures the Position currently
            // shown in this holder.
            itemView.setOnClickListener {
                // On the trades tab a short click goes to onClick, otherwise to onNetClick; a
                // null handler makes the click do nothing.
                val handler = if (isTradesTabSelected) this@PositionAdapter.onClick else this@PositionAdapter.onNetClick
                handler?.invoke(position)
            }

            itemView.setOnLongClickListener {
                // Returning false on the net tab leaves the long press unconsumed, so nothing
                // toggles there.
                if (!isTradesTabSelected) return@setOnLongClickListener false

                val isExpanded = expandedPositions.contains(position.ticket)
                if (isExpanded) {
                    expandedPositions.remove(position.ticket)
                } else {
                    expandedPositions.add(position.ticket)
                }
                // Notifying without a payload forces a full bind, which shows or hides detailsView
                // for the new state.
                notifyItemChanged(bindingAdapterPosition)
                true
            }

            if (isTradesTabSelected) {
                //Show regular position layout
                positionLayout.visibility = View.VISIBLE
                netPositionLayout.visibility = View.GONE

                //Bind position data
                symbolView.text = position.symbol ?: "N/A"
                typeView.text = position.type?.lowercase() ?: "N/A"
                          // The row is coloured only when Store holds a quote for the symbol: blue
                          // for a buy, red otherwise. With a null symbol or no quote the text is
                          // black. The same lookup is repeated for volume and profit.
                          if(position.symbol?.let { Store.instance.state.getQuoteForSymbol(it) } == null) {
                              typeView.setTextColor(
                                  ContextCompat.getColor(
                                      typeView.context,
                                      R.color.black
                                  )
                              )
                          } else{
                              typeView.setTextColor(
                                  ContextCompat.getColor(
                                      typeView.context,
                                      if (position.isBuyPosition()) R.color.primary_blue else R.color.red
                                  )
                              )
                          }

                // This format uses the default locale, so 0.1 prints as "0.10".
                volumeView.text = String.format("%.2f", position.volume)
                    if(position.symbol?.let { Store.instance.state.getQuoteForSymbol(it) } == null) {
                        volumeView.setTextColor(
                            ContextCompat.getColor(
                                volumeView.context,
                                R.color.black
                            )
                        )
                    } else{
                        volumeView.setTextColor(
                            ContextCompat.getColor(
                                volumeView.context,
                                if (position.isBuyPosition()) R.color.primary_blue else R.color.red
                            )
                        )
                    }

                //Initial live price and profit display
                val digits = position.digits
                // The number of decimals comes from the position's digits. With digits 5, price
                // 1.08 and currentPrice 1.0823, the text is "1.08000 → 1.08230".
                priceRangeView.text = String.format(
                    Locale.getDefault(),
                    "%.${digits}f → %.${digits}f",
                    position.price,
                    position.currentPrice,
                )

                val profit = position.currentProfit
                profitView.text = String.format(Locale.getDefault(), "%.2f", profit)

               //Color of the profit
                if(position.symbol?.let { Store.instance.state.getQuoteForSymbol(it) } == null) {
                    profitView.setTextColor(ContextCompat.getColor(profitView.context, R.color.black))
                } else{
                    // A profit of exactly zero stays black, as does any profit when no quote
                    // exists.
                    val profitColorType = if (profit > 0) R.color.primary_blue else if(profit < 0) R.color.red else R.color.black
                    profitView.setTextColor(ContextCompat.getColor(profitView.context, profitColorType))
                }

                val positionExpanded = expandedPositions.contains(position.ticket)
                // Detail texts are only written when the row is expanded. A collapsed row keeps
                // whatever it showed before, but hidden.
                detailsView.visibility = if (positionExpanded) View.VISIBLE else View.GONE

                if (positionExpanded) {
                    openTimeView.text = DateFormatter.formatDateWithPatternFromEpoch(position.time, "yyyy.MM.dd HH:mm:ss")
                     // Stop loss and take profit values of zero or less show a dash instead of a
                     // price.
                     slView.text = if (position.sl > 0) String.format("%.${position.digits}f", position.sl) else "—"
                     tpView.text = if (position.tp > 0) String.format("%.${position.digits}f", position.tp) else "—"
                     swapView.text = String.format("%.2f", position.swap)
                     ticketView.text = "#${position.ticket}"
                }


            } else {
                //Show net position layout
                positionLayout.visibility = View.GONE
                netPositionLayout.visibility = View.VISIBLE

                // The net layout shows only symbol and volume, and live updates skip it.
                netSymbolView.text = position.symbol ?: "N/A"
                netVolumeView.text = String.format("%.2f", position.volume)
            }
        }

        fun updateLiveFields(position: Position) {
            // Net rows have no live fields, so the update stops here.
            if (!isTradesTabSelected) return
            val quote = position.symbol?.let{
                Store.instance.state.getQuoteForSymbol(it)
            }
            val digits = position.digits
            // A buy is valued at the bid and a sell at the ask. Without a quote, the position's
            // own currentPrice is used.
            val currentPrice = if(position.isBuyPosition()){
                quote?.bid ?: position.currentPrice
            } else{
                quote?.ask ?: position.currentPrice
            }

            priceRangeView.text = String.format(
                Locale.getDefault(),
                "%.${digits}f → %.${digits}f",
                position.price,
                currentPrice
            )

            val currentProfit = quote?.let {
                // Profit is the raw price difference times volume. For a buy at 1.1000 with bid
                // 1.1050 and volume 2, this gives 0.01. Without a quote it falls back to
                // position.profit, whereas the full bind shows currentProfit.
                if(position.isBuyPosition()) (it.bid - position.price) * position.volume else (position.price - it.ask) * position.volume
            } ?: position.profit

            profitView.text = String.format(
                Locale.getDefault(),
                "%.2f",
                currentProfit
            )

            // These colour rules match the full bind, so a live refresh does not flip colours
            // inconsistently.
            if(quote == null) {
                profitView.setTextColor(ContextCompat.getColor(profitView.context, R.color.black))
            } else {
                val profitColorType = if (currentProfit > 0) R.color.primary_blue else if (currentProfit < 0) R.color.red else R.color.black
                profitView.setTextColor(
                    ContextCompat.getColor(
                        profitView.context,
                        profitColorType
                    )
                )
            }
        }
    }
}
