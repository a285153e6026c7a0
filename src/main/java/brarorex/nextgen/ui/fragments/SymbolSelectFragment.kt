package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.model.Quote
import brarorex.nextgen.model.Symbol
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.SymbolSelectionAdapter
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

class SymbolSelectFragment : Fragment() {
    private var store: Store? = null // Singleton instance of Store for state management
    private lateinit var searchInput: EditText // Input field for searching symbols
    private lateinit var recyclerViewSymbols: RecyclerView // Displays the list of symbols
    private lateinit var symbolAdapter: SymbolSelectionAdapter // Adapter for the RecyclerView

    companion object {
        const val TAG = "SymbolSelectFragment" // Tag for logging purposes
    }

    /**
     * Inflates the layout for the fragment.
     * @param inflater The LayoutInflater object to inflate the layout.
     * @param container Optional parent ViewGroup.
     * @param savedInstanceState Optional saved state of the fragment.
     * @return The root view of the fragment.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_symbol_select, container, false)
    }

    /**
     * Called after the view is created. Initializes the store, UI components, and listeners.
     * @param view The root view of the fragment.
     * @param savedInstanceState Optional saved state of the fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: store must be set before setupRecyclerView reads state, and the adapter
        // must exist before the search listener can call filterSymbols.
        super.onViewCreated(view, savedInstanceState)

        // Initialize Store instance
        store = Store.getInstance()

        // Initialize views
        initializeViews(view)

        // Set up RecyclerView
        setupRecyclerView()

        // Set up search listener
        setupSearchListener()
    }

    /**
     * Called when the fragment is resumed. Updates the last visited fragment in preferences.
     */
    override fun onResume() {
        // The last fragment is recorded on every resume, not only on first creation.
        super.onResume()
        // Save current fragment to preferences
        PreferencesManager.getInstance().setLastFragment(R.id.symbolSelectFragment)
    }

    /**
     * Initializes the views for the fragment.
     * @param view The root view of the fragment.
     */
    private fun initializeViews(view: View) {
        // Use findViewById instead of view binding
        searchInput = view.findViewById(R.id.et_search_symbol)
        recyclerViewSymbols = view.findViewById(R.id.recycler_view_symbols)

        val closeButton: ImageButton = view.findViewById(R.id.btn_close_symbol_select)
        val saveButton: ImageButton = view.findViewById(R.id.btn_save_symbol_select)

        closeButton.setOnClickListener {
            // Discard changes and go back to the Quotes tab
            Log.d(TAG, "Close button clicked - discarding changes")

            (activity as MainActivity).navigateFromOtherToTab(R.id.quotesFragment)
        }
        saveButton.setOnClickListener {
            // Persist the selected symbols
            Log.d(TAG, "Save button clicked - persisting symbol visibility changes")

            // The selection is read from the adapter's current state, including any toggles made
            // while a search filter was active.
            val selectedSymbols = symbolAdapter.selectedSymbols

            // If store is null, nothing is dispatched, but navigation below still happens.
            store?.let { currentStore ->
                currentStore.dispatch(Action("UPDATE_SYMBOL_VISIBILITY", selectedSymbols))
            }

            // Navigate back
            Navigation.findNavController(view).navigateUp()
        }
    }

    /**
     * Sets up the RecyclerView with categories and symbols.
     * Adapter displays information such as last update time.
     */
    private fun setupRecyclerView() {
        // Build initial list of items from state
        val initialItems = buildRealItems()
        symbolAdapter = SymbolSelectionAdapter(initialItems.toMutableList()) // No callback needed

        // Set visible symbols in adapter
        val visibleSymbols = store?.state?.visibleSymbols
        val visibleSymbolsList = if (visibleSymbols != null) {
            val currentAccount = store?.state?.currentAccount
            // Visible symbols are keyed by the account's string form, so a null currentAccount
            // looks up the key "null". An absent key yields no selection.
            visibleSymbols[currentAccount.toString()] ?: emptyList()
        } else {
            emptyList()
        }

        // Used only for the count in the log below.
        val allSymbols = initialItems.filterIsInstance<SymbolSelectionAdapter.ListItem.Symbol>()
            .map { it.name }
            .toSet()

        // setSelectedSymbols is called in both branches, so the adapter's selection always starts
        // from the stored state.
        if (visibleSymbolsList.isNotEmpty()) {
            // Pass the selected symbols to the adapter
            symbolAdapter.setSelectedSymbols(visibleSymbolsList)
            Log.d(TAG, "Initialized adapter with ${visibleSymbolsList.size} visible symbols")
        } else {
            symbolAdapter.setSelectedSymbols(emptyList())
            Log.d(TAG, "No visible symbols set")
        }


        // Configure RecyclerView
        recyclerViewSymbols.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewSymbols.adapter = symbolAdapter

        Log.d(TAG, "RecyclerView setup with ${allSymbols.size} symbols")

    }

    /**
     * Sets up the listener for the search input field.
     */
    private fun setupSearchListener() {
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // No implementation needed
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filter symbols based on the search query
                val query = s?.toString() ?: ""
                symbolAdapter.filterSymbols(query)
                Log.d(TAG, "Filtering symbols with query: $query")
            }

            override fun afterTextChanged(s: Editable?) {
                // No implementation needed
            }
        })
    }

    /**
     * Build the real items (categories and symbols) from the current state
     * Directly instantiates SymbolSelectionAdapter.ListItem (no wrappers).
     */
    private fun buildRealItems(): List<SymbolSelectionAdapter.ListItem> {
        val symbolsFromState: List<Symbol> = store?.state?.symbols ?: emptyList()
        // Symbols with a null name are dropped here, so mapNotNull below never removes anything.
        val validSymbols = symbolsFromState.filter { it.symbol != null }
        val grouped = validSymbols.groupBy { symbol ->
            val path = symbol.path ?: symbol.desc ?: "All"
            // Group key is the first segment of path (or desc if path is null), split on either
            // slash and trimmed. For example, "Forex\Majors" and "Forex/Minors" both group under
            // "Forex". A leading slash gives an empty first segment, which maps to "All".
            path.split('\\', '/').firstOrNull()?.trim()?.ifEmpty { "All" } ?: "All"
        }

        val result = mutableListOf<SymbolSelectionAdapter.ListItem>()
        val quotes: Map<String, Quote> = store?.state?.quotes ?: emptyMap()
        var isFirst = true
        // Groups are ordered by natural string order of the name. Only the first category emitted
        // gets isFirst = true.
        grouped.toSortedMap().forEach { (groupName, groupSymbols) ->
            result.add(SymbolSelectionAdapter.ListItem.Category(groupName, isFirst))
            isFirst = false
            groupSymbols.mapNotNull { it.symbol }.sorted().forEach { symbolName ->
                val q = quotes[symbolName]
                // A missing quote or a timestamp of zero or less shows an empty update time
                // instead of a formatted one.
                val ts = q?.timestamp ?: 0L
                val updatedTime = if (ts > 0L) DateFormatter.formatTimeFromEpoch(ts) else ""
                result.add(SymbolSelectionAdapter.ListItem.Symbol(groupName, symbolName, updatedTime))
            }
        }
        return result
    }
}
