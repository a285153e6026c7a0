/*
 * Shows a live quote list taken from a shared Store, filtered by the current account's visible
 * symbols and saved order, and lets the user trade or open detail screens for a symbol. On each
 * store change, the callback runs on the view's thread, adds every quote to a per-symbol history
 * covering 20 seconds, then rebuilds the list in loadQuotes. While the store reports no
 * connection, a 30 ms main-looper ticker pushes bid/ask values interpolated 200 ms in the past
 * from that history into the adapter. The one-click flag, search query, scroll state and open
 * detail quote live in an activity-scoped view model, so they outlive this fragment's view.
 * onViewCreated wires views, adapter and listeners before loading and subscribing, and
 * onDestroyView undoes the subscription and ticker.
 */
package brarorex.nextgen.ui.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayDeque

import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.QuoteAdapter
import brarorex.nextgen.util.PreferencesManager

/**
 * Acts as the toolbar-button provider for MainActivity and as the row-action listener for
 * QuoteAdapter, so both call back into this class.
 */
class QuotesFragment : Fragment(), MainActivity.ToolbarButtonListener, QuoteAdapter.OnQuoteActionListener {

    // UI Components
    private lateinit var switchOneClick: SwitchCompat
    private lateinit var recyclerViewQuotes: RecyclerView
    private lateinit var etSearchSymbol: EditText
    private lateinit var layoutOneClick: LinearLayout
    private lateinit var loadingProgress: ProgressBar
    private lateinit var quotesContainer: LinearLayout

    // Symbol Detail Dialog UI Components
    private lateinit var symbolDetailOverlayContainer: FrameLayout
    private lateinit var overlayBackground: View
    private lateinit var symbolDetailBottomSheet: LinearLayout
    private lateinit var bsSymbolTitle: TextView
    private lateinit var bsBtnNewOrder: Button
    private lateinit var bsBtnDetails: Button
    private lateinit var bsBtnChart: Button

    private lateinit var quoteAdapter: QuoteAdapter
    private var store: Store? = null
    private var mainActivity: MainActivity? = null
    private lateinit var viewModel: QuotesViewModel

    // Real-time data
    private val quotes = mutableListOf<Quote>()
    /**
     * Per-symbol deques, oldest entry first, because appendHistory always adds at the end;
     * pickQuoteForTime depends on timestamps rising from front to back.
     */
    private val quoteHistory = HashMap<String, ArrayDeque<Quote>>()
    /**
     * Non-null while the ticker is scheduled; startUiTicker uses it to avoid starting a second
     * loop, and the runnable clears it when it stops itself.
     */
    private var uiRunnable: Runnable? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Ticker period: updateUiTick runs about 33 times a second while disconnected.
     */
    private val uiIntervalMs: Long = 30
    /**
     * The ticker shows prices from this far behind now, so a later history sample usually exists
     * to interpolate toward.
     */
    private val uiDelayMs: Long = 200

    companion object {
        const val TAG = "QuotesFragment"

        /**
         * Both ids are returned by getToolbarButtons and matched again in onToolbarButtonClick, so
         * the two must stay in step.
         */
        const val BUTTON_ADD = 1
        const val BUTTON_ARRANGE = 9
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModel with Activity scope
        viewModel = requireActivity().run {
            ViewModelProvider(this).get(QuotesViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_quotes, container, false)
    }

    override fun onDestroyView() {
        // Ends the store callbacks first, so no further list rebuild is requested while the views
        // are being torn down.
        unsubscribe?.invoke()
        // Save state before destroying
        saveScrollState()
        // Without this the runnable keeps rescheduling itself for as long as the fragment stays
        // added, even with no view.
        stopUiTicker()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Records this screen on every resume, not only on first creation.
        val prefs = PreferencesManager.getInstance()
        // Store the last fragment ID
        prefs.setLastFragment(R.id.quotesFragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: every lateinit view must be bound before the adapter, listeners and
        // loadQuotes touch them.
        store = Store.getInstance()
        mainActivity = activity as? MainActivity

        // Initialize UI components
        initializeViews(view)

        // Setup RecyclerView
        setupRecyclerView()

        // Setup listeners
        setupListeners()

        // Load initial data
        loadQuotes()

        // Restore UI state
        restoreUIState()

        // Restore scroll position after the RecyclerView has been laid out
        recyclerViewQuotes.post {
            restoreScrollState()
        }

        // Subscribe to Redux state changes
        subscribeToState()
        // Started after the subscription; the ticker only writes to the adapter that
        // setupRecyclerView created.
        startUiTicker()

        // Any touch-down on the root hides the keyboard and drops search focus; returning false
        // leaves the event to other handlers.
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Hide keyboard
                val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    (requireActivity().currentFocus ?: View(requireContext())).windowToken, 0
                )
                // Clear focus from the search field
                etSearchSymbol.clearFocus()
            }
            false // Allow other event handlers to proceed
        }
    }

    private fun initializeViews(view: View) {
        // Main UI components
        switchOneClick = view.findViewById(R.id.switch_one_click)
        recyclerViewQuotes = view.findViewById(R.id.recycler_view_quotes)
        etSearchSymbol = view.findViewById(R.id.et_search_symbol)
        layoutOneClick = view.findViewById(R.id.layout_one_click)
        loadingProgress = view.findViewById(R.id.loading_progress)
        quotesContainer = view.findViewById(R.id.quotes_container)

        // Symbol Detail Dialog components
        symbolDetailOverlayContainer = view.findViewById(R.id.symbol_detail_overlay_container)
        overlayBackground = view.findViewById(R.id.overlay_background)
        symbolDetailBottomSheet = view.findViewById(R.id.symbol_detail_bottom_sheet)
        bsSymbolTitle = view.findViewById(R.id.bs_symbol_title)
        bsBtnNewOrder = view.findViewById(R.id.bs_btn_new_order)
        bsBtnDetails = view.findViewById(R.id.bs_btn_details)
        bsBtnChart = view.findViewById(R.id.bs_btn_chart)
    }

    override fun getToolbarButtons(): List<MainActivity.ToolbarButton> {
        return listOf(
            MainActivity.ToolbarButton(
                id = BUTTON_ARRANGE,
                iconRes = R.drawable.ic_sort,
                contentDescription = getString(R.string.toolbar_arrange)
            ),
            MainActivity.ToolbarButton(
                id = BUTTON_ADD,
                iconRes = R.drawable.ic_add,
                contentDescription = getString(R.string.add_symbol)
            )
        )
    }

    override fun onToolbarButtonClick(buttonId: Int) {
        when (buttonId) {
            BUTTON_ADD -> {
                // Navigate to symbol management
                showSymbolsFragment()
            }
            BUTTON_ARRANGE -> {
                // Navigate to symbol arrange fragment
                showSymbolArrangeFragment()
            }
        }
    }

    private fun setupRecyclerView() {
        // Setup adapter with listener
        quoteAdapter = QuoteAdapter(quotes).apply {
            setOnQuoteActionListener(this@QuotesFragment)
            setOneClickEnabled(viewModel.oneClickEnabled)
            setSearchQuery(viewModel.searchQuery)
        }

        // Setup RecyclerView
        recyclerViewQuotes.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = quoteAdapter
            itemAnimator = null // Disable animations to prevent flicker
        }
    }

    /**
     * The listeners are already attached at this point, so both assignments fire them, writing the
     * view model's own values back into it and the adapter.
     */
    private fun restoreUIState() {
        // Restore one-click trading switch state
        switchOneClick.isChecked = viewModel.oneClickEnabled

        // Restore search query
        etSearchSymbol.setText(viewModel.searchQuery)
    }

    /**
     * Saves the current RecyclerView scroll position.
     * Called when the fragment's view is destroyed.
     */
    private fun saveScrollState() {
        val layoutManager = recyclerViewQuotes.layoutManager
        if (layoutManager != null) {
            val state = Bundle()
            // The key must match the one restoreScrollState reads; the state is kept in the view
            // model rather than in a saved-instance Bundle.
            state.putParcelable("layout_state", layoutManager.onSaveInstanceState())
            viewModel.recyclerViewState = state
        }
    }

    /**
     * Restores the saved RecyclerView scroll position.
     */
    private fun restoreScrollState() {
        val layoutManager = recyclerViewQuotes.layoutManager
        val savedState = viewModel.recyclerViewState

        if (savedState != null) {
            val listState = savedState.getParcelable<Parcelable>("layout_state")
            // With nothing saved yet, such as on first open, the list keeps its default position
            // at the top.
            if (listState != null && layoutManager != null) {
                layoutManager.onRestoreInstanceState(listState)
            }
        }
    }

    private fun setupListeners() {
        // One-click trading switch listener
        switchOneClick.setOnCheckedChangeListener { _, isChecked ->
            viewModel.oneClickEnabled = isChecked
            // The adapter gets the flag directly; it does not read it from the view model.
            quoteAdapter.setOneClickEnabled(isChecked)
            Log.d(TAG, "One-click trading: ${if (isChecked) "ENABLED" else "DISABLED"}")
        }

        // Search symbol text listener
        etSearchSymbol.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null text becomes an empty query, which the adapter receives like any other
                // query.
                val query = s?.toString() ?: ""
                viewModel.searchQuery = query
                quoteAdapter.setSearchQuery(query)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Symbol Detail Dialog - Button listeners
        bsBtnNewOrder.setOnClickListener {
            // Each sheet button acts only while a detail quote is set, and the navigation call
            // runs before the sheet starts to slide out.
            viewModel.currentDetailQuote?.let { quote ->
                onNewOrderClick(quote)
                hideSymbolDetail()
            }
        }

        bsBtnDetails.setOnClickListener {
            viewModel.currentDetailQuote?.let { quote ->
                onDetailsClick(quote)
                hideSymbolDetail()
            }
        }

        bsBtnChart.setOnClickListener {
            viewModel.currentDetailQuote?.let { quote ->
                onChartClick(quote)
                hideSymbolDetail()
            }
        }

        // Overlay background click - close dialog
        overlayBackground.setOnClickListener {
            hideSymbolDetail()
        }
    }

    /**
     * Rebuilds the shown list from the store on each call: filter by visibility, order by the
     * saved list, then hand a snapshot to the adapter.
     */
    private fun loadQuotes() {
        // Get quotes from Redux state
        val state = store?.getState()
        val stateQuotes = state?.quotes
        // With a null state or account this is the text "null", and both per-account lookups use
        // that as their key.
        val currentAccount = state?.currentAccount.toString()
        val visibleSymbols = state?.visibleSymbols?.get(currentAccount)
        val savedOrder = state?.savedSymbolOrder?.get(currentAccount) ?: emptyList()

        // Show/hide loading state
        if (stateQuotes.isNullOrEmpty()) {
            loadingProgress.isVisible = true
            quotesContainer.isVisible = false
        } else {
            loadingProgress.isVisible = false
            quotesContainer.isVisible = true
        }

        // Filter quotes by visibility; drop placeholders with spread == MAX_VALUE
        val visibleQuotes = if (stateQuotes.isNullOrEmpty()) {
            emptyList()
        } else if (!visibleSymbols.isNullOrEmpty()) {
            stateQuotes.values.filter {
                it.symbol != null &&
                        visibleSymbols.contains(it.symbol) &&
                        it.spread != Int.MAX_VALUE
            }
        } else {
            // If visibleSymbols is null or empty, show all quotes with spread != MAX_VALUE
            stateQuotes.values.filter { it.spread != Int.MAX_VALUE }
        }

        // Create a map for quick lookup (quotes without a symbol are skipped)
        val quotesMap = visibleQuotes
            .mapNotNull { quote -> quote.symbol?.let { symbol -> symbol to quote } }
            .toMap()
            .toMutableMap()

        // Apply custom order if exists, append remaining alphabetically
        val orderedList = mutableListOf<Quote>()

        // Add quotes in saved order
        savedOrder.forEach { symbol ->
            quotesMap.remove(symbol)?.let { quote ->
                orderedList.add(quote)
            }
        }

        // Add remaining quotes alphabetically
        orderedList.addAll(quotesMap.values.sortedBy { it.symbol })

        // Symbols not shown before get their own copy
        val nextQuotes = orderedList.map { newQuote ->
            val symbol = newQuote.symbol
            // Symbols already in the list keep the store's object as-is; only symbols new to the
            // list are copied.
            val existing = quotes.firstOrNull { it.symbol == symbol }
            if (existing != null) newQuote else newQuote.copy()
        }

        // The list is refilled in place, and the adapter gets a separate snapshot followed by a
        // full rebind.
        quotes.clear()
        quotes.addAll(nextQuotes)
        quoteAdapter.updateQuotes(quotes.toList())
        quoteAdapter.notifyDataSetChanged()
    }

    /**
     * Failures are logged and shown as a toast; with no MainActivity host nothing navigates,
     * though the debug line is still logged.
     */
    private fun showSymbolsFragment() {
        try {
            // Navigate to symbol selection where user can toggle visibility
            mainActivity?.navigateFromTabToOther(R.id.symbolSelectFragment)
            Log.d(TAG, "Navigating to symbol selection fragment for managing symbol visibility")

        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to symbol selection fragment: ${e.message}")
            Toast.makeText(requireContext(), "Error opening symbol selector", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSymbolArrangeFragment() {
        try {
            // Navigate to symbol arrange fragment
            mainActivity?.navigateFromTabToOther(R.id.symbolArrangeFragment)
            Log.d(TAG, "Navigating to symbol arrange fragment")

        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to symbol arrange fragment: ${e.message}")
            Toast.makeText(requireContext(), "Error opening symbol arrange", Toast.LENGTH_SHORT).show()
        }
    }


    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    private fun subscribeToState() {
        // The function the store returns is kept so onDestroyView can end this subscription.
        unsubscribe = store?.subscribe { newState ->
            if (!isAdded) return@subscribe
            // Work is posted to the view, so it runs on its thread and is skipped once the view is
            // gone.
            view?.post {
                // History must be appended before the rebuild; every quote in the state is
                // appended on every change, so unchanged quotes add repeat entries.
                appendHistory(newState.quotes.values)
                loadQuotes()

                if (newState.oneClickTradeLocked) {
                    // Hide one-click trading section if locked
                    layoutOneClick.visibility = View.GONE
                    // Turning the switch off also fires its listener, which clears the view model
                    // flag and updates the adapter.
                    switchOneClick.isChecked = false
                } else {
                    layoutOneClick.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The guard keeps repeat calls from running two loops on the same handler.
     */
    private fun startUiTicker() {
        if (uiRunnable != null) return
        uiRunnable = object : Runnable {
            override fun run() {
                // Once the fragment is detached the loop clears its handle and does not
                // reschedule.
                if (!isAdded) {
                    uiRunnable = null
                    return
                }
                // Ticks from the quote history only while not connected
                val state = store?.getState()
                // While connected, fresh prices come through loadQuotes on each store change, so
                // the ticker does nothing but reschedule.
                if (store == null || state == null || !state.isConnected) {
                    updateUiTick()
                }
                uiHandler.postDelayed(this, uiIntervalMs)
            }
        }
        // The first run is posted right away; later runs follow every uiIntervalMs.
        uiHandler.post(uiRunnable!!)
    }

    private fun stopUiTicker() {
        uiRunnable?.let { uiHandler.removeCallbacks(it) }
        uiRunnable = null
    }

    /**
     * For each shown quote it takes the interpolated history value, else the store's current
     * quote, else the shown quote itself. It compares against the quotes entry, which this method
     * never changes, so the adapter is updated on any tick where bid or ask differs from what
     * loadQuotes last set.
     */
    private fun updateUiTick() {
        val targetTime = System.currentTimeMillis() - uiDelayMs
        for (i in quotes.indices) {
            val current = quotes[i]
            val symbol = current.symbol ?: continue
            val interpolated = pickQuoteForTime(symbol, targetTime)
                ?: store?.getState()?.quotes?.get(symbol)
                ?: current
            if (current.bid != interpolated.bid || current.ask != interpolated.ask) {
                quoteAdapter.updateQuoteBySymbol(symbol, interpolated)
            }
        }
    }

    private fun appendHistory(newQuotes: Collection<Quote>) {
        // Keep the last 20 seconds of quotes per symbol
        val cutoff = System.currentTimeMillis() - 20_000L
        for (quote in newQuotes) {
            val symbol = quote.symbol ?: continue
            // Locking covers both the map lookup and the deque changes for one symbol at a time.
            synchronized(quoteHistory) {
                val history = quoteHistory.getOrPut(symbol) { ArrayDeque() }
                // A copy is stored so that later changes to the store's object cannot alter the
                // recorded prices.
                history.addLast(quote.copy())
                // Only symbols present in this update are pruned; a deque is never removed once
                // created.
                while (history.isNotEmpty() && history.first.timestamp < cutoff) {
                    history.removeFirst()
                }
            }
        }
    }

    /**
     * Finds the newest history entry at or before targetTimeMs (before) and the entry right after
     * it (after) by walking back from the newest. With no entry at or before the target it returns
     * the newest entry, or null for an empty deque. With nothing newer than before, it returns
     * before unchanged. Interpolated prices go into a copy, so the stored entries keep the prices
     * that arrived.
     */
    private fun pickQuoteForTime(symbol: String, targetTimeMs: Long): Quote? {
        val history = quoteHistory[symbol] ?: return null
        var before: Quote? = null
        var after: Quote? = null
        val iter = history.descendingIterator()
        while (iter.hasNext()) {
            // Walking back overwrites after at each step, so it ends as the oldest entry newer
            // than the target.
            val candidate = iter.next()
            if (candidate.timestamp <= targetTimeMs) {
                before = candidate
                break
            }
            after = candidate
        }
        if (before == null) {
            return history.peekLast()
        }
        if (after != null) {
            before = before.copy()
            // after is newer than the target and before is not, so the divisor is always above
            // zero and the ratio lies in [0, 1). Example: before at 1000 with bid 1.10, after at
            // 1100 with bid 1.20, target 1050 gives ratio 0.5 and bid 1.15.
            val ratio = (targetTimeMs - before.timestamp).toDouble() / (after.timestamp - before.timestamp)
            before.bid = interpolate(before.bid, after.bid, ratio)
            before.ask = interpolate(before.ask, after.ask, ratio)
            before.bid_high = interpolate(before.bid_high, after.bid_high, ratio)
            before.ask_high = interpolate(before.ask_high, after.ask_high, ratio)
            before.bid_low = interpolate(before.bid_low, after.bid_low, ratio)
            before.ask_low = interpolate(before.ask_low, after.ask_low, ratio)
        }
        return before
    }

    /**
     * Straight-line blend: ratio 0 returns start and ratio 1 would return end.
     */
    private fun interpolate(start: Double, end: Double, ratio: Double): Double {
        return start + (end - start) * ratio
    }

    // QuoteAdapter.OnQuoteActionListener implementations
    override fun onBuyClick(quote: Quote, volume: Double) {
        // Check connection
        if (store == null || !store!!.getState().isConnected) {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
            return
        }

        // In one-click mode the order is sent at once with type code 0, and the order screen is
        // opened with a one-click flag; otherwise the volume is unused and the detail sheet opens.
        if (viewModel.oneClickEnabled) {
            // ONE-CLICK MODE: Execute immediately without opening order form
            val webSocketManager = WebSocketManager.getInstance()
            // The non-null assertion throws if the row's quote has no symbol.
            webSocketManager.createNewOrder(quote.symbol!!, 0, volume)

            // Navigate to new order screen
            val bundle = Bundle().apply {
                putString("symbol", quote.symbol)
                putString("is_one_click", "true") // Flag for one-click trading
            }

            findNavController().navigate(R.id.newOrderFragment, bundle)
        } else {
            // NON-ONE-CLICK MODE: Show symbol detail dialog
            showSymbolDetail(quote)
        }
    }

    /**
     * Mirrors onBuyClick, sending type code 1 instead of 0; the same connection check and
     * one-click branch apply.
     */
    override fun onSellClick(quote: Quote, volume: Double) {
        // Check connection
        if (store == null || !store!!.getState().isConnected) {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
            return
        }

        if (viewModel.oneClickEnabled) {
            // ONE-CLICK MODE: Execute immediately without opening order form
            val webSocketManager = WebSocketManager.getInstance()
            webSocketManager.createNewOrder(quote.symbol!!, 1, volume)

            // Navigate to new order screen
            val bundle = Bundle().apply {
                putString("symbol", quote.symbol)
                putString("is_one_click", "true") // Flag for one-click trading
            }

            findNavController().navigate(R.id.newOrderFragment, bundle)
        } else {
            // Show symbol detail bottom sheet
            showSymbolDetail(quote)
        }
    }

    /**
     * A long press opens the sheet whatever the connection or one-click state.
     */
    override fun onSymbolLongPress(quote: Quote) {
        // Show detail dialog
        showSymbolDetail(quote)
    }

    // Symbol detail actions
    private fun onNewOrderClick(quote: Quote) {
        Log.d(TAG, "New Order for ${quote.symbol}")
        try {
            Navigation.findNavController(requireView()).navigate(R.id.action_quotes_to_new_order,
                Bundle().apply {
                    putString("symbol", quote.symbol)
                })
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to new order: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_opening_new_order), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onDetailsClick(quote: Quote) {
        Log.d(TAG, "Details for ${quote.symbol}")
        try {
            val bundle = Bundle().apply { putString("symbol", quote.symbol) }
            // Details go through MainActivity's tab helper rather than a nav action, so nothing
            // happens when the host is not MainActivity.
            mainActivity?.navigateFromTabToOther(R.id.detailFragment, bundle)
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to details: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_opening_details), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onChartClick(quote: Quote) {
        Log.d(TAG, "Chart for ${quote.symbol}")
        try {
            // Uses the quotes-to-chart action; like the other handlers it catches navigation
            // failures and shows a toast.
            Navigation.findNavController(requireView()).navigate(R.id.action_quotes_to_chart,
                Bundle().apply {
                    putString("symbol", quote.symbol)
                })
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to chart: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_opening_chart), Toast.LENGTH_SHORT).show()
        }
    }

    // ========== SYMBOL DETAIL DIALOG HELPERS ==========

    private fun showSymbolDetail(quote: Quote) {
        // Store quote for button callbacks
        viewModel.currentDetailQuote = quote

        // Update symbol title
        bsSymbolTitle.text = quote.symbol ?: "Unknown"

        // Update New Order button state based on connection
        val isConnected = Store.getInstance().getState().isConnected
        // Reads connection state from Store.getInstance() at open time; the New Order button is
        // hidden while disconnected, but Details and Chart stay available.
        bsBtnNewOrder.isVisible = isConnected

        // Show overlay and animate bottom sheet up
        symbolDetailOverlayContainer.isVisible = true
        val slideUpAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up)
        // The animation resource's duration is overridden here to 50 ms.
        slideUpAnimation.duration = 50 // 50ms animation
        symbolDetailBottomSheet.startAnimation(slideUpAnimation)
    }

    private fun hideSymbolDetail() {
        // Animate bottom sheet down and hide overlay
        val slideDownAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_down)
        slideDownAnimation.duration = 50 // 50ms animation
        slideDownAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                // The overlay is hidden and the quote cleared only when the slide ends, so the
                // sheet buttons still see the quote during those 50 ms.
                symbolDetailOverlayContainer.isVisible = false
                viewModel.currentDetailQuote = null
            }
        })
        symbolDetailBottomSheet.startAnimation(slideDownAnimation)
    }
}
