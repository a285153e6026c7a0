/*
 * Keeps the full quote list plus a filtered shownQuotes. Every bind and index lookup uses
 * shownQuotes, which applySearch rebuilds by a case-insensitive substring match on the symbol.
 * oneClickEnabled picks one of two row holders for all rows at once. Both holders send Buy and
 * Sell to the listener with the volume from volumeOf, which parses the per-symbol text kept in
 * volumes. The one-click row writes that text on every edit, and its minus and plus buttons step
 * the volume within the quote's limits. updateQuotes does not notify, so the caller must;
 * updateQuoteBySymbol patches a single shown row.
 */
package brarorex.nextgen.ui.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import brarorex.nextgen.R
import brarorex.nextgen.model.Quote
import brarorex.nextgen.util.DateFormatter

/**
 * Rows of the Quotes tab: a plain row (item_quote) or, with one-click trading on, a row with its
 * own volume and Buy/Sell buttons (item_quote_detailed). The volume typed in a row is kept per
 * symbol, so the frequent rebinds do not reset it.
 */
class QuoteAdapter(quotes: MutableList<Quote>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The callbacks for the row buttons and for pressing on a symbol. The volume passed is the one
     * in effect at the moment of the tap.
     */
    interface OnQuoteActionListener {
        fun onBuyClick(quote: Quote, volume: Double)
        fun onSellClick(quote: Quote, volume: Double)
        fun onSymbolLongPress(quote: Quote)
    }

    companion object {
        private const val TYPE_SIMPLE = 0
        private const val TYPE_ONE_CLICK = 1
    }

    /**
     * A copy, so later edits to the list passed in do not change what the adapter filters.
     */
    private var allQuotes: List<Quote> = quotes.toList()
    private val shownQuotes = mutableListOf<Quote>()
    /**
     * Maps symbol names to the raw volume text, which may contain a comma or be empty. Entries
     * persist across search and mode changes.
     */
    private val volumes = HashMap<String, String>()
    private var listener: OnQuoteActionListener? = null
    private var oneClickEnabled = false
    private var searchQuery = ""

    init {
        // Property initializers and init blocks run in declaration order. allQuotes and
        // shownQuotes are therefore already set when this first filter runs.
        applySearch()
    }

    fun setOnQuoteActionListener(listener: OnQuoteActionListener) {
        this.listener = listener
    }

    fun setOneClickEnabled(enabled: Boolean) {
        oneClickEnabled = enabled
        // The view type of every row changes together, so all rows are redrawn and rebuilt with
        // the other holder type.
        notifyDataSetChanged()
    }

    fun setSearchQuery(query: String) {
        searchQuery = query
        applySearch()
        notifyDataSetChanged()
    }

    /**
     * Refilters without notifying. The caller is expected to notify afterwards.
     */
    fun updateQuotes(quotes: List<Quote>) {
        allQuotes = quotes.toList()
        applySearch()
    }

    /**
     * Only the shown copy is replaced; allQuotes is left as it was. A symbol hidden by the search
     * is not found, so nothing changes for it.
     */
    fun updateQuoteBySymbol(symbol: String, quote: Quote) {
        val index = shownQuotes.indexOfFirst { it.symbol == symbol }
        if (index >= 0) {
            shownQuotes[index] = quote
            notifyItemChanged(index)
        }
    }

    private fun applySearch() {
        shownQuotes.clear()
        // An empty query keeps every quote, including those with a null symbol. A non-empty query
        // drops null symbols. For example, "usd" matches "EURUSD".
        shownQuotes.addAll(allQuotes.filter { searchQuery.isEmpty() || it.symbol?.contains(searchQuery, ignoreCase = true) == true })
    }

    override fun getItemCount(): Int = shownQuotes.size

    /**
     * Every position gets the same type, so a list never mixes simple and one-click rows.
     */
    override fun getItemViewType(position: Int): Int = if (oneClickEnabled) TYPE_ONE_CLICK else TYPE_SIMPLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_ONE_CLICK) {
            OneClickViewHolder(inflater.inflate(R.layout.item_quote_detailed, parent, false))
        } else {
            SimpleViewHolder(inflater.inflate(R.layout.item_quote, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val quote = shownQuotes[position]
        when (holder) {
            is SimpleViewHolder -> holder.bind(quote)
            is OneClickViewHolder -> holder.bind(quote)
        }
    }

    /**
     * A limit of zero or below counts as unset: the minimum and step then default to 0.01 and the
     * maximum has no bound.
     */
    private fun minVolume(quote: Quote) = if (quote.min_vol > 0) quote.min_vol else 0.01
    private fun maxVolume(quote: Quote) = if (quote.max_vol > 0) quote.max_vol else Double.MAX_VALUE
    private fun stepVolume(quote: Quote) = if (quote.step_vol > 0) quote.step_vol else 0.01
    /**
     * Volumes are always written with a dot under Locale.US. volumeOf also turns a comma typed by
     * the user into a dot before parsing.
     */
    private fun formatVolume(volume: Double) = String.format(Locale.US, "%.2f", volume)
    private fun formatPrice(price: Double, digits: Int) = String.format("%.${digits}f", price)

    /** The row's volume: what was typed for the symbol, else its minimum volume. */
    private fun volumeOf(quote: Quote): Double =
        volumes[quote.symbol]?.replace(',', '.')?.toDoubleOrNull() ?: minVolume(quote)

    inner class SimpleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbol: TextView = itemView.findViewById(R.id.quote_symbol)
        private val time: TextView = itemView.findViewById(R.id.quote_time)
        private val spread: TextView = itemView.findViewById(R.id.quote_spread_value)
        private val bidPrice: TextView = itemView.findViewById(R.id.quote_bid_price)
        private val bidLastDigit: TextView = itemView.findViewById(R.id.quote_bid_last_digit)
        private val askPrice: TextView = itemView.findViewById(R.id.quote_ask_price)
        private val askLastDigit: TextView = itemView.findViewById(R.id.quote_ask_last_digit)
        private val bidLow: TextView = itemView.findViewById(R.id.quote_bid_low)
        private val askHigh: TextView = itemView.findViewById(R.id.quote_ask_high)

        fun bind(quote: Quote) {
            val context = itemView.context
            symbol.text = quote.symbol
            time.text = DateFormatter.formatTimeFromEpoch(quote.timestamp)
            spread.text = context.getString(R.string.spread_label, quote.spread)
            bidPrice.text = quote.getBidWithoutLastDigit()
            bidLastDigit.text = quote.getLastDigitOfBid()
            askPrice.text = quote.getAskWithoutLastDigit()
            askLastDigit.text = quote.getLastDigitOfAsk()
            // Shows bid_low and ask_high when they are positive, otherwise the quote's low and
            // high, with the symbol's digits.
            bidLow.text = context.getString(R.string.low_label, formatPrice(if (quote.bid_low > 0) quote.bid_low else quote.low, quote.digits))
            askHigh.text = context.getString(R.string.high_label, formatPrice(if (quote.ask_high > 0) quote.ask_high else quote.high, quote.digits))

            // Tapping the bid sells and tapping the ask buys. The volume is read at tap time, so a
            // value typed earlier in one-click mode still applies, and with nothing typed the
            // minimum volume is used.
            val sell = View.OnClickListener { listener?.onSellClick(quote, volumeOf(quote)) }
            val buy = View.OnClickListener { listener?.onBuyClick(quote, volumeOf(quote)) }
            bidPrice.setOnClickListener(sell)
            bidLastDigit.setOnClickListener(sell)
            askPrice.setOnClickListener(buy)
            askLastDigit.setOnClickListener(buy)
            // A plain tap on the row triggers the same symbol callback as a long press.
            itemView.setOnClickListener { listener?.onSymbolLongPress(quote) }
            itemView.setOnLongClickListener {
                listener?.onSymbolLongPress(quote)
                true
            }
        }
    }

    inner class OneClickViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbol: TextView = itemView.findViewById(R.id.detail_symbol)
        private val time: TextView = itemView.findViewById(R.id.detail_time)
        private val spread: TextView = itemView.findViewById(R.id.detail_spread_value)
        private val low: TextView = itemView.findViewById(R.id.detail_low_price)
        private val high: TextView = itemView.findViewById(R.id.detail_high_price)
        private val sell: Button = itemView.findViewById(R.id.detail_btn_sell)
        private val buy: Button = itemView.findViewById(R.id.detail_btn_buy)
        private val volumeInput: EditText = itemView.findViewById(R.id.detail_volume_input)
        private val minus: Button = itemView.findViewById(R.id.detail_btn_minus)
        private val plus: Button = itemView.findViewById(R.id.detail_btn_plus)
        private var volumeWatcher: TextWatcher? = null

        fun bind(quote: Quote) {
            val context = itemView.context
            val name = quote.symbol ?: ""
            symbol.text = name
            time.text = DateFormatter.formatTimeFromEpoch(quote.timestamp)
            spread.text = context.getString(R.string.spread_equals_label, quote.spread)
            low.text = context.getString(R.string.low_label, formatPrice(if (quote.bid_low > 0) quote.bid_low else quote.low, quote.digits))
            high.text = context.getString(R.string.high_label, formatPrice(if (quote.ask_high > 0) quote.ask_high else quote.high, quote.digits))
            sell.text = "${context.getString(R.string.sell_label)}\n${formatPrice(quote.bid, quote.digits)}"
            buy.text = "${context.getString(R.string.buy_label)}\n${formatPrice(quote.ask, quote.digits)}"

            // The previous watcher captured the symbol this holder showed before. Removing it
            // before setText stops the new text from being saved under that old symbol.
            volumeWatcher?.let { volumeInput.removeTextChangedListener(it) }
            // The first bind of a symbol seeds its text with the minimum volume, so a quote whose
            // min_vol is 0 starts at "0.01".
            val volumeText = volumes.getOrPut(name) { formatVolume(minVolume(quote)) }
            // setText runs only when the text differs, so a rebind while the user types does not
            // reset the text or the cursor.
            if (volumeInput.text.toString() != volumeText) volumeInput.setText(volumeText)
            volumeWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Stores the text as typed, even empty or invalid. volumeOf falls back to the
                    // minimum when the text does not parse.
                    volumes[name] = s?.toString() ?: ""
                }
            }
            volumeInput.addTextChangedListener(volumeWatcher)

            minus.setOnClickListener {
                // With volume 0.05 and step 0.01, this gives 0.04; at the 0.01 minimum it stays
                // 0.01. setText fires the watcher, which saves the new value for the symbol.
                volumeInput.setText(formatVolume(max(minVolume(quote), volumeOf(quote) - stepVolume(quote))))
            }
            plus.setOnClickListener {
                // Capped at the quote's maximum. With no maximum set, the cap is Double.MAX_VALUE.
                volumeInput.setText(formatVolume(min(maxVolume(quote), volumeOf(quote) + stepVolume(quote))))
            }
            sell.setOnClickListener { listener?.onSellClick(quote, volumeOf(quote)) }
            buy.setOnClickListener { listener?.onBuyClick(quote, volumeOf(quote)) }
            itemView.setOnLongClickListener {
                listener?.onSymbolLongPress(quote)
                true
            }
        }
    }
}
