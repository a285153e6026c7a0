/*
 * Shows the current account's quoted symbols as a list the user can reorder, and writes the chosen
 * order back into the shared Store. onViewCreated takes the Store singleton, wires the back and OK
 * buttons, then builds the list and attaches a long-press drag helper. The list keeps only quotes
 * whose spread is not Int.MAX_VALUE, narrowed to the account's visible symbols when any are set.
 * It is ordered by the saved order first, with the other symbols appended alphabetically. OK
 * stores the adapter's current order under the account key and dispatches a visibility update;
 * back leaves without storing anything.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.R
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.SymbolArrangeAdapter
import brarorex.nextgen.util.PreferencesManager

/**
 * Full-screen fragment to rearrange symbols.
 * Enhances visual affordance for drag/move operations and persists new order into store.savedSymbolOrder.
 */
class SymbolArrangeFragment : Fragment() {

    companion object {
        const val TAG = "SymbolArrangeFragment"
    }

    /**
     * Set in onViewCreated; every read goes through a safe call, so with no store the list is
     * empty and OK only navigates.
     */
    private var store: Store? = null
    private lateinit var recyclerViewSymbols: RecyclerView
    private lateinit var symbolArrangeAdapter: SymbolArrangeAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_symbol_arrange, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store = Store.getInstance()
        initializeViews(view)
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Recorded on each resume so this screen is stored as the last fragment shown.
        PreferencesManager.getInstance().setLastFragment(R.id.symbolArrangeFragment)
    }

    private fun initializeViews(view: View) {
        recyclerViewSymbols = view.findViewById(R.id.recycler_view_arrange_symbols)

        val btnBack = view.findViewById<ImageButton>(R.id.btn_back_symbol_arrange)
        val btnOk = view.findViewById<ImageButton>(R.id.btn_ok_symbol_arrange)

        btnBack.setOnClickListener {
            // return to the quotes tab without saving
            (activity as brarorex.nextgen.MainActivity).navigateFromOtherToTab(R.id.quotesFragment)
        }

        btnOk.setOnClickListener {
            val newOrder = symbolArrangeAdapter.currentSymbols()
            // Built the same way as the key read in buildDisplayedSymbols, so the saved order is
            // found again for this account.
            val accLogin = store?.state?.currentAccount?.toString()
            // toMutableList stores a new list, so later moves in the adapter do not change the
            // saved order; if savedSymbolOrder is null, nothing is stored.
            store?.state?.savedSymbolOrder?.put(accLogin.toString(), newOrder.toMutableList())
            // Only the order changes: the visible symbols stay as they were, also those this
            // screen leaves out (no quote or no valid spread yet).
            store?.dispatch(Action("UPDATE_SYMBOL_VISIBILITY", store?.state?.visibleSymbols?.get(accLogin.toString())))
            Log.d(TAG, "Saved symbol order with ${newOrder.size} symbols")
            (activity as brarorex.nextgen.MainActivity).navigateFromOtherToTab(R.id.quotesFragment)
        }
    }

    private fun setupRecyclerView() {
        val symbols = buildDisplayedSymbols()
        symbolArrangeAdapter = SymbolArrangeAdapter(symbols)
        recyclerViewSymbols.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewSymbols.adapter = symbolArrangeAdapter

        // Only vertical drags are allowed; the swipe flags are 0, so onSwiped is never reached and
        // is left empty.
        val dragDirs = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val callback = object : ItemTouchHelper.SimpleCallback(dragDirs, 0) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Returning true tells ItemTouchHelper the move was applied, so the drag continues
                // from the new position.
                symbolArrangeAdapter.moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun isLongPressDragEnabled(): Boolean = true

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // simple scale feedback
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    // While an item is dragged, it grows 5% over 120 ms to show it has been picked
                    // up.
                    viewHolder.itemView.animate()?.scaleX(1.05f)?.scaleY(1.05f)?.setDuration(120)?.start()
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Called when the drag ends or is cancelled, and scales the item back to normal
                // size.
                viewHolder.itemView.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(120)?.start()
            }
        }

        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerViewSymbols)
    }

    private fun buildDisplayedSymbols(): List<String> {
        val stateLocal = store?.state ?: return emptyList()

        // Symbols of quotes with a valid spread, restricted to the account's visible symbols if any are set
        val visibleSymbolsPerAccount = stateLocal.visibleSymbols
        val accountKey = stateLocal.currentAccount.toString()
        val visibleSymbolsForAccount = visibleSymbolsPerAccount[accountKey] ?: emptyList()

        val allQuotesForAccount = stateLocal.quotes.values

        // Example: visible symbols [EURUSD, GBPUSD]; quotes EURUSD with spread 12, GBPUSD with
        // spread Int.MAX_VALUE, USDJPY with spread 8. This gives [EURUSD]. With no visible symbols
        // set, it gives [EURUSD, USDJPY].
        val displayedSymbols = if (visibleSymbolsForAccount.isNotEmpty()) {
            allQuotesForAccount.filter { quote -> quote.symbol != null && visibleSymbolsForAccount.contains(quote.symbol) && quote.spread != Int.MAX_VALUE }
        } else {
            allQuotesForAccount.filter { quote -> quote.spread != Int.MAX_VALUE }
        }.mapNotNull { it.symbol }.distinct()

        val savedOrderForAccount = stateLocal.savedSymbolOrder?.get(accountKey) ?: emptyList()

        // Example: saved order [USDJPY, AUDUSD, EURUSD] and displayed symbols [EURUSD, GBPUSD,
        // USDJPY]. AUDUSD is dropped because it is not displayed, and GBPUSD is appended, giving
        // [USDJPY, EURUSD, GBPUSD].
        return if (savedOrderForAccount.isEmpty()) {
            displayedSymbols.sortedBy { symbol -> symbol }
        } else {
            val reorderedList = mutableListOf<String>()
            for (symbolName in savedOrderForAccount) { if (displayedSymbols.contains(symbolName)) reorderedList.add(symbolName) }
            val remainingSymbols = displayedSymbols.filter { !reorderedList.contains(it) }.sortedBy { symbol -> symbol }
            for (symbol in remainingSymbols) reorderedList.add(symbol)
            reorderedList
        }
    }
}
