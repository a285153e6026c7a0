/*
 * Builds a trade order for one symbol, sends it over the WebSocket manager, and then shows the
 * server's reply before returning to the trade screen. onViewCreated binds the views, fills them
 * from the shared Store's quote and account data, and subscribes to the store. Later store updates
 * refresh prices and equity, and they also deliver the order reply. The spinner's choice sets
 * currentOrderType, which decides which inputs are visible, how price fields are seeded and which
 * type code placeOrder sends. When the view is destroyed, the store subscription is ended.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import java.util.Calendar
import kotlin.math.pow
import brarorex.nextgen.R
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store

class NewOrderFragment : Fragment() {

    private lateinit var tradeContainer: ScrollView
    private var store: Store? = null
    private var quote: Quote? = null
    /**
     * The spinner never produces 1. placeOrder sends 1 only for a market order placed with the
     * Sell button.
     */
    private var currentOrderType: Int = 0 // 0 = Market, 2 = Buy Limit, 3 = Sell Limit, 4 = Buy Stop, 5 = Sell Stop, 6 = Buy Stop Limit, 7 = Sell Stop Limit
    private var symbol: String? = null
    /**
     * Set just before the send and reset in placeOrder's finally block. While it is true,
     * placeOrder returns at once.
     */
    private var isPlacingOrder = false
    /**
     * Only the exact argument string "true" sets this. When set, onViewCreated keeps the store's
     * reply flag and shows the waiting message straight away.
     */
    private var isOneClick = false
    private lateinit var messageTextView: TextView


    // UI References
    private lateinit var backButton: ImageButton
    private lateinit var doneButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var equityText: TextView
    private lateinit var orderTypeSpinner: Spinner
    private lateinit var volumeInput: EditText
    private lateinit var volumePlusBtn: Button
    private lateinit var volumeMinusBtn: Button
    private lateinit var slInput: EditText
    private lateinit var slPlusBtn: Button
    private lateinit var slMinusBtn: Button
    private lateinit var tpInput: EditText
    private lateinit var tpPlusBtn: Button
    private lateinit var tpMinusBtn: Button
    private lateinit var priceInput: EditText
    private lateinit var pricePlusBtn: Button
    private lateinit var priceMinusBtn: Button
    private lateinit var priceContainer: View
    private lateinit var priceStopInput: EditText
    private lateinit var priceStopPlusBtn: Button
    private lateinit var priceStopMinusBtn: Button
    private lateinit var priceStopContainer: View
    private lateinit var timeTypeContainer: View
    private lateinit var datePicker: DatePicker
    private lateinit var buyButton: Button
    private lateinit var sellButton: Button
    private lateinit var newOrderButton: Button
    private lateinit var bidAskContainer:View

    private lateinit var disclaimerText: TextView
    private lateinit var bidPriceText: TextView
    private lateinit var askPriceText: TextView


    /**
     * Only reads the arguments here. The views do not exist until onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            symbol = it.getString(ARG_SYMBOL)
            if(it.getString(ARG_ISONECLICK) == "true"){
                isOneClick = true
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        store = Store.getInstance()
        // Returns before initializeViews, so no lateinit view is assigned and no subscription is
        // made for a missing symbol.
        if (symbol == null) {
            Toast.makeText(
                requireContext(),
                getString(R.string.symbol_not_provided),
                Toast.LENGTH_SHORT
            ).show()
            requireActivity().onBackPressed()
            return
        }
        // May stay null if the store has no quote for the symbol. Later code then falls back to
        // defaults such as 5 digits and 0.01 lots.
        quote = store?.state?.getQuoteForSymbol(symbol!!)

        // Clears any reply flag left over from an earlier order, so the subscription below does
        // not at once show a done state and navigate away. A one-click caller has already sent its
        // order (clearing the flag then), so its reply may be here already and is kept.
        if (!isOneClick) store?.state?.isMessageReceived = false

        // The order matters: every later call reads lateinit views that initializeViews assigns.
        // subscribeToState comes last, so its callbacks find the views and quote already set.
        initializeViews(view)
        setupOrderTypeSpinner()
        setupListeners()
        updateEquityDisplay()
        updatePriceDisplay()
        subscribeToState()



        if (isOneClick) {
            // Posted to the view's queue, so the message slide-in runs after this setup has
            // finished.
            view.post { showMessageLayout() }
        }
        // A tap on the empty root area only hides the soft keyboard.
        view.findViewById<LinearLayout>(R.id.root_layout).setOnClickListener {
            val keyboard =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // Returns false, so the scroll view still gets the touch and scrolls normally. On each
        // ACTION_DOWN the keyboard is hidden and every input loses focus.
        tradeContainer.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                val keyboard =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Uses the focused view's window token when one exists, and otherwise a token from
                // a new unattached View.
                keyboard.hideSoftInputFromWindow(
                    (requireActivity().currentFocus ?: View(requireContext())).windowToken,
                    0
                )


                volumeInput.clearFocus()
                slInput.clearFocus()
                tpInput.clearFocus()
                priceInput.clearFocus()
                priceStopInput.clearFocus()
            }
            false
        }
    }

    override fun onDestroyView() {
        // Ends the store subscription so later state changes no longer touch this fragment's
        // views.
        unsubscribe?.invoke()
        super.onDestroyView()
    }

    private fun initializeViews(view: View) {
        backButton = view.findViewById(R.id.btn_back)
        doneButton = view.findViewById(R.id.btn_done)
        titleText = view.findViewById(R.id.tv_title)
        equityText = view.findViewById(R.id.tv_equity)
        orderTypeSpinner = view.findViewById(R.id.spinner_order_type)
        volumeInput = view.findViewById(R.id.et_volume)
        volumePlusBtn = view.findViewById(R.id.btn_volume_plus)
        volumeMinusBtn = view.findViewById(R.id.btn_volume_minus)
        slInput = view.findViewById(R.id.et_sl)
        slPlusBtn = view.findViewById(R.id.btn_sl_plus)
        slMinusBtn = view.findViewById(R.id.btn_sl_minus)
        tpInput = view.findViewById(R.id.et_tp)
        tpPlusBtn = view.findViewById(R.id.btn_tp_plus)
        tpMinusBtn = view.findViewById(R.id.btn_tp_minus)
        priceInput = view.findViewById(R.id.et_price)
        pricePlusBtn = view.findViewById(R.id.btn_price_plus)
        priceMinusBtn = view.findViewById(R.id.btn_price_minus)
        priceContainer = view.findViewById(R.id.price_container)
        priceStopInput = view.findViewById(R.id.et_price_stop)
        priceStopPlusBtn = view.findViewById(R.id.btn_price_stop_plus)
        priceStopMinusBtn = view.findViewById(R.id.btn_price_stop_minus)
        priceStopContainer = view.findViewById(R.id.price_stop_container)
        timeTypeContainer = view.findViewById(R.id.time_type_container)
        datePicker = view.findViewById(R.id.date_picker)
        buyButton = view.findViewById(R.id.btn_buy)
        sellButton = view.findViewById(R.id.btn_sell)
        newOrderButton = view.findViewById(R.id.btn_new_order)
        disclaimerText = view.findViewById(R.id.tv_disclaimer)
        bidPriceText = view.findViewById(R.id.tv_bid_price)
        askPriceText = view.findViewById(R.id.tv_ask_price)
        bidAskContainer  = view.findViewById(R.id.bid_ask_container)
        messageTextView =  view.findViewById(R.id.tv_message)
        tradeContainer = view.findViewById(R.id.trade_container)

        // Falls back to the literal "Order" when there is no quote or symbol.
        titleText.text = quote?.symbol ?: "Order"
        // Takes the last traded amount for this symbol, else the quote's min_vol, else 0.01,
        // printed with two decimals. For example, no last amount and min_vol 0.1 gives "0.10".
        // String.format uses the default locale, which may print a comma; that is why every parse
        // below replaces ',' with '.'.
        volumeInput.setText(String.format("%.2f", store?.state?.lastTradeAmount?.get(symbol) ?: quote?.min_vol ?: 0.01))

        tradeContainer.visibility = View.VISIBLE
        // Stays INVISIBLE until a reply is shown. showMessageLayout checks this to decide whether
        // to write the waiting text.
        doneButton.visibility = View.INVISIBLE
        messageTextView.visibility = View.GONE

    }

    /**
     * The array order must match the position-to-code mapping in onItemSelected below.
     */
    private fun setupOrderTypeSpinner() {
        val orderTypes = arrayOf(
            "Market Order",
            "Buy Limit",
            "Sell Limit",
            "Buy Stop",
            "Sell Stop",
            "Buy Stop Limit",
            "Sell Stop Limit"
        )
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_layout, orderTypes)
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        orderTypeSpinner.adapter = adapter

        orderTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Maps spinner position to the order type code, skipping 1. For example, position
                // 1 (Buy Limit) becomes 2 and position 6 becomes 7.
                currentOrderType = when (position) {
                    0 -> 0  // Market
                    1 -> 2  // Buy Limit
                    2 -> 3  // Sell Limit
                    3 -> 4  // Buy Stop
                    4 -> 5  // Sell Stop
                    5 -> 6  // Buy Stop Limit
                    6 -> 7  // Sell Stop Limit
                    else -> 0
                }
                // Container visibility is only changed here, so the layout follows whatever this
                // callback last received.
                updateUIForOrderType()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Market mode shows the Buy and Sell buttons, which carry live prices. Pending modes hide them
     * and show the price, time type and single New Order button instead. The stop price row
     * appears only for codes 6 and 7, and the bid/ask row only when a quote is known.
     */
    private fun updateUIForOrderType() {
        if (currentOrderType == 0) { // Market
            priceContainer.visibility = View.GONE
            priceStopContainer.visibility = View.GONE
            timeTypeContainer.visibility = View.GONE
            buyButton.visibility = View.VISIBLE
            sellButton.visibility = View.VISIBLE
            newOrderButton.visibility = View.GONE
            bidAskContainer.visibility = View.GONE
        } else { // Pending Orders
            priceContainer.visibility = View.VISIBLE
            priceStopContainer.visibility = if (listOf(6, 7).contains(currentOrderType)) View.VISIBLE else View.GONE
            timeTypeContainer.visibility = View.VISIBLE
            buyButton.visibility = View.GONE
            sellButton.visibility = View.GONE
            newOrderButton.visibility = View.VISIBLE
            bidAskContainer.visibility = if(quote == null) View.GONE else View.VISIBLE

            // Refreshes the label at once, because the new type changes which prices it includes.
            updateNewOrderButtonText()

        }
    }

    /**
     * Builds the label from the current field text. A price or stop price that is zero or
     * unparsable is left out. For example, volume "0.1", price "1.2345" and 5 digits give "New
     * Order X, Volume: 0.10, Price: 1.23450".
     */
    private fun updateNewOrderButtonText() {
        val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val price = if (currentOrderType != 0) priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0 else 0.0
        val priceStop = if (currentOrderType >= 6) priceStopInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0 else 0.0

        val priceStr = if (price > 0) String.format(", Price: %.${quote?.digits ?: 5}f", price) else ""
        val priceStopStr = if (priceStop > 0) String.format(", Price Stop: %.${quote?.digits ?: 5}f", priceStop) else ""

        newOrderButton.text = "New Order $symbol, Volume: ${String.format("%.2f", volume)}$priceStr$priceStopStr"
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
           requireActivity().onBackPressed()
        }

        // Navigates to the home graph and then to tradeFragment. The reply handler in
        // subscribeToState uses the same pair of calls.
        doneButton.setOnClickListener {
            // Return to the trade screen
            findNavController().navigate(R.id.home_graph)
            findNavController().navigate(R.id.tradeFragment)
        }
        // Volume controls
        volumePlusBtn.setOnClickListener { adjustVolume(true) }
        volumeMinusBtn.setOnClickListener { adjustVolume(false) }
        volumeInput.addTextChangedListener(createFieldWatcher(volumeInput))

        // SL controls
        slPlusBtn.setOnClickListener { adjustField(slInput, true) }
        slMinusBtn.setOnClickListener { adjustField(slInput, false) }
        // A field still holding "0" is seeded with the ask price when it gains focus. Any other
        // text is left alone.
        slInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && slInput.text.toString() == "0") {
                slInput.setText(getPrecisionValue(quote?.ask ?: 0.0))
            }
        }
        slInput.addTextChangedListener(createFieldWatcher(slInput))

        // TP controls
        tpPlusBtn.setOnClickListener { adjustField(tpInput, true) }
        tpMinusBtn.setOnClickListener { adjustField(tpInput, false) }
        tpInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && tpInput.text.toString() == "0") {
                tpInput.setText(getPrecisionValue(quote?.bid ?: 0.0))
            }
        }
        tpInput.addTextChangedListener(createFieldWatcher(tpInput))

        // Price controls
        pricePlusBtn.setOnClickListener { adjustField(priceInput, true) }
        priceMinusBtn.setOnClickListener { adjustField(priceInput, false) }
        priceInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && priceInput.text.toString() == "0") {
                // Even codes (market and the buy types 2, 4, 6) seed from ask; odd codes (3, 5, 7)
                // seed from bid.
                val base = if (currentOrderType % 2 == 0) quote?.ask ?: 0.0 else quote?.bid ?: 0.0
                priceInput.setText(getPrecisionValue(base))
            }
        }
        priceInput.addTextChangedListener(createFieldWatcher(priceInput))

        // Price Stop controls
        priceStopPlusBtn.setOnClickListener { adjustField(priceStopInput, true) }
        priceStopMinusBtn.setOnClickListener { adjustField(priceStopInput, false) }
        priceStopInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && priceStopInput.text.toString() == "0") {
                val priceValue = priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                // Seeds the stop price from the limit price. Code 6 uses 90% and code 7 uses 110%;
                // for example, price 1.2000 gives 1.08000 or 1.32000 with 5 digits. Nothing
                // happens while the price is zero or unparsable.
                val multiplier = if (currentOrderType == 6) 0.9 else 1.1
                if (priceValue > 0) {
                    priceStopInput.setText(getPrecisionValue(priceValue * multiplier))
                }
            }
        }
        priceStopInput.addTextChangedListener(createFieldWatcher(priceStopInput))

        // Time type controls
        val rbGTC = view?.findViewById<RadioButton>(R.id.rb_gtc)
        val rbToday = view?.findViewById<RadioButton>(R.id.rb_today)
        val rbSpecified = view?.findViewById<RadioButton>(R.id.rb_specified)

        rbGTC?.setOnCheckedChangeListener { _, isChecked -> if (isChecked) datePicker.visibility = View.GONE }
        rbToday?.setOnCheckedChangeListener { _, isChecked -> if (isChecked) datePicker.visibility = View.GONE }
        rbSpecified?.setOnCheckedChangeListener { _, isChecked -> if (isChecked) datePicker.visibility = View.VISIBLE }

        // Action buttons
        buyButton.setOnClickListener { placeOrder(0) }
        sellButton.setOnClickListener { placeOrder(1) }
        newOrderButton.setOnClickListener { placeOrder(currentOrderType) }
    }

    /**
     * Steps from the current volume, or from min_vol when the current value is at or below it,
     * then clamps to the min/max range. For example, with min 0.01, step 0.01 and current 0.00,
     * plus gives 0.02 and minus gives 0.01.
     */
    private fun adjustVolume(increase: Boolean) {
        val current = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val step = quote?.step_vol ?: 0.01
        val minVol = quote?.min_vol ?: 0.01
        val maxVol = quote?.max_vol ?: 0.01
        val baseValue = if (current > minVol) current else minVol
        val newValue = if (increase) baseValue + step else baseValue - step
        volumeInput.setText(String.format("%.2f", newValue.coerceIn(minVol, maxVol)))
    }

    private fun adjustField(field: EditText, increase: Boolean) {
        val current = field.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        // One unit of the last price digit; for example, 5 digits gives 0.00001.
        val step = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
        // The first press on an empty or zero field only seeds it and returns; stepping starts
        // with the next press. The seeds match the focus listeners except that SL uses bid here
        // and TP uses ask.
        if (current == 0.0) {
            when (field) {
                slInput -> field.setText(getPrecisionValue(quote?.bid ?: 0.0))
                tpInput -> field.setText(getPrecisionValue(quote?.ask ?: 0.0))
                priceInput -> {
                    val base = if (currentOrderType % 2 == 0) quote?.ask ?: 0.0 else quote?.bid ?: 0.0
                    field.setText(getPrecisionValue(base))
                }
                priceStopInput -> {
                    val priceValue = priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                    val multiplier = if (currentOrderType == 6) 0.9 else 1.1
                    if (priceValue > 0) {
                        field.setText(getPrecisionValue(priceValue * multiplier))
                    }
                }
            }
            return
        }
        // Minus never goes below zero, which would make the next press seed the field again
        // instead of stepping.
        val newValue = if (increase) current + step else (current - step).coerceAtLeast(0.0)
        field.setText(getPrecisionValue(newValue))
    }

    /**
     * Formats with the quote's digit count, or 5 without a quote, in the default locale.
     */
    private fun getPrecisionValue(value: Double): String {
        return String.format("%.${quote?.digits ?: 5}f", value)
    }

    /**
     * One watcher per field. Edits to any price or volume field keep the pending label current; in
     * market mode the label is hidden, so nothing is done.
     */
    private fun createFieldWatcher(field: EditText): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            /**
             * No input is rejected. This only refreshes the pending-order button
             * label after each edit.
             */
            override fun afterTextChanged(s: Editable?) {
                if (currentOrderType != 0) {
                    updateNewOrderButtonText()
                }
            }
        }
    }

    /**
     * Equity is balance plus credit plus the summed profit and swap of every open position. For
     * example, balance 1000, credit 0, profit 25 and swap -5 give 1020.
     */
    private fun updateEquityDisplay() {
        try {
            val state = store?.state ?: return
            val accountInfo = state.currentAccount ?: return
            var totalProfit = 0.0
            var totalSwaps = 0.0

            for (position in state.openPositions) {
                totalProfit += position.currentProfit
            }
            for (position in state.openPositions) {
                totalSwaps += position.swap
            }

            var equity = accountInfo.balance + accountInfo.credit + totalProfit + totalSwaps
            // When the sum equals the balance alone, the account's own reported equity is shown
            // instead.
            if (equity == accountInfo.balance) {
                equity = accountInfo.equity
            }

            equityText.text = String.format("Equity: %.2f", equity)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating equity: ${e.message}")
        }
    }

    /**
     * Buy shows the ask and Sell shows the bid, each with the quote's digit count. Without a quote
     * the texts stay unchanged.
     */
    private fun updatePriceDisplay() {
        quote?.let { quote ->
            buyButton.text = "Buy\n${String.format("%.${quote.digits}f", quote.ask)}"
            sellButton.text = "Sell\n${String.format("%.${quote.digits}f", quote.bid)}"
            bidPriceText.text = "Bid: ${String.format("%.${quote.digits}f", quote.bid)}"
            askPriceText.text = "Ask: ${String.format("%.${quote.digits}f", quote.ask)}"
        }
    }

    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    /**
     * Runs the callback on every store change and keeps the returned function for onDestroyView.
     * Each call may show an order reply and always refreshes the price and equity display while
     * the fragment is added.
     */
    private fun subscribeToState() {
        unsubscribe = store?.subscribe { state ->
            val isMessageReceived = state.isMessageReceived
            val message = state.lastTradeMessage
            // A reply is shown when the flag is set and either the status is 10000 or more, or the
            // message is non-empty. A low status with an empty message is ignored, and the flag
            // stays set.
            if (isMessageReceived && !(state.lastTradeStatus < 10000 && message.isNullOrEmpty())) {
                // Cleared at once, so later state updates don't show the reply and schedule the
                // return again.
                store?.state?.isMessageReceived = false
                // View changes are posted to the view's queue instead of being made inside the
                // callback.
                messageTextView.post {
                    messageTextView.text = message
                    doneButton.visibility= View.VISIBLE
                    backButton.visibility = View.INVISIBLE
                }

                // Returns to the trade screen 2000 ms later, but only if the fragment is still
                // added by then.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (isAdded) {
                        findNavController().navigate(R.id.home_graph)
                        findNavController().navigate(R.id.tradeFragment)
                    }
                }, 2000)
            }
            if (isAdded) {
                // Replaces the quote only when the store has one for the symbol, so a missing
                // quote keeps the last known prices.
                view?.post {
                    symbol?.let { symbol ->
                        val updatedQuote = state.getQuoteForSymbol(symbol)
                        if (updatedQuote != null) {
                            quote = updatedQuote
                            updatePriceDisplay()
                        }
                    }
                    updateEquityDisplay()
                }
            }
        }
    }

    /**
     * Reads all fields, checks the volume range, and works out the final type code and the expiry.
     * It then sends the order and shows the waiting message. Failures end in a toast.
     */
    private fun placeOrder(orderType: Int) {
        if (isPlacingOrder) return

        val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val stopLoss = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val takeProfit = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        // Market orders send price 0, and only codes 6 and 7 send a stop price.
        val price = if (currentOrderType != 0) priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0 else 0.0
        val priceStop = if (currentOrderType >= 6) priceStopInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0 else 0.0

        // The bounds use the same fallbacks as adjustVolume. A rejected volume returns before
        // isPlacingOrder is set.
        if (volume < (quote?.min_vol ?: 0.01) || volume > (quote?.max_vol ?: 0.01)) {
            Toast.makeText(
                requireContext(),
                "Volume must be between ${quote?.min_vol ?: 0.01} and ${quote?.max_vol ?: 0.01}",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        isPlacingOrder = true



        try {
            // Market orders take their direction from the pressed button: Buy (0) or Sell (1)
            val finalOrderType = if (currentOrderType == 0) { // Market order
                // The Buy button (0) sends 0; any other value sends 1.
                if (orderType == 0) 0 else 1
            } else {
                currentOrderType // Use selected order type for pending orders
            }

            // When the store is missing or disconnected, only a toast is shown and nothing is
            // sent.
            if (store != null && store!!.state.isConnected) {
                // Get expiration parameters
                var expirationType: Int? = null
                var expirationGTD: Int? = null
                // Expiry is only read for pending orders, because the time type row is hidden in
                // market mode.
                if (timeTypeContainer.visibility == View.VISIBLE) {
                    val rbGTC = view?.findViewById<RadioButton>(R.id.rb_gtc)
                    val rbToday = view?.findViewById<RadioButton>(R.id.rb_today)
                    val rbSpecified = view?.findViewById<RadioButton>(R.id.rb_specified)
                    when {
                        // GTC sends null for both values. Today sends type 1 with 0 minutes.
                        rbGTC!!.isChecked -> {
                            expirationType = null // GTC
                            expirationGTD = null
                        }
                        rbToday!!.isChecked -> {
                            expirationType = 1
                            expirationGTD = 0
                        }
                        rbSpecified!!.isChecked -> {
                            // Convert date from DatePicker to minutes (from now)
                            val year = datePicker.year
                            val month = datePicker.month
                            val day = datePicker.dayOfMonth
                            val now = Calendar.getInstance()
                            val nowYear = now.get(Calendar.YEAR)
                            val nowMonth = now.get(Calendar.MONTH)
                            val nowDay = now.get(Calendar.DAY_OF_MONTH)

                            // End of the selected day (midnight at its close)
                            val expiryDate = Calendar.getInstance().apply {
                                set(Calendar.YEAR, year)
                                set(Calendar.MONTH, month)
                                set(Calendar.DAY_OF_MONTH, day + 1)
                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                            }.timeInMillis // Set to the end of the day

                            val nowTime = now.timeInMillis
                            val diffMillis = expiryDate - nowTime
                            // Whole minutes from now until that midnight. For example, choosing
                            // today at 22:00 gives 120.
                            val diffMinutes = (diffMillis / (1000 * 60)).toInt()

                            expirationType = 1
                            expirationGTD = diffMinutes // Minutes from now
                        }
                    }
                }

                // If quote or its symbol is null, the !! throws, and the catch below turns that
                // into the failure toast.
                WebSocketManager.getInstance().createNewOrder(
                    symbol = quote!!.symbol!!,
                    orderType = finalOrderType,
                    volumeLots = volume,
                    price = price,
                    stopPrice = priceStop,
                    sl = stopLoss,
                    tp = takeProfit,
                    tTime = expirationType,
                    expMins = expirationGTD
                )
                // Shown right after the send. The reply itself arrives later through the store
                // subscription.
                showMessageLayout()
            } else {
                Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error placing order: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.failed_to_place_order), Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on every path after the flag was set, so another press is accepted once this
            // call ends.
            isPlacingOrder = false
        }
    }

    /**
     * Writes the waiting text only while no reply has been shown yet, which the done button's
     * visibility indicates. The message then slides up from the trade container's height to 0 over
     * 300 ms, and the container is hidden.
     */
    private fun showMessageLayout(){
        if(doneButton.visibility == View.INVISIBLE) {
            messageTextView.text = "Please wait...\nOrder has been sent to server"
        }
        messageTextView.post {
            messageTextView.visibility = View.VISIBLE
            messageTextView.translationY = tradeContainer.height.toFloat()
            messageTextView.animate()
                .translationY(0f)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        tradeContainer.visibility = View.GONE
    }

    /**
     * ARG_SYMBOL and ARG_ISONECLICK are the argument keys read in onCreate.
     */
    companion object {
        private const val TAG = "NewOrderFragment"
        private const val ARG_SYMBOL = "symbol"
        private const val ARG_ISONECLICK = "is_one_click"
    }
}
