/*
 * Shows category headers and currency-pair symbols in a RecyclerView from one flat list, allItems,
 * from which the visible list `filtered` is derived. Without a query, `filtered` holds every
 * category plus the symbols of expanded categories; with a query, it holds only the matching
 * symbols. Tapping a category flips its expanded flag and rebuilds the list. Tapping a symbol row
 * or its add icon toggles the name in selectedSymbols and recolors that row. Each symbol row shows
 * two flag emoji built from the first six characters of its name.
 */
package brarorex.nextgen.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import brarorex.nextgen.R

class SymbolSelectionAdapter(
    private val allItems: MutableList<ListItem>
) : RecyclerView.Adapter<SymbolSelectionAdapter.SymbolViewHolder>() {

    sealed class ListItem {
        data class Category(val name: String, var expanded: Boolean = false) : ListItem()
        data class Symbol(val category: String, val name: String, val time: String) : ListItem()
    }

    /**
     * Starts as a copy of every item, so symbols under collapsed categories also show until
     * filterSymbols runs or a category is tapped.
     */
    private var filtered: MutableList<ListItem> = allItems.toMutableList()
    /**
     * Bind reads these names to color rows, and the row toggle adds or removes them in place.
     */
    val selectedSymbols = mutableListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_symbol_selection, parent, false)
        return SymbolViewHolder(view)
    }

    override fun onBindViewHolder(holder: SymbolViewHolder, position: Int) {
        holder.bind(filtered[position])
    }

    override fun getItemCount(): Int = filtered.size

    /**
     * Expansion flags are left untouched, so clearing the query restores the categories that were
     * open before the search.
     */
    fun filterSymbols(query: String) {
        if (query.isEmpty()) {
            rebuildFromExpansion()
        } else {
            // Only the query is uppercased, so names must be stored in upper case to match; for
            // example "eur" matches "EURUSD" and "GBPEUR".
            val filteredSymbols = allItems
                .filterIsInstance<ListItem.Symbol>()
                .filter { it.name.contains(query.uppercase()) }
            filtered = filteredSymbols.toMutableList()
            notifyDataSetChanged()
        }
    }

    fun setSelectedSymbols(symbols: List<String>) {
        selectedSymbols.clear()
        selectedSymbols.addAll(symbols)
        notifyDataSetChanged()
    }

    private fun rebuildFromExpansion() {
        // Rebuild the filtered list: show categories and, under the open one, its symbols
        val newList = mutableListOf<ListItem>()
        var currentOpenCategory: String? = null
        // This depends on allItems keeping each category directly before its symbols: a symbol is
        // shown only when the nearest preceding category is expanded and has the same name as the
        // symbol's category.
        for (item in allItems) {
            when (item) {
                is ListItem.Category -> {
                    newList.add(item)
                    currentOpenCategory = if (item.expanded) item.name else null
                }
                is ListItem.Symbol -> {
                    if (currentOpenCategory == item.category) newList.add(item)
                }
            }
        }
        filtered = newList
        notifyDataSetChanged()
    }

    inner class SymbolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.tv_symbol_title)
        private val sub: TextView = itemView.findViewById(R.id.tv_symbol_sub)
        private val flag: TextView = itemView.findViewById(R.id.tv_flag)
        private val folderIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        private val addIcon: ImageView = itemView.findViewById(R.id.iv_expand)

        private fun applySelectionBackground(isSelected: Boolean) {
            itemView.setBackgroundColor(if (isSelected) Color.parseColor("#CDEFF8") else Color.TRANSPARENT)
        }

        fun bind(item: ListItem) {
            when (item) {
                is ListItem.Category -> {
                    addIcon.visibility = View.GONE
                    folderIcon.visibility = View.VISIBLE
                    folderIcon.setImageResource(R.drawable.ic_blue_folder_icon)
                    flag.visibility = View.GONE
                    sub.visibility = View.GONE
                    title.text = item.name

                    // A recycled view may still carry a symbol's selection color, so category rows
                    // clear it explicitly.
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                    itemView.setOnClickListener {
                        item.expanded = !item.expanded
                        rebuildFromExpansion()
                    }
                }

                is ListItem.Symbol -> {
                    addIcon.visibility = View.VISIBLE
                    addIcon.setImageResource(R.drawable.ic_add)
                    folderIcon.visibility = View.GONE
                    flag.visibility = View.VISIBLE
                    sub.visibility = View.VISIBLE
                    title.text = item.name
                    sub.text = item.time
                    flag.text = getTextFlag(item.name)

                    // Restore selection background
                    applySelectionBackground(selectedSymbols.contains(item.name))

                    // Updates the list and only this row's background without notifying the
                    // adapter, so no rebind is triggered.
                    val toggle: (View) -> Unit = {
                        val index = selectedSymbols.indexOf(item.name)
                        val wasSelected = index >= 0
                        if (wasSelected) selectedSymbols.removeAt(index) else selectedSymbols.add(item.name)

                        applySelectionBackground(!wasSelected)
                    }

                    // The row and the add icon share one toggle, so tapping either has the same
                    // effect.
                    itemView.setOnClickListener(toggle)
                    addIcon.setOnClickListener(toggle)
                }
            }
        }
    }

    /**
     * Each letter becomes a regional indicator symbol, and a pair of these renders as a flag; for
     * example 'U' maps to 0x1F1E6 + 20 = 0x1F1FA. Only A to Z give valid indicators.
     */
    private fun flagEmoji(cc: String): String {
        val upper = cc.uppercase()
        return upper.take(2)
            .map { ch -> String(Character.toChars(0x1F1E6 + (ch - 'A'))) }
            .joinToString(separator = "")
    }

    /**
     * A null or unlisted code falls back to the money bag emoji.
     */
    private fun currencyFlag(code: String?): String {
        val iso2 = when (code?.uppercase()) {
            "USD" -> "US"
            "EUR" -> "EU"
            "GBP" -> "GB"
            "JPY" -> "JP"
            "AUD" -> "AU"
            "NZD" -> "NZ"
            "CHF" -> "CH"
            "CAD" -> "CA"
            "CNY" -> "CN"
            else -> ""
        }
        return if (iso2.isNotEmpty()) flagEmoji(iso2) else "💰"
    }

    /**
     * For example "EURUSD" splits into EUR and USD and yields the EU flag followed by the US flag.
     * Characters after the sixth are ignored, and names shorter than six characters get two money
     * bags.
     */
    private fun getTextFlag(symbol: String): String {
        if (symbol.length < 6) return "💰💰"
        val base = symbol.substring(0, 3)
        val quote = symbol.substring(3, 6)
        return "${currencyFlag(base)}${currencyFlag(quote)}"
    }
}
