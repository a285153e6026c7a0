/*
 * Holds its own mutable copy of the symbol names and shows one per row. moveItem reorders that
 * copy and reports the move to RecyclerView, and currentSymbols returns a snapshot of the current
 * order.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import brarorex.nextgen.R

/**
 * Rows of symbol names in the order being arranged; moveItem reorders them while a row is dragged.
 */
class SymbolArrangeAdapter(symbols: List<String>) :
    RecyclerView.Adapter<SymbolArrangeAdapter.SymbolViewHolder>() {

    private val symbols = symbols.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_symbol_arrange, parent, false)
        return SymbolViewHolder(view)
    }

    override fun onBindViewHolder(holder: SymbolViewHolder, position: Int) {
        holder.name.text = symbols[position]
    }

    override fun getItemCount(): Int = symbols.size

    fun moveItem(from: Int, to: Int) {
        // A position of NO_POSITION, meaning the holder is no longer bound, leaves the list as it
        // is.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return
        // Removing first and inserting at the target index of the shortened list gives the moved
        // order. [A, B, C] with from 0 and to 2 becomes [B, C] and then [B, C, A].
        symbols.add(to, symbols.removeAt(from))
        notifyItemMoved(from, to)
    }

    /**
     * A copy, so the caller cannot change the adapter's list and later moves do not change the
     * result.
     */
    fun currentSymbols(): List<String> = symbols.toList()

    class SymbolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_arrange_symbol_name)
    }
}
