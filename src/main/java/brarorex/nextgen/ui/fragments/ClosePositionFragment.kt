/*
 * Shows a screen that closes an open position, either partly by a typed volume or wholly against
 * an opposite position on the same symbol. The position and the hedge flag come from the argument
 * bundle in onCreate. onViewCreated then reads the symbol's quote from the shared Store, binds the
 * views, wires the listeners, fills the displays and subscribes to the store; onDestroyView ends
 * that subscription. Each store change refreshes the close-button profit, the equity line, the
 * market prices and the hedge rows on the view's thread. Close, market and hedge actions go
 * through WebSocketManager only while the store reports a connection, then swap the form for a
 * sliding status message that the store's trade reply fills in before the screen returns to the
 * trade screen.
 */
package brarorex.nextgen.ui.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.pow
import kotlin.math.roundToLong
import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.HedgePositionAdapter
import brarorex.nextgen.util.ProfitCalculator

/**
 * Close Position Fragment
 *
 * Allows closing full or partial volume of a position with real-time profit calculation.
 * Also supports hedging a position against another position to close it.
 */
class ClosePositionFragment : Fragment() {

    /**
     * Set only from the arguments in onCreate; when it is null, onViewCreated leaves the screen
     * before any view is bound.
     */
    private var position: Position? = null
    /**
     * Quote for the position's symbol, read once in onViewCreated; it supplies the volume step and
     * limits, the price digits and the bid/ask that start SL and TP. The market buttons look up a
     * fresh quote on every refresh instead.
     */
    private var quote: Quote? = null
    private var store: Store? = null
    /**
     * When true, the volume, SL/TP and market controls and the close button are hidden, and only
     * the hedge list is offered.
     */
    private var closeByHedge = false

    companion object {
        private const val TAG = "ClosePositionFragment"
        private const val ARG_POSITION = "position"
        private const val ARG_CLOSE_BY_HEDGE = "close_by_hedge"

        /**
         * Packs both values into a Bundle so they survive recreation; initializeArguments reads
         * them back under the same keys.
         */
        fun newInstance(position: Position, closeByHedge: Boolean = false): ClosePositionFragment {
            val fragment = ClosePositionFragment()
            val args = Bundle()
            args.putParcelable(ARG_POSITION, position)
            args.putBoolean(ARG_CLOSE_BY_HEDGE, closeByHedge)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var backButton: ImageButton
    private lateinit var doneButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var equityText: TextView
    private lateinit var volumeInput: EditText
    private lateinit var volumePlusBtn: Button
    private lateinit var volumeMinusBtn: Button
    private lateinit var slInput: EditText
    private lateinit var slPlusBtn: Button
    private lateinit var slMinusBtn: Button
    private lateinit var tpInput: EditText
    private lateinit var tpPlusBtn: Button
    private lateinit var tpMinusBtn: Button
    private lateinit var shortMarketBtn: Button
    private lateinit var longMarketBtn: Button
    private lateinit var closeButton: Button
    private lateinit var disclaimerText: TextView
    private lateinit var hedgeSection: LinearLayout
    private lateinit var hedgeRecycler: RecyclerView
    private lateinit var orderControlsScroll: LinearLayout
    private lateinit var messageTextView: TextView
    private lateinit var tradeContainer: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_close_position, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each call here reads through this reference, so a null Store turns the connection checks
        // into the disconnected toast and leaves the displays unchanged.
        store = Store.instance

        // Validate position exists
        if (position == null) {
            Toast.makeText(
                requireContext(),
                getString(R.string.position_data_not_available),
                Toast.LENGTH_SHORT
            ).show()
            // Popping is deferred with view.post so navigation does not run during view creation.
            // The return leaves the lateinit views unbound and unsubscribe null, so onDestroyView
            // has nothing to end.
            view.post {
                findNavController().popBackStack()
            }
            return
        }

        // The position is known to be non-null here, but the !! on its symbol throws if the symbol
        // is null.
        quote = store?.state?.getQuoteForSymbol(position?.symbol!!)

        // Views must be bound before the listeners and refreshes that write to them, and
        // subscribing comes last so a store update finds every view ready.
        initializeViews(view)
        setupListeners()
        updateEquityDisplay()
        updateMarketBtnDisplay()
        updateProfitDisplay()
        subscribeToState()

        // If closing by hedge, show hedge section
        if (closeByHedge) {
            orderControlsScroll.visibility = View.GONE
            closeButton.visibility = View.GONE

            // Populate hedge positions
            val hedgePositions =
                getHedgePositions()
            // With no same-symbol candidates the screen has nothing to offer, so it shows a toast
            // and pops itself the same deferred way as above.
            if (hedgePositions.isNotEmpty()) {
                hedgeSection.visibility = View.VISIBLE
                setupHedgeRecycler(hedgePositions)
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.no_hedge_positions_available),
                    Toast.LENGTH_SHORT
                ).show()
                view.post {
                    findNavController().popBackStack()
                }
            }
        } else {
            hedgeSection.visibility = View.GONE
        }

        // Hide keyboard when tapping outside inputs
        tradeContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                // When nothing has focus, a new unattached View is used so the call still gets a
                // view to take a token from.
                val focusView = requireActivity().currentFocus ?: View(requireContext())
                imm.hideSoftInputFromWindow(focusView.windowToken, 0)

                volumeInput.clearFocus()
                slInput.clearFocus()
                tpInput.clearFocus()
            }
            // Returning false leaves the touch unconsumed, so scrolling and taps on child views
            // still work.
            false
        }
    }

    override fun onDestroyView() {
        // Ends the store subscription before the views are released, so later store updates no
        // longer touch this fragment's views.
        unsubscribe?.invoke()
        super.onDestroyView()
    }

    private fun initializeArguments() {
        arguments?.let {
            position = it.getParcelable(ARG_POSITION)
            closeByHedge = it.getBoolean(ARG_CLOSE_BY_HEDGE, false)
        }
    }

    private fun initializeViews(view: View) {
        backButton = view.findViewById(R.id.btn_back)
        doneButton = view.findViewById(R.id.btn_done)
        titleText = view.findViewById(R.id.tv_title)
        equityText = view.findViewById(R.id.tv_equity)
        volumeInput = view.findViewById(R.id.et_volume)
        volumePlusBtn = view.findViewById(R.id.btn_volume_plus)
        volumeMinusBtn = view.findViewById(R.id.btn_volume_minus)
        slInput = view.findViewById(R.id.et_sl)
        slPlusBtn = view.findViewById(R.id.btn_sl_plus)
        slMinusBtn = view.findViewById(R.id.btn_sl_minus)
        tpInput = view.findViewById(R.id.et_tp)
        tpPlusBtn = view.findViewById(R.id.btn_tp_plus)
        tpMinusBtn = view.findViewById(R.id.btn_tp_minus)
        shortMarketBtn = view.findViewById(R.id.btn_market_short)
        longMarketBtn = view.findViewById(R.id.btn_market_long)
        closeButton = view.findViewById(R.id.btn_close)
        disclaimerText = view.findViewById(R.id.tv_disclaimer)
        hedgeSection = view.findViewById(R.id.hedge_section)
        hedgeRecycler = view.findViewById(R.id.hedge_positions_recycler)
        orderControlsScroll = view.findViewById(R.id.order_controls_scroll)
        messageTextView = view.findViewById(R.id.tv_message)
        tradeContainer = view.findViewById(R.id.trade_container)

        // Hide keyboard when tapping anywhere in root layout
        val rootLayout = view.findViewById<LinearLayout>(R.id.root_layout)
        rootLayout.setOnClickListener {
            val imm =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // Display position info
        position?.let { pos ->
            titleText.text = pos.symbol
            // Volume is shown with two decimals and SL/TP with the symbol's digits, e.g. digits 5
            // and sl 1.08 give "1.08000". An SL or TP of exactly 0.0 is shown as "0", which
            // adjustSL and adjustTP treat as unset.
            volumeInput.setText(String.format("%.2f", pos.volume))
            slInput.setText(if (pos.sl == 0.0) "0" else String.format("%.${pos.digits}f", pos.sl))
            tpInput.setText(if (pos.tp == 0.0) "0" else String.format("%.${pos.digits}f", pos.tp))
        }

        // Initially show container, hide message overlay
        tradeContainer.visibility = View.VISIBLE
        // Done stays INVISIBLE until a server reply arrives; showMessageLayout reads this
        // visibility to know whether a reply has already been shown.
        doneButton.visibility = View.INVISIBLE
        messageTextView.visibility = View.GONE
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            // Back goes through the activity's back handling, which pops this screen like the
            // system back key.
            requireActivity().onBackPressed()
        }

        doneButton.setOnClickListener {
            // Navigate back to trade fragment by going through home_graph
            findNavController().navigate(R.id.home_graph)
            findNavController().navigate(R.id.tradeFragment)
        }

        // Volume controls
        volumePlusBtn.setOnClickListener { adjustVolume(true) }

        volumeMinusBtn.setOnClickListener { adjustVolume(false) }

        volumeInput.addTextChangedListener(createVolumeWatcher())

        // SL controls
        slPlusBtn.setOnClickListener { adjustSL(1) }
        slMinusBtn.setOnClickListener { adjustSL(-1) }
        // This watcher does nothing in any callback, so SL and TP edits do not refresh the
        // close-button text.
        slInput.addTextChangedListener(createFieldWatcher())

        // TP controls
        tpPlusBtn.setOnClickListener { adjustTP(1) }
        tpMinusBtn.setOnClickListener { adjustTP(-1) }
        tpInput.addTextChangedListener(createFieldWatcher())

        // Close button
        closeButton.setOnClickListener { performClosePosition() }

        // Market Buy/Sell buttons
        shortMarketBtn.setOnClickListener { placeOrder(1) }
        longMarketBtn.setOnClickListener { placeOrder(0) }
    }

    private fun createVolumeWatcher() = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateProfitDisplay()
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    private fun createFieldWatcher(): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {}
    }

    private fun adjustVolume(increase: Boolean) {
        position?.let { pos ->
            val maxVolume = pos.volume
            // Commas become dots so a comma decimal separator still parses; unreadable text counts
            // as 0.0.
            val currentVolume =
                volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            val step = quote?.step_vol ?: 0.01

            // With volume 1.00 and step 0.01, increasing from 1.00 stays capped at 1.00, and
            // decreasing from 0.01 gives 0.00, which is raised to the minimum 0.01. Only increases
            // are capped and only decreases are floored.
            val newVolume = if (increase) {
                (currentVolume + step).coerceAtMost(maxVolume)
            } else {
                (currentVolume - step).coerceAtLeast(quote?.min_vol ?: 0.01)
            }

            // Setting the text fires the volume watcher, which recomputes the profit shown on the
            // close button.
            volumeInput.setText(String.format("%.2f", newVolume))
        }
    }

    private fun adjustSL(direction: Int) {
        try {
            val currentSL = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

            // A zero or unreadable SL does not step; it starts from the current bid, formatted to
            // the quote's digits.
            if (currentSL == 0.0) {
                Log.d(TAG, "Position: $position")
                slInput.setText(String.format("%." + (quote?.digits ?: 5) + "f", quote?.bid))
                return
            }
            // The step is one unit in the last digit: digits 5 gives 0.00001, so 1.10000 becomes
            // 1.10001 on plus; with no quote, 5 digits are assumed.
            val step = 1.0 / (10.0.pow(quote?.digits?.toDouble() ?: 5.0))

            // Stepping below zero stops at 0.0, which the next press treats as unset and replaces
            // with the bid.
            val newSL = (currentSL + (step * direction)).coerceAtLeast(0.0)

            slInput.setText(String.format("%." + (quote?.digits ?: 5) + "f", newSL))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting SL: ${e.message}")
        }
    }

    private fun adjustTP(direction: Int) {
        try {
            val currentTP = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

            if (currentTP == 0.0) {
                // As with SL, an unset TP starts from the price, here the ask.
                tpInput.setText(String.format("%." + (quote?.digits ?: 5) + "f", quote?.ask))

                return
            }
            val step = 1.0 / (10.0.pow(quote?.digits?.toDouble() ?: 5.0))

            val newTP = (currentTP + (step * direction)).coerceAtLeast(0.0)

            tpInput.setText(String.format("%." + (quote?.digits ?: 5) + "f", newTP))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting TP: ${e.message}")
        }
    }

    private fun updateProfitDisplay() {
        position?.let { pos ->
            try {
                // This only builds the volume label with two decimals, or an empty label when the
                // field can't be read; the profit below parses the field again.
                val volumeToClose =
                    volumeInput.text.toString().replace(',', '.').toDoubleOrNull()?.let { String.format("%.2f", it) }
                        ?: ""
                val orderType = if (pos.isBuyPosition) "buy" else "sell"
                // The profit is the whole position's, in proportion to the volume typed in (all of
                // it when the field can't be read).
                val typedVolume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: pos.volume
                // Example: a whole-position profit of 50.0 on volume 1.00 with 0.40 typed shows
                // 50.0 × 0.40 / 1.00 = 20.0. Any exception leaves the button text as it was.
                val profit = ProfitCalculator.calculatePositionProfit(pos) * typedVolume / pos.volume

                val profitText = ProfitCalculator.formatProfit(profit)

                closeButton.text = getString(
                    R.string.close_position_button,
                    pos.ticket.toString(),
                    orderType,
                    volumeToClose,
                    profitText
                )
            } catch (e: Exception) {
                // Keep default text on error
            }
        }
    }

    private fun updateEquityDisplay() {
        try {
            store?.state?.let { state ->
                state.currentAccount?.let { account ->
                    val floatingProfit = state.openPositions.sumOf { it.currentProfit }
                    val totalSwap = state.openPositions.sumOf { it.swap }
                    var equity =
                        account.balance + account.credit + floatingProfit + totalSwap
                    // When the sum equals the balance exactly, the account's own equity is used:
                    // balance 1000 with zero credit, profit and swap shows account.equity rather
                    // than 1000.
                    if (equity == account.balance)
                        equity = account.equity
                    equityText.text = getString(R.string.equity_label, equity)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating equity: ${e.message}")
        }
    }

    private fun updateMarketBtnDisplay() {
        try {
            // The short button shows the bid and the long button the ask, the prices the market
            // sell and buy execute at, each formatted to the symbol's digits.
            val quote = position?.symbol?.let { store?.state!!.getQuoteForSymbol(it) }
            quote?.let {
                shortMarketBtn.text = ProfitCalculator.formatProfit(
                    it.bid,
                    it.digits
                )
                longMarketBtn.text = ProfitCalculator.formatProfit(
                    it.ask,
                    it.digits
                )
            }
        } catch (e: Exception) {
        }
    }

    private fun getHedgePositions(): List<Position> {
        val current = position ?: return emptyList()

        // The filter builds a new list once when the view is created, so later store changes do
        // not add or remove rows by themselves.
        return store?.state?.openPositions?.filter { pos ->
            pos.symbol == current.symbol && pos.type != current.type // Opposite order type
        } ?: emptyList()
    }

    private fun setupHedgeRecycler(hedgePositions: List<Position>) {
        // Tapping a row closes the current position against the tapped one.
        val adapter = HedgePositionAdapter(hedgePositions) { hedgePosition ->
            position?.let { pos ->
                closePositionByHedge(pos, hedgePosition)
            }
        }

        hedgeRecycler.layoutManager = LinearLayoutManager(requireContext())
        hedgeRecycler.adapter = adapter
    }

    private fun performClosePosition() {
        position?.let { pos ->
            try {
                val volumeToClose = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

                // With a position of 0.50, typing 0.60, 0 or unreadable text is rejected; 0.50
                // itself is allowed.
                if (volumeToClose <= 0 || volumeToClose > pos.volume) {
                    Toast.makeText(
                        requireContext(),
                        "Invalid volume: must be between 0 and ${pos.volume}",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                if (store?.state?.isConnected != true) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.internet_disconnected_toast),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                // Send close order
                WebSocketManager.getInstance().closePosition(
                    pos.ticket,
                    pos.symbol ?: "",
                    pos.ticket,
                    (volumeToClose * 10000).roundToLong()
                )

                // The form is replaced only after the send returns without throwing; the result
                // text arrives later through subscribeToState.
                showMessageLayout()
            } catch (e: Exception) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.error_occurred, e.message ?: "Unknown"),
                    Toast.LENGTH_SHORT
                ).show()
                Log.e(TAG, "Error closing position: ${e.message}")
            }
        }
    }

    private fun placeOrder(orderDirection: Int) {
        val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val stopLoss = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val takeProfit = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

        // Validate volume
        if (volume < (quote?.min_vol ?: 0.01) || volume > (quote?.max_vol ?: 0.01)) {
            Toast.makeText(
                requireContext(),
                "Volume must be between ${quote?.min_vol ?: 0.01} and ${quote?.max_vol ?: 0.01}",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        try {
            if (store?.state?.isConnected == true) {
                // Both price arguments go as 0.0. The !! throws when no quote was found, and the
                // catch turns that into the failure toast.
                WebSocketManager.getInstance().createNewOrder(
                    quote!!.symbol!!,
                    orderDirection,
                    volume, 0.0, 0.0, stopLoss, takeProfit
                )
                showMessageLayout()
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.internet_disconnected_toast),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error placing order: ${e.message}", e)
            Toast.makeText(
                requireContext(),
                getString(R.string.failed_to_place_order),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun closePositionByHedge(position: Position, hedgePosition: Position) {
        try {
            if (store?.state?.isConnected != true) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.internet_disconnected_toast),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // Send hedge close order using WebSocketManager
            WebSocketManager.getInstance().closePositionByHedge(
                position.ticket,
                hedgePosition.ticket,
                hedgePosition.symbol ?: ""
            )

            showMessageLayout()
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                getString(R.string.error_occurred, e.message ?: "Unknown"),
                Toast.LENGTH_SHORT
            ).show()
            Log.e(TAG, "Error closing position by hedge: ${e.message}")
        }
    }

    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    private fun subscribeToState() {
        // Keeps the function the store returns so onDestroyView can end this listener.
        unsubscribe = store?.subscribe { state ->
            // Handle message responses
            val message = state.lastTradeMessage
            // A message is shown when the server reports a status of 10000 or higher, or sends
            // non-empty text. The flag is cleared at once, so later emissions show nothing and
            // schedule no second return until the next response.
            if (state.isMessageReceived && (state.lastTradeStatus >= 10000 || !message.isNullOrEmpty())) {
                // Reset message state before showing
                store?.state?.isMessageReceived = false
                // Text and buttons change on the view's thread. The now-visible done button tells
                // showMessageLayout not to overwrite the reply with its waiting text.
                messageTextView.post {
                    messageTextView.text = message
                    doneButton.visibility = View.VISIBLE
                    backButton.visibility = View.INVISIBLE
                }
                // Auto-navigate back after 2 seconds
                Handler(Looper.getMainLooper()).postDelayed({
                    // The delayed task is never cancelled, so this isAdded check is what keeps
                    // navigation off a fragment that has already left.
                    if (isAdded) {
                        findNavController().navigate(R.id.home_graph)
                        findNavController().navigate(R.id.tradeFragment)
                    }
                }, 2000)
            }

            // Refresh display on state change - only if fragment is still added
            if (isAdded) {
                // After the view is destroyed, view is null and nothing is posted.
                view?.post {
                    updateProfitDisplay()
                    updateEquityDisplay()
                    updateMarketBtnDisplay()
                    // Redraws the hedge rows from the same list so their contents reflect the
                    // refreshed state.
                    hedgeRecycler.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    private fun showMessageLayout() {
        // Set initial message text
        if (doneButton.visibility == View.INVISIBLE) {
            messageTextView.text = "Please wait...\nOrder has been sent to server"
        }

        // Slide up from bottom
        messageTextView.post {
            messageTextView.visibility = View.VISIBLE
            // The message starts one container height lower and animates to 0 over 300 ms, so it
            // slides up into place.
            messageTextView.translationY = tradeContainer.height.toFloat()

            messageTextView.animate()
                .translationY(0f)
                .setDuration(300L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }

        // The form is hidden at once, before the posted slide-in runs.
        tradeContainer
            .visibility = View.GONE

    }
}
