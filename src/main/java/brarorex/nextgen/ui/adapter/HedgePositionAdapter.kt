/*
 * Shows hedge positions in a RecyclerView, one row per position, with symbol, side and volume,
 * profit and open-to-current prices. Rows are keyed by ticket through stable ids. A full bind sets
 * the static fields and click handler and then calls updateDynamic, while a bind carrying any
 * payload runs only updateDynamic to refresh profit and prices. Current prices and digit counts
 * come from the quote held in the shared store for the position's symbol.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.ProfitCalculator

class HedgePositionAdapter(
    private val hedgePositions: List<Position>,
    private val onHedgeClick: (Position) -> Unit
) : RecyclerView.Adapter<HedgePositionAdapter.HedgePositionViewHolder>() {
    
    init {
        // Row ids come from getItemId, so tickets must be unique within the list for RecyclerView
        // to match rows across changes.
        setHasStableIds(true)
    }
    
    override fun getItemId(position: Int): Long {
        // Use ticket to create stable ID
        return hedgePositions[position].ticket
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HedgePositionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hedge_position, parent, false)
        return HedgePositionViewHolder(view)
    }

    override fun onBindViewHolder(holder: HedgePositionViewHolder, position: Int) {
        val hedgePosition = hedgePositions[position]
        holder.bind(hedgePosition, position)
    }
    
    override fun onBindViewHolder(holder: HedgePositionViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            // Partial update for price/profit changes only
            holder.updateDynamic(hedgePositions[position])
        } else {
            // With no payload the base class forwards to the two-argument onBindViewHolder, which
            // does the full bind.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = hedgePositions.size

    inner class HedgePositionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolText: TextView = itemView.findViewById(R.id.hedge_symbol)
        private val typeVolumeText: TextView = itemView.findViewById(R.id.hedge_type_volume)
        private val profitText: TextView = itemView.findViewById(R.id.hedge_profit)
        private val pricesText: TextView = itemView.findViewById(R.id.hedge_prices)

        fun bind(position: Position, positionIndex: Int) {
            // Symbol (static)
            symbolText.text = position.symbol
            
            // Type and Volume (static)
            val typeText = if (position.isBuyPosition) "buy" else "sell"
            // The side text is fixed lowercase English rather than a string resource.
            typeVolumeText.text = "$typeText ${position.volume}"
            
            // Set type color (static)
            val typeColor = if (position.isBuyPosition) {
                ContextCompat.getColor(typeVolumeText.context, R.color.primary_blue)
            } else {
                ContextCompat.getColor(typeVolumeText.context, R.color.red)
            }
            typeVolumeText.setTextColor(typeColor)
            
            // Update dynamic elements
            updateDynamic(position)

            // Click handler (static)
            itemView.setOnClickListener {
                // The lambda captures the entry of this bind, so a recycled row reports the
                // position it was last fully bound to.
                onHedgeClick(position)
            }
        }
        
        fun updateDynamic(position: Position) {
            // Profit (dynamic)
            val profit = position.profit
            val calculatedProfit = ProfitCalculator.calculatePositionProfit(position)
            // String.format uses the default locale, so the separator may be a comma; for example
            // 12.346 shows as 12.35.
            profitText.text = String.format("%.2f", calculatedProfit)
            
            // Set profit color
            val profitColor = when {
                // The colour follows the sign of the stored profit field: positive is blue,
                // negative red and zero the secondary text colour.
                profit > 0 -> ContextCompat.getColor(profitText.context, R.color.primary_blue)
                profit < 0 -> ContextCompat.getColor(profitText.context, R.color.red)
                else -> ContextCompat.getColor(profitText.context, R.color.text_secondary)
            }
            profitText.setTextColor(profitColor)

            // Prices (dynamic)
            val quote = position.symbol?.let { Store.getInstance().state.getQuoteForSymbol(it) }
            // Digits come from the live quote when there is one, else from the position; for
            // example 5 digits builds "%.5f", used for both prices.
            val preciseDigits = quote?.digits ?: position.digits
            val priceFmt = "%." + preciseDigits + "f"
            // Buys are valued at the bid and sells at the ask. A symbol without a quote shows 0.0.
            // With no symbol the value is null, and the formatter prints "null".
            val currentPrice = if (position.symbol != null) {
                (if (position.isBuyPosition) quote?.bid else quote?.ask) ?: 0.0
            } else {
                null
            }
            // For example a buy opened at 1.1 with a bid of 1.1025 and 5 digits shows "1.10000 →
            // 1.10250".
            pricesText.text = String.format("$priceFmt → $priceFmt", position.price, currentPrice)
        }
    }
}
