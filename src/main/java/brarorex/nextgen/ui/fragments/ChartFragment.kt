/*
 * Shows a price chart for one trading symbol in a WebView that loads a page from the app's assets,
 * feeds it candle history and live prices from the shared Store, and offers one-click buy and sell
 * with a volume stepper. onViewCreated works out the symbol and interval, builds or reuses the
 * WebView, wires the buttons, subscribes to the Store and calls loadChart. loadChart dispatches
 * symbol and interval changes and asks WebSocketManager for history; the Store subscriber then
 * loads the page or pushes the newest candle into it. The page calls back through
 * AndroidChartBridge for bars, settings and older history. The activity-scoped ChartViewModel
 * keeps theme, symbol, interval and WebView state across view recreation.
 */
package brarorex.nextgen.ui.fragments

import android.app.AlertDialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.gson.Gson

import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.PreferencesManager

import org.json.JSONArray

/**
 * Implementing ToolbarButtonListener lets MainActivity build its toolbar from getToolbarButtons
 * and route clicks back by id to onToolbarButtonClick.
 */
class ChartFragment : Fragment(), MainActivity.ToolbarButtonListener {
    companion object {
        private const val TAG = "ChartFragment"
        /**
         * The same ids serve as ToolbarButton ids and as the menu item ids that toggleTheme looks
         * up with findItem.
         */
        const val BUTTON_REFRESH = 2
        const val BUTTON_CURRENCY = 3
        const val BUTTON_TRANSACT = 4
        const val BUTTON_THEME = 8
    }

    /**
     * Assigned at the start of onViewCreated, before any other method here reads it.
     */
    private lateinit var store: Store
    private lateinit var viewModel: ChartViewModel
    /**
     * Nullable because it is created lazily, kept across onDestroyView, and set to null in
     * onDestroy; if creation fails it stays null and every later call through ?. does nothing.
     */
    private var chartWebView: WebView? = null
    private lateinit var loadingProgress: ProgressBar

    private lateinit var chartContainer: FrameLayout
    private lateinit var transactLinear: LinearLayout
    private lateinit var volumeInput: EditText
    private lateinit var buyButton: Button
    private lateinit var sellButton: Button
    private lateinit var btnMinus: Button
    private lateinit var btnPlus: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so its fields outlive this fragment's view and are shared with
        // anything else that asks the activity for a ChartViewModel.
        viewModel = ViewModelProvider(requireActivity()).get(ChartViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chart, container, false)
    }

    override fun onResume() {
        super.onResume()
        PreferencesManager.getInstance().setLastFragment(R.id.chartFragment)
        // onPause copies the spinner's visibility into isChartLoading, so a load still pending
        // when the user left shows its spinner again on return.
        if (store.state.isChartLoading) {
            loadingProgress.visibility = View.VISIBLE
        } else {
            loadingProgress.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store = Store.getInstance()

        // Handle symbol and interval from arguments (for position chart)
        arguments?.let { bundle ->
            val symbol = bundle.getString("symbol")
            // An empty symbol leaves loadedSymbol at its previous ViewModel value.
            if (!symbol.isNullOrEmpty()) {
                viewModel.loadedSymbol = symbol
                Log.d(TAG, "Chart initialized with symbol from position: $symbol")
            }
            // A missing interval reads as 60. It replaces loadedInterval only when it is positive
            // and differs from the Store's interval; otherwise loadedInterval keeps its earlier
            // ViewModel value. For example, with the Store at 60 and no argument, nothing changes.
            val interval = bundle.getInt("interval", 60)
            if (interval > 0 && interval != store.state.chart.interval) {
                viewModel.loadedInterval = interval
                Log.d(TAG, "Chart initialized with interval from position: $interval")
            }
        }

        // With no arguments the chart follows the Store. An empty Store symbol falls back to the
        // first listed symbol, or "BTCUSD" if that entry's name is null, and is written straight
        // into the Store's chart state.
        if (arguments == null) {
            viewModel.loadedSymbol = store.state.chart.symbol
            viewModel.loadedInterval = store.state.chart.interval
            if (viewModel.loadedSymbol.isEmpty()) {
                viewModel.loadedSymbol = store.state.symbols.first().symbol ?: "BTCUSD"
                store.state.chart.symbol = viewModel.loadedSymbol
            }
        }

        val prefs = PreferencesManager.getInstance()
        viewModel.currentTheme = prefs.getTheme()
        // Any stored value other than light or dark falls back to dark; loadChart repeats the same
        // check.
        if (viewModel.currentTheme !in listOf("light", "dark")) {
            viewModel.currentTheme = "dark"
        }

        val quote = store.state.getQuoteForSymbol(viewModel.loadedSymbol)
        if (quote != null) {
            // Stores a whole number of hours: the quote's timestamp minus its serverTime, divided
            // by 3600 and truncated. For example, 7200 gives 2 and 5400 gives 1. Later code
            // multiplies it by 3600 and adds it to second-based times.
            viewModel.timezone = ((quote.timestamp - quote.serverTime) / 3600).toInt()
        } else {
            viewModel.timezone = 0
        }

        // Order matters. initializeViews binds the lateinit views and creates the WebView, which
        // setupWebView configures. The buttons must exist before setupTradeButtons.
        // subscribeToState must be in place before loadChart's history request is answered.
        // restoreUIState runs last so it reads the symbol loadChart may have just dispatched.
        initializeViews(view)
        setupWebView()
        setupTradeButtons()
        subscribeToState()

        // Initial chart load
        loadChart()

        restoreUIState()
        // A press anywhere on the root view hides the keyboard and clears focus from the volume
        // field. When nothing has focus, a new unattached View supplies the window token.
        // Returning false leaves the event unconsumed.
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val focusedView = requireActivity().currentFocus ?: View(requireContext())
                imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                volumeInput.clearFocus()
            }
            false
        }
    }

    private fun restoreUIState() {
        // Trade controls come back in the state saved by toggleTradeControls and onPause.
        transactLinear.visibility = if (viewModel.isTradeControlsVisible) View.VISIBLE else View.GONE
        // Uses the last traded amount for this symbol, else min_vol plus 0.01, e.g. min_vol 0.10
        // gives 0.11; with no quote yet, 0.01.
        val volumeValue = store.state.lastTradeAmount[store.state.chart.symbol]
            ?: store.state.getQuoteForSymbol(store.state.chart.symbol)?.min_vol?.plus(0.01) ?: 0.01
        volumeInput.setText(String.format("%.2f", volumeValue))
        // Despite its name, this refreshes the bid and ask shown on the sell and buy buttons for
        // the current symbol.
        updateVolumeControls()
    }

    private fun initializeViews(view: View) {
        transactLinear = view.findViewById(R.id.linear_transact_layout)
        chartContainer = view.findViewById(R.id.chart_container)
        loadingProgress = view.findViewById(R.id.loading_progress)
        volumeInput = view.findViewById(R.id.volume_input)
        buyButton = view.findViewById(R.id.btn_buy)
        sellButton = view.findViewById(R.id.btn_sell)
        btnMinus = view.findViewById(R.id.btn_minus)
        btnPlus = view.findViewById(R.id.btn_plus)

        // Mirrors onResume, so the spinner matches isChartLoading as soon as the view exists.
        loadingProgress.visibility = if (store.state.isChartLoading) View.VISIBLE else View.GONE
        createWebView()
    }

    /**
     * A WebView that survived onDestroyView is reattached at index 0, beneath the container's
     * other children, only when it has no parent. Otherwise a new one is built, given any state
     * that onPause saved in the ViewModel, and flagged as initialized. A failure only logs and
     * shows a toast.
     */
    private fun createWebView() {
        if (chartWebView != null) {
            if (chartWebView?.parent == null) {
                chartContainer.addView(chartWebView, 0)
            }
            return
        }

        try {
            chartWebView = WebView(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(requireContext().getColor(android.R.color.white))
            }
            chartContainer.addView(chartWebView, 0)
            viewModel.webViewState?.let { chartWebView?.restoreState(it) }
            viewModel.webViewInitialized = true
            Log.d(TAG, "WebView created successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create WebView: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_initializing_chart, e.message ?: "Unknown"), Toast.LENGTH_LONG).show()
        }
    }

    private fun setupWebView() {
        chartWebView?.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            // Cached responses are used whenever present, even if stale; only a miss goes to the
            // network.
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = true
            settings.allowUniversalAccessFromFileURLs = false

            webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Shows the error description, or a generic message, for each failed request
                    // the WebView reports.
                    Toast.makeText(requireContext(), error?.description?.toString() ?: getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                }
            }

            // Exposes the bridge to the page as window.AndroidBridge. Its methods run on a WebView
            // background thread, so the bridge posts any view change to the main thread.
            addJavascriptInterface(AndroidChartBridge(), "AndroidBridge")
        }
    }

    /**
     * The theme icon reflects currentTheme when the menu is built; toggleTheme invalidates the
     * menu so the icon is read again.
     */
    override fun getToolbarButtons(): List<MainActivity.ToolbarButton> {
        return listOf(
            MainActivity.ToolbarButton(
                BUTTON_REFRESH,
                R.drawable.ic_refresh,
                getString(R.string.toolbar_refresh)
            ),
            MainActivity.ToolbarButton(
                BUTTON_CURRENCY,
                R.drawable.ic_money,
                getString(R.string.toolbar_price)
            ),
            MainActivity.ToolbarButton(
                BUTTON_TRANSACT,
                R.drawable.ic_transact,
                getString(R.string.toolbar_transact)
            ),
            MainActivity.ToolbarButton(
                BUTTON_THEME,
                if (viewModel.currentTheme == "dark") R.drawable.ic_dark_mode else R.drawable.ic_light_mode,
                getString(R.string.theme_label)
            )
        )
    }

    /**
     * Ids not listed here are ignored.
     */
    override fun onToolbarButtonClick(buttonId: Int) {
        when (buttonId) {
            BUTTON_REFRESH -> {
                refreshChart()
            }

            BUTTON_CURRENCY -> {
                showSymbolPicker()
            }

            BUTTON_TRANSACT -> {
                toggleTradeControls()
            }

            BUTTON_THEME -> {
                toggleTheme()
            }
        }
    }

    /**
     * Passing isRefresh skips loadChart's already-loaded shortcut, so history is always requested
     * again.
     */
    private fun refreshChart() {
        try {
            loadChart(isRefresh = true)
            Toast.makeText(requireContext(), getString(R.string.chart_refreshed), Toast.LENGTH_SHORT)
                .show()
            Log.d(
                TAG,
                "Chart refreshed for symbol: $viewModel.selectedSymbol, interval: $viewModel.selectedInterval"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing chart: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_refreshing_chart, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Preselects the chart's current symbol; if it is not in the list, indexOf gives -1 and no
     * item is checked. Picking the symbol already shown only closes the dialog.
     */
    private fun showSymbolPicker() {
        try {
            val symbols = store.state.symbols
            if (symbols.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.no_symbols_available), Toast.LENGTH_SHORT).show()
                return
            }

            val symbolNames = symbols.map { it.symbol }.toTypedArray()
            val currentIndex = symbolNames.indexOf(store.state.chart.symbol)

            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.select_symbol_dialog))
                .setSingleChoiceItems(symbolNames, currentIndex) { dialog, which ->
                    val newSymbol = symbolNames[which]
                    if (newSymbol != null && newSymbol != store.state.chart.symbol) {
                        // loadChart sees loadedSymbol differ from the Store, so it dispatches
                        // SET_CHART_SYMBOL and requests history. restoreUIState then resets the
                        // volume and prices for the new symbol.
                        viewModel.loadedSymbol = newSymbol
                        loadChart()
                        restoreUIState()
                        Toast.makeText(requireContext(), getString(R.string.symbol_changed_to, newSymbol), Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "Symbol changed to: $newSymbol")
                    }
                    dialog.dismiss()
                }
                .show()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing symbol picker: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_opening_symbol_picker, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun toggleTradeControls() {
        try {
            // Toggles from the view's actual visibility and writes the result to the ViewModel, so
            // restoreUIState and onPause see the same state.
            val newVisibility =
                if (transactLinear.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            transactLinear.visibility = newVisibility
            viewModel.isTradeControlsVisible = newVisibility == View.VISIBLE
            val message = if (newVisibility == View.VISIBLE) {
                getString(R.string.trade_controls_shown)
            } else {
                getString(R.string.trade_controls_hidden)
            }
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            Log.d(TAG, message)
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling trade controls: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_toggling_trade_controls, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Flips between dark and light, sets the menu icon, rebuilds the menu, saves the choice in
     * preferences and pushes it to the page with applyTheme.
     */
    private fun toggleTheme() {
        if (viewModel.currentTheme == "dark") {
            viewModel.currentTheme = "light"
            (activity as MainActivity).toolbarMenu?.findItem(BUTTON_THEME)
                ?.setIcon(R.drawable.ic_light_mode)
        } else {
            viewModel.currentTheme = "dark"
            (activity as MainActivity).toolbarMenu?.findItem(BUTTON_THEME)
                ?.setIcon(R.drawable.ic_dark_mode)
        }
        (activity as MainActivity).invalidateOptionsMenu()
        PreferencesManager.getInstance().setTheme(viewModel.currentTheme)
        applyTheme()
    }

    /**
     * Does nothing when the page has not yet defined tvWidget.changeTheme, for example right after
     * loadUrl; in that case the theme reaches the page through the theme parameter in the URL
     * instead.
     */
    private fun applyTheme() {
        chartWebView?.evaluateJavascript(
            "javascript:(function(){if(window.tvWidget&&window.tvWidget.changeTheme){window.tvWidget.changeTheme('${viewModel.currentTheme}');}})()",
            null
        )
    }

    /**
     * Prices are formatted to the quote's digits. For example, with digits 5 a bid of 1.2345 shows
     * as 1.23450. With no quote for the symbol, the button labels are left unchanged.
     */
    private fun updateVolumeControls() {
        val quote = store.state.getQuoteForSymbol(store.state.chart.symbol)
        if (quote != null) {
            val bid = String.format("%.${quote.digits}f", quote.bid)
            val ask = String.format("%.${quote.digits}f", quote.ask)
            sellButton.text = "${getString(R.string.sell_label)}\n$bid"
            buyButton.text = "${getString(R.string.buy_label)}\n$ask"
        }
    }

    private fun setupTradeButtons() {
        btnMinus.setOnClickListener {
            // Steps down by step_vol but never below min_vol, both defaulting to 0.01. For
            // example, 0.05 with step 0.01 becomes 0.04, while 0.01 stays at max(0.01, 0.00) =
            // 0.01. Unparsable text counts as 0.01.
            val quote = store.state.getQuoteForSymbol(store.state.chart.symbol)
            val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
            val newVolume = max((quote?.min_vol ?: 0.01), volume - (quote?.step_vol ?: 0.01))
            volumeInput.setText(String.format("%.2f", newVolume))
        }

        btnPlus.setOnClickListener {
            // Steps up by step_vol, capped at max_vol. With no quote the cap is 0.01, so the value
            // cannot rise above 0.01.
            val quote = store.state.getQuoteForSymbol(store.state.chart.symbol)
            val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
            val newVolume = min((quote?.max_vol ?: 0.01), volume + (quote?.step_vol ?: 0.01))
            volumeInput.setText(String.format("%.2f", newVolume))
        }

        buyButton.setOnClickListener {
            val quote = store.state.getQuoteForSymbol(store.state.chart.symbol)
            val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
            // The connection check comes before the quote check. When both pass, the order is sent
            // at once with the typed volume, then the app moves to newOrderFragment with the
            // symbol and is_one_click passed as the string "true".
            if (!store.state.isConnected) {
                Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (quote != null) {
                // Order type 0 is buy
                WebSocketManager.getInstance().createNewOrder(quote.symbol!!, 0, volume)
                val bundle = Bundle().apply {
                    putString("symbol", store.state.chart.symbol)
                    putString("is_one_click", "true")
                }
                findNavController().navigate(R.id.newOrderFragment, bundle)
            } else {
                Toast.makeText(requireContext(), getString(R.string.no_quote_data), Toast.LENGTH_SHORT).show()
            }
        }

        // Mirrors the buy handler, with order type 1.
        sellButton.setOnClickListener {
            val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
            val quote = store.state.getQuoteForSymbol(store.state.chart.symbol)
            if (!store.state.isConnected) {
                Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (quote != null) {
                // Order type 1 is sell
                WebSocketManager.getInstance().createNewOrder(quote.symbol!!, 1, volume)
                val bundle = Bundle().apply {
                    putString("symbol", store.state.chart.symbol)
                    putString("is_one_click", "true")
                }
                findNavController().navigate(R.id.newOrderFragment, bundle)
            } else {
                Toast.makeText(requireContext(), getString(R.string.no_quote_data), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Re-reads the saved theme and builds the asset URL with the device language and theme,
     * loading it if the WebView has no page yet. Unless refreshing, matching symbol and interval
     * with history present or loading return early. Otherwise it dispatches any symbol or interval
     * change, requests history and leaves the URL in prepareUrl for the subscriber to load.
     */
    private fun loadChart(isRefresh: Boolean = false) {
        viewModel.currentTheme = PreferencesManager.getInstance().getTheme()
        if (viewModel.currentTheme !in listOf("light", "dark")) {
            viewModel.currentTheme = "dark"
        }
        val tvUrl = "file:///android_asset/tv/index.html?lang=${Locale.getDefault().language}&theme=${viewModel.currentTheme}"

        // Always load URL initially if WebView is new
        if (chartWebView?.url == null) {
            chartWebView?.loadUrl(tvUrl)
            applyTheme()
        }
        Log.d(TAG, "loadedSymbol: ${viewModel.loadedSymbol}, currentSymbol: ${store.state.chart.symbol}")
        Log.d(TAG, "loadedInterval: ${viewModel.loadedInterval}, currentInterval: ${store.state.chart.interval}")
        Log.d(TAG, "history size: ${store.state.chart.history.size}")

        if (!isRefresh) {
            // Skip reload if data is already loaded or loading
            if (viewModel.loadedSymbol == store.state.chart.symbol &&
                viewModel.loadedInterval == store.state.chart.interval &&
                (store.state.chart.history.isNotEmpty() || store.state.isChartLoading)) {
                Log.d(TAG, "Chart data already loaded for ${viewModel.loadedSymbol}, skipping reload")
                // The page is loaded again without any history request, so its bars can only come
                // from the history already in the Store, which getBarsJSON serves.
                chartWebView?.loadUrl(tvUrl)
                loadingProgress.visibility = View.GONE
                return
            }
        }

        Log.d(TAG, "Url: $tvUrl")
        if (viewModel.loadedSymbol != store.state.chart.symbol) {
            store.dispatch(Action("SET_CHART_SYMBOL", viewModel.loadedSymbol))
        }

        if (viewModel.loadedInterval != store.state.chart.interval) {
            store.dispatch(Action("SET_CHART_INTERVAL", viewModel.loadedInterval))
        }

        // Covers 300 bars back from now, shifted by the timezone hours. For example, interval 60
        // gives 3600 × 300 = 1,080,000 seconds, so from = to − 1,080,000. The request itself
        // passes -1 in place of to.
        val to = System.currentTimeMillis() / 1000 + viewModel.timezone * 3600
        val rangeSeconds = intervalSeconds(viewModel.loadedInterval) * 300
        val from = to - rangeSeconds

        WebSocketManager.getInstance().requestPriceHistory(
            viewModel.loadedSymbol,
            from,
            -1,
            viewModel.loadedInterval
        )
        loadingProgress.visibility = View.VISIBLE
        // The subscriber loads this URL once and then clears it, so a later history response for
        // the same load only triggers resetCacheNeeded.
        viewModel.prepareUrl = tvUrl
    }

    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    /**
     * On each Store change while attached, the subscriber refreshes prices whenever the chart
     * symbol has a quote. Response code 3 hides the spinner and, with at least two candles, loads
     * the pending page or tells the page its cache changed. Otherwise, with settled history for
     * the loaded symbol and interval, it pushes the newest candle to the page.
     */
    private fun subscribeToState() {
        unsubscribe = store.subscribe { state ->
            if (!isAdded) return@subscribe

            if (state.getQuoteForSymbol(store.state.chart.symbol) != null) {
                requireActivity().runOnUiThread {
                    updateVolumeControls()
                }
            }

            if (state.lastResponseCode == 3) {
                loadingProgress.visibility = View.GONE
            }

            val historySize = state.chart.history.size

            // When prepareUrl is empty, as after requestMoreHistory, the page is only told to
            // reset its cache, and only if the history size changed since the last such response.
            if (state.lastResponseCode == 3 && historySize > 1) {
                requireActivity().runOnUiThread {
                    Log.d(TAG, "Applying data")
                    if (viewModel.prepareUrl.isNotEmpty()) {
                        // Load history data to a new chart
                        chartWebView?.loadUrl(viewModel.prepareUrl)
                        viewModel.prepareUrl = ""
                    } else {
                        // Update existing chart
                        if (historySize != viewModel.lastHistorySize) {
                            Log.d(TAG, "resetCacheNeeded()")
                            chartWebView?.evaluateJavascript("javascript:resetCacheNeeded();", null)
                        }
                    }
                }
                // Set right away, not inside the posted block, so the next response is compared
                // against this size.
                viewModel.lastHistorySize = historySize
            }
            // Don't update during chart loading
            else if (historySize > 0 && !store.state.isChartLoading && state.chart.symbol == store.state.chart.symbol &&
                viewModel.loadedSymbol == store.state.chart.symbol &&
                viewModel.loadedInterval == store.state.chart.interval) {
                // If new real-time data has arrived
                val currentTime = System.currentTimeMillis()
                val currentTimeWithTZ = currentTime + viewModel.timezone * 3600
                val throttleAmount = 100L
                // Pushes happen at most once per 100 units of the timestamps kept in
                // viewModel.lastRealtimeRefresh; calls in between are dropped.
                if (currentTimeWithTZ - viewModel.lastRealtimeRefresh > throttleAmount) {
                    viewModel.lastRealtimeRefresh = currentTimeWithTZ
                    // The candle time goes to the page in milliseconds, shifted by the timezone.
                    // For example, timestamp 1,000,000 with timezone 2 becomes (1,000,000 + 7200)
                    // × 1000.
                    val lastCandle = state.chart.history.last()
                    requireActivity().runOnUiThread {
                        // TV chart
                        chartWebView?.evaluateJavascript(
                            """
                                javascript:(function(){
                                    if(window._onRealtimeCallback){
                                        window._onRealtimeCallback({
                                            time:${(lastCandle.timestamp + viewModel.timezone * 3600) * 1000},
                                            open:${lastCandle.open},
                                            high:${lastCandle.high},
                                            low:${lastCandle.low},
                                            close:${lastCandle.close},
                                            volume:0
                                        });
                                    }
                                })()
                            """.trimIndent(), null
                        )
                    }
                }
            }
        }
    }

    /**
     * Converts an interval in minutes to seconds. 40001 is the code that setInterval assigns to
     * "1M", counted here as 30 days (2,592,000 s). Any unknown value counts as one hour.
     */
    private fun intervalSeconds(v: Int): Long {
        return when (v) {
            1 -> 60L
            5 -> 300L
            15 -> 900L
            30 -> 1800L
            60 -> 3600L
            240 -> 14400L
            1440 -> 86400L
            10080 -> 604800L
            40001 -> 2592000L
            else -> 3600L
        }
    }

    /**
     * Called by page JavaScript off the main thread. It reads the Store and ViewModel directly and
     * posts UI work with runOnUiThread or a main-looper Handler.
     */
    private inner class AndroidChartBridge {
        private val gson = Gson()

        @JavascriptInterface
        fun getSelectedSymbol(): String {
            Log.d(TAG, "getSelectedSymbol(): ${store.state.chart.symbol}")
            return store.state.chart.symbol
        }

        @JavascriptInterface
        fun getPriceScale(): Int {
            val quote = store.state.getQuoteForSymbol(store.state.chart.symbol)
            val digits = quote?.digits ?: 5
            // Gives 10 to the power of the quote's digits, e.g. 5 digits gives 100000 and 2 gives
            // 100; with no quote it assumes 5.
            return 10.0.pow(digits.toDouble()).toInt()
        }

        @JavascriptInterface
        fun getBarsJSON(symbol: String, from: Long, to: Long, resolution: String): String {
            val fromSeconds = from / 1000
            val toSeconds = if (to > 0) to / 1000 else System.currentTimeMillis() / 1000 + viewModel.timezone * 3600

            // Exclude the last candle in history
            val bars = store.state.chart.history
                .dropLast(1)
                .filter { it.timestamp in fromSeconds..toSeconds }
                .map {
                    mapOf(
                        "time" to it.timestamp * 1000,
                        "open" to it.open,
                        "high" to it.high,
                        "low" to it.low,
                        "close" to it.close,
                        "volume" to 0
                    )
                }
            return gson.toJson(bars)
        }

        @JavascriptInterface
        fun getFromTimestamp(): Long {
            return store.state.chart.from
        }

        @JavascriptInterface
        fun getToTimestamp(): Long {
            return store.state.chart.to
        }

        @JavascriptInterface
        fun requestMoreHistory(from: Long, to: Long) {
            Log.d(TAG, "requestMoreHistory()")
            // A to of zero or less is sent as -1, the same value loadChart uses for an open end.
            WebSocketManager.getInstance().requestPriceHistory(
                store.state.chart.symbol,
                from,
                if (to <= 0) -1 else to,
                store.state.chart.interval
            )
            // The bridge thread cannot touch views, so showing the spinner is posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                loadingProgress.visibility = View.VISIBLE
            }
        }

        @JavascriptInterface
        fun getInterval(): Int {
            Log.d(TAG, "getInterval(): ${store.state.chart.interval}")
            return store.state.chart.interval
        }

        @JavascriptInterface
        fun setInterval(resolution: String) {
            // Page resolutions map to minutes. An unknown string keeps the current interval, which
            // then matches the Store and causes no reload.
            val newInterval = when (resolution) {
                "1" -> 1
                "5" -> 5
                "15" -> 15
                "30" -> 30
                "60" -> 60
                "240" -> 240
                "1D" -> 1440
                "1W" -> 10080
                "1M" -> 40001
                else -> store.state.chart.interval
            }
            if (newInterval != store.state.chart.interval) {
                viewModel.loadedInterval = newInterval
                // loadChart must run on the main thread; there it sees the new loadedInterval,
                // dispatches SET_CHART_INTERVAL and requests history.
                requireActivity().runOnUiThread {
                    loadChart()
                }
            }
        }

        @JavascriptInterface
        fun onVisibleRangeChanged(from: Long, to: Long) {
            if (from == 0L || to == 0L) {
                return
            }
            Log.d(TAG, "${from} - ${to}")

            val fromTSSecs = from / 1000
            val fromTSLoadSecs = fromTSSecs - (intervalSeconds(viewModel.loadedInterval) * 200)
            val fromTSLoadMoreSecs = fromTSSecs - (intervalSeconds(viewModel.loadedInterval) * 100)

            if (fromTSLoadMoreSecs <= store.state.chart.from) {
                if (!store.state.isChartLoading) {
                    val point = Point()
                    val mainActivity = activity as MainActivity
                    // Halves the default display size and asks MainActivity to tap at that point.
                    mainActivity.windowManager.defaultDisplay.getSize(point)

                    // Simulate tap in center of the screen
                    mainActivity.simulateTapAt(
                        point.x / 2f,
                        point.y / 2f
                    )

                    Log.d(TAG, "Clicking ${point.x / 2f}, ${point.y / 2f}")
                    requestMoreHistory(
                        fromTSLoadSecs,
                        store.state.chart.from - viewModel.loadedInterval
                    )
                }
            }
        }

        @JavascriptInterface
        fun getChartFrom(): Long {
            return store.state.chart.from
        }

        @JavascriptInterface
        fun getChartTo(): Long {
            return store.state.chart.to
        }

        @JavascriptInterface
        fun getTimezone(): Int {
            return viewModel.timezone
        }

        @JavascriptInterface
        fun saveChartLayout(json: String) {
            Log.d(TAG, "saveChartLayout")
            PreferencesManager.getInstance().setChartLayout(json)
        }

        @JavascriptInterface
        fun loadChartLayout(): String {
            return PreferencesManager.getInstance().getChartLayout() ?: ""
        }

        @JavascriptInterface
        fun setSymbol(symbol: String) {
            // Ignores empty or unchanged symbols. Otherwise it runs on the main thread, where
            // loadChart dispatches the new symbol and requests its history before the prices on
            // the buttons are refreshed.
            if (symbol.isNotEmpty() && symbol != store.state.chart.symbol) {
                viewModel.loadedSymbol = symbol
                requireActivity().runOnUiThread {
                    loadChart()
                    updateVolumeControls()
                }
            }
        }

        @JavascriptInterface
        fun getTheme(): String {
            return viewModel.currentTheme
        }

        @JavascriptInterface
        fun getTradePositions(): String {
            // Only positions on the chart's current symbol are returned, each with its ticket
            // prefixed by '#', its price and its volume, as a JSON array of objects.
            val positions = store.state.openPositions
                .filter { it.symbol == store.state.chart.symbol }
                .map { position ->
                    mapOf(
                        "ticket" to "#${position.ticket}",
                        "price" to position.price,
                        "volume" to position.volume
                    )
                }
            Log.d(TAG, "${store.state.chart.symbol}, $positions")
            return JSONArray(positions).toString()
        }
    }

    /**
     * Saves WebView state into one Bundle kept in the ViewModel and queues the page's saveNow. It
     * keeps the volume only if it parses, records whether trade controls are shown, and stores the
     * spinner's visibility as isChartLoading for loadChart and onResume.
     */
    override fun onPause() {
        super.onPause()
        chartWebView?.let {
            if (viewModel.webViewState == null) {
                viewModel.webViewState = Bundle()
            }
            it.saveState(viewModel.webViewState!!)
        }
        chartWebView?.post { chartWebView?.evaluateJavascript("javascript:saveNow();", null) }
        val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull()
        if (volume != null) {
            viewModel.volume = volume
        }
        viewModel.isTradeControlsVisible = transactLinear.visibility == View.VISIBLE
        store.state.isChartLoading = loadingProgress.visibility == View.VISIBLE
    }

    override fun onDestroyView() {
        // Ends the subscription first, so no Store callback reaches views that are being torn
        // down.
        unsubscribe?.invoke()
        chartWebView?.let { webView ->
            if (webView.parent != null) {
                (webView.parent as ViewGroup).removeView(webView)
            }
        }
        // The WebView is kept here and destroyed in onDestroy when the fragment is removed
        super.onDestroyView()
    }

    /**
     * Only when the fragment is being removed is the kept WebView stopped and destroyed, with the
     * ViewModel's WebView flag and saved state cleared. Otherwise both stay, so a later
     * createWebView can reuse or restore them.
     */
    override fun onDestroy() {
        if (isRemoving) {
            chartWebView?.apply {
                stopLoading()
                destroy()
                chartWebView = null
                viewModel.webViewInitialized = false
                viewModel.webViewState = null
            }
        }
        super.onDestroy()
    }
}
