/*
 * Lets the user edit one existing trading order that is passed in through the fragment arguments.
 * onCreate reads the order. onViewCreated then loads the store and the symbol's quote, binds and
 * fills the form, wires the listeners and subscribes to store changes. The plus and minus buttons
 * step each field by one price unit. Every edit refreshes the modify button's label. On submit the
 * values go to WebSocketManager.modifyOrder, and the form gives way to a message panel. The store
 * subscription later shows the trade reply, keeps bid, ask and equity current, and navigates back;
 * onDestroyView ends that subscription.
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
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import java.util.Calendar

import kotlin.math.pow

import brarorex.nextgen.R
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store

/**
 * Holds the order, the latest quote for its symbol and the store as shared mutable state, plus
 * lateinit views that exist only after initializeViews has run.
 */
class ModifyOrderFragment : Fragment() {
    /**
     * Set in onCreate from the arguments. If it is still null, onViewCreated returns before any
     * view is bound or any listener is set.
     */
    private var order: Order? = null
    /**
     * Replaced by subscribeToState whenever the store has a quote for the order's symbol. While it
     * is null, the price steppers fall back to 5 decimal digits.
     */
    private var quote: Quote? = null
    private var store: Store? = null
    private lateinit var backButton: ImageButton
    private lateinit var doneButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var equityText: TextView
    private lateinit var volumeInput: EditText
    private lateinit var volumePlusBtn: Button
    private lateinit var volumeMinusBtn: Button
    private lateinit var orderTypeText: TextView
    private lateinit var priceInput: EditText
    private lateinit var pricePlusBtn: Button
    private lateinit var priceMinusBtn: Button
    private lateinit var priceStopInput: EditText
    private lateinit var priceStopPlusBtn: Button
    private lateinit var priceStopMinusBtn: Button
    private lateinit var slInput: EditText
    private lateinit var slPlusBtn: Button
    private lateinit var slMinusBtn: Button
    private lateinit var tpInput: EditText
    private lateinit var tpPlusBtn: Button
    private lateinit var tpMinusBtn: Button
    private lateinit var modifyButton: Button
    private lateinit var bidPriceText: TextView
    private lateinit var askPriceText: TextView
    private lateinit var messageTextView: TextView
    private lateinit var tradeContainer: ScrollView
    private lateinit var priceLayout: LinearLayout
    private lateinit var priceStopLayout: LinearLayout
    private lateinit var expirationContainer: LinearLayout
    private lateinit var rbGtc: RadioButton
    private lateinit var rbToday: RadioButton
    private lateinit var rbSpecified: RadioButton
    private lateinit var datePicker: DatePicker

    companion object {
        private const val TAG = "ModifyOrderFragment"
        private const val ARG_ORDER = "order"
        /**
         * Packs the order as a Parcelable under ARG_ORDER, the key initializeArguments reads back.
         */
        fun newInstance(order: Order): ModifyOrderFragment {
            return ModifyOrderFragment().apply {
                arguments = Bundle().apply { putParcelable(ARG_ORDER, order) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the argument here makes the order available before onViewCreated, which depends
        // on it.
        initializeArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_modify_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The store must be fetched before the quote lookup on the next line, because that lookup
        // reads the store's state.
        store = Store.getInstance()
        quote = order?.symbol?.let { store?.getState()?.getQuoteForSymbol(it) }
        // The early return happens before initializeViews and subscribeToState. The lateinit views
        // stay unset, and unsubscribe stays null, so onDestroyView does nothing extra.
        if (order == null) {
            Toast.makeText(requireContext(), getString(R.string.order_data_not_available), Toast.LENGTH_SHORT).show()
            requireActivity().onBackPressed()
            return
        }
        initializeViews(view)
        setupListeners()
        updateEquityDisplay()
        updatePriceDisplay()
        subscribeToState()
        // On finger down this hides the keyboard and clears focus from the price, SL and TP fields
        // only; volume and stop price keep focus. Returning false leaves the touch unconsumed so
        // the ScrollView still scrolls.
        tradeContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    (requireActivity().currentFocus ?: View(requireContext())).windowToken,
                    0
                )
                priceInput.clearFocus()
                slInput.clearFocus()
                tpInput.clearFocus()
            }
            false
        }
    }

    override fun onDestroyView() {
        // This runs before super so the store callback, which touches views, is detached while
        // they still exist.
        unsubscribe?.invoke()
        super.onDestroyView()
    }

    private fun initializeArguments() {
        order = arguments?.getParcelable(ARG_ORDER)
    }

    /**
     * Binds every view, then prefills the form from the order. Pending types (above 1, per
     * getOrderTypeName) show the price row and the expiration options. Only types 6 and 7 show the
     * stop-price row.
     */
    private fun initializeViews(view: View) {
        backButton = view.findViewById(R.id.btn_back)
        doneButton = view.findViewById(R.id.btn_done)
        titleText = view.findViewById(R.id.tv_title)
        equityText = view.findViewById(R.id.tv_equity)
        volumeInput = view.findViewById(R.id.et_volume)
        volumePlusBtn = view.findViewById(R.id.btn_volume_plus)
        volumeMinusBtn = view.findViewById(R.id.btn_volume_minus)
        orderTypeText = view.findViewById(R.id.tv_order_type)
        priceInput = view.findViewById(R.id.et_price)
        pricePlusBtn = view.findViewById(R.id.btn_price_plus)
        priceMinusBtn = view.findViewById(R.id.btn_price_minus)
        priceStopInput = view.findViewById(R.id.et_price_stop)
        priceStopPlusBtn = view.findViewById(R.id.btn_price_stop_plus)
        priceStopMinusBtn = view.findViewById(R.id.btn_price_stop_minus)
        slInput = view.findViewById(R.id.et_sl)
        slPlusBtn = view.findViewById(R.id.btn_sl_plus)
        slMinusBtn = view.findViewById(R.id.btn_sl_minus)
        tpInput = view.findViewById(R.id.et_tp)
        tpPlusBtn = view.findViewById(R.id.btn_tp_plus)
        tpMinusBtn = view.findViewById(R.id.btn_tp_minus)
        modifyButton = view.findViewById(R.id.btn_modify)
        bidPriceText = view.findViewById(R.id.tv_bid_price)
        askPriceText = view.findViewById(R.id.tv_ask_price)
        messageTextView = view.findViewById(R.id.tv_message)
        tradeContainer = view.findViewById(R.id.trade_container)
        priceLayout = view.findViewById(R.id.ll_price)
        priceStopLayout = view.findViewById(R.id.ll_price_stop)
        expirationContainer = view.findViewById(R.id.expiration_container)
        rbGtc = view.findViewById(R.id.rb_gtc)
        rbToday = view.findViewById(R.id.rb_today)
        rbSpecified = view.findViewById(R.id.rb_specified)
        datePicker = view.findViewById(R.id.date_picker)

        // A tap on empty layout space hides the keyboard without clearing focus.
        view.findViewById<LinearLayout>(R.id.root_layout).setOnClickListener {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        order?.let {
            titleText.text = getString(R.string.modify_order_label, it.ticket.toString(), it.symbol)
            // Two decimals match the 0.01 volume step. String.format uses the default locale and
            // may write a comma, which is why every parser here replaces ',' with '.'.
            volumeInput.setText(String.format("%.2f", it.volume))
            orderTypeText.text = getOrderTypeName(it.type)
            // Price, SL and TP are written with toString, not with the quote's digit count. They
            // switch to that count only after a plus or minus press.
            priceInput.setText(it.price.toString())
            slInput.setText(it.sl.toString())
            tpInput.setText(it.tp.toString())
            // The field watchers are attached later, in setupListeners, so these setText calls do
            // not fire them. This resource label stays until the first edit.
            modifyButton.text = getString(R.string.modify_order_button, it.ticket.toString())

            if (it.type > 1) priceLayout.visibility = View.VISIBLE
            else priceLayout.visibility = View.GONE
            if (it.type == 6 || it.type == 7) {
                priceStopLayout.visibility = View.VISIBLE
                priceStopInput.setText(it.sPrice.toString())
            } else {
                priceStopLayout.visibility = View.GONE
            }
            if (it.type > 1) expirationContainer.visibility = View.VISIBLE  // Only for pending orders
            else expirationContainer.visibility = View.GONE
        }

        tradeContainer.visibility = View.VISIBLE
        // INVISIBLE here marks that no trade reply has been shown yet. showMessageLayout tests
        // exactly this state.
        doneButton.visibility = View.INVISIBLE
        messageTextView.visibility = View.GONE
    }

    /**
     * Maps the numeric order type codes 0–7 to display names. Any other code becomes "Unknown
     * Order".
     */
    private fun getOrderTypeName(type: Int) = when (type) {
        0 -> "Buy"
        1 -> "Sell"
        2 -> "Buy Limit"
        3 -> "Sell Limit"
        4 -> "Buy Stop"
        5 -> "Sell Stop"
        6 -> "Buy Stop Limit"
        7 -> "Sell Stop Limit"
        else -> "Unknown Order"
    }

    private fun setupListeners() {
        backButton.setOnClickListener { requireActivity().onBackPressed() }
        // Uses the same two-step navigation as the automatic return in subscribeToState: first the
        // home graph, then the trade screen.
        doneButton.setOnClickListener {
            findNavController().navigate(R.id.home_graph)
            findNavController().navigate(R.id.tradeFragment)
        }

        // Each plus or minus press rewrites the field, which fires that field's watcher, so the
        // button label follows button edits as well as typing.
        pricePlusBtn.setOnClickListener { adjustPrice(1) }
        priceMinusBtn.setOnClickListener { adjustPrice(-1) }
        priceInput.addTextChangedListener(createFieldWatcher())

        priceStopPlusBtn.setOnClickListener { adjustPriceStop(1) }
        priceStopMinusBtn.setOnClickListener { adjustPriceStop(-1) }
        priceStopInput.addTextChangedListener(createFieldWatcher())

        volumePlusBtn.setOnClickListener { adjustVolume(1) }
        volumeMinusBtn.setOnClickListener { adjustVolume(-1) }
        volumeInput.addTextChangedListener(createFieldWatcher())

        slPlusBtn.setOnClickListener { adjustSL(1) }
        slMinusBtn.setOnClickListener { adjustSL(-1) }
        slInput.addTextChangedListener(createFieldWatcher())

        tpPlusBtn.setOnClickListener { adjustTP(1) }
        tpMinusBtn.setOnClickListener { adjustTP(-1) }
        tpInput.addTextChangedListener(createFieldWatcher())

        // The radio buttons only toggle the date picker here. Their checked state is read once, at
        // submit time, in performModifyOrder.
        rbGtc.setOnCheckedChangeListener { _, isChecked -> if (isChecked) datePicker.visibility = View.GONE }
        rbToday.setOnCheckedChangeListener { _, isChecked -> if (isChecked) datePicker.visibility = View.GONE }
        rbSpecified.setOnCheckedChangeListener { _, isChecked -> if (isChecked) datePicker.visibility = View.VISIBLE }

        modifyButton.setOnClickListener { performModifyOrder() }
    }

    /**
     * Each call builds a fresh watcher, one per field. Only afterTextChanged acts.
     */
    private fun createFieldWatcher() = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            updateModifyButtonState()
        }
    }

    /**
     * An empty, unparsable or zero field is seeded with the market price instead of being stepped.
     * Buy types 0, 2, 4 and 6 use the ask, and sell types 1, 3, 5 and 7 use the bid. Otherwise the
     * value moves one unit of the last quoted digit and is clamped at 0. With 3 digits, 150.000
     * minus gives 149.999.
     */
    private fun adjustPrice(direction: Int) {
        try {
            val currentValue = priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            if (currentValue == 0.0) {
                val price = when (order?.type) {
                    0, 2, 4, 6 -> quote?.ask
                    1, 3, 5, 7 -> quote?.bid
                    else -> quote?.ask
                }
                priceInput.setText(String.format("%.${quote?.digits ?: 5}f", price))
                return
            }
            // With 5 digits the step is 1 / 10^5 = 0.00001, so 1.23450 plus becomes 1.23451.
            val step = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
            val newValue = (currentValue + step * direction).coerceAtLeast(0.0)
            priceInput.setText(String.format("%.${quote?.digits ?: 5}f", newValue))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting price: ${e.message}")
        }
    }

    /**
     * An empty or zero SL is seeded with the bid whatever the order side. Otherwise it steps like
     * adjustPrice.
     */
    private fun adjustSL(direction: Int) {
        try {
            val currentValue = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            if (currentValue == 0.0) {
                slInput.setText(String.format("%.${quote?.digits ?: 5}f", quote?.bid))
                return
            }
            val step = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
            val newValue = (currentValue + step * direction).coerceAtLeast(0.0)
            slInput.setText(String.format("%.${quote?.digits ?: 5}f", newValue))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting SL: ${e.message}")
        }
    }

    /**
     * An empty or zero TP is seeded with the ask whatever the order side. Otherwise it steps like
     * adjustPrice.
     */
    private fun adjustTP(direction: Int) {
        try {
            val currentValue = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            if (currentValue == 0.0) {
                tpInput.setText(String.format("%.${quote?.digits ?: 5}f", quote?.ask))
                return
            }
            val step = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
            val newValue = (currentValue + step * direction).coerceAtLeast(0.0)
            tpInput.setText(String.format("%.${quote?.digits ?: 5}f", newValue))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting TP: ${e.message}")
        }
    }

    /**
     * The seed price is the ask for type 6 and the bid for type 7. Any other type gets the ask,
     * although this row is shown only for 6 and 7.
     */
    private fun adjustPriceStop(direction: Int) {
        try {
            val currentValue = priceStopInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            if (currentValue == 0.0) {
                val price = when (order?.type) {
                    6 -> quote?.ask
                    7 -> quote?.bid
                    else -> quote?.ask
                }
                priceStopInput.setText(String.format("%.${quote?.digits ?: 5}f", price))
                return
            }
            val step = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
            val newValue = (currentValue + step * direction).coerceAtLeast(0.0)
            priceStopInput.setText(String.format("%.${quote?.digits ?: 5}f", newValue))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting Price Stop: ${e.message}")
        }
    }

    /**
     * Steps by 0.01 with a floor of 0.01, so pressing minus at 0.01 leaves 0.01. An empty or zero
     * field becomes 0.01. The two-decimal format hides floating-point residue such as 0.1 + 0.01.
     */
    private fun adjustVolume(direction: Int) {
        try {
            val currentValue = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            if (currentValue == 0.0) {
                volumeInput.setText(String.format("%.2f", 0.01))
                return
            }
            val newValue = (currentValue + 0.01 * direction).coerceAtLeast(0.01)
            volumeInput.setText(String.format("%.2f", newValue))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting Volume: ${e.message}")
        }
    }

    /**
     * Rebuilds the modify button's label from the current fields. For market types (0 and 1) the
     * price comes from the order, not from the input. SL and TP are listed only if either is above
     * 0, and the price is added only for pending types. Example: ticket 42, SL 1.1, empty TP gives
     * "Modify order #42 (SL: 1.1, TP: 0.0)".
     */
    private fun updateModifyButtonState() {
        order?.let { currentOrder ->
            try {
                val price = if (currentOrder.type > 1) priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0 else currentOrder.price
                val sl = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                val tp = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                modifyButton.text = if (sl > 0.0 || tp > 0.0)
                    "Modify order #${currentOrder.ticket} (SL: $sl, TP: $tp${if (currentOrder.type > 1) ", Price: $price" else ""})"
                else
                    "Modify order #${currentOrder.ticket}"
            } catch (e: Exception) {
                Log.e(TAG, "Error updating modify button state: ${e.message}")
            }
        }
    }

    /**
     * With no quote the bid and ask texts keep whatever they showed before.
     */
    private fun updatePriceDisplay() {
        quote?.let { q ->
            bidPriceText.text = "Bid: ${String.format("%.${q.digits}f", q.bid)}"
            askPriceText.text = "Ask: ${String.format("%.${q.digits}f", q.ask)}"
        }
    }

    /**
     * Equity is balance + credit + the sum of open-position profit + the sum of swap. Example:
     * 1000 + 0 + 25 + (−5) = 1020. If that total equals the balance exactly, the account's own
     * equity value is shown instead. Without a current account the return leaves the text
     * unchanged.
     */
    private fun updateEquityDisplay() {
        try {
            store?.getState()?.let { state ->
                val account = state.currentAccount ?: return
                var profitLoss = 0.0
                var totalSwap = 0.0
                state.openPositions.forEach { profitLoss += it.currentProfit }
                state.openPositions.forEach { totalSwap += it.swap }
                val calculatedEquity = account.balance + account.credit + profitLoss + totalSwap
                val finalEquity = if (calculatedEquity == account.balance) account.equity else calculatedEquity
                equityText.text = String.format("Equity: %.2f", finalEquity)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating equity: ${e.message}")
        }
    }

    /**
     * Reads the form and sends one modify request. The price comes from the input only for pending
     * types, the stop price only for types 6 and 7 (otherwise 0), and an unparsable volume falls
     * back to the order's volume. An empty SL or TP becomes 0, and negative SL or TP is rejected
     * before anything is sent.
     */
    private fun performModifyOrder() {
        order?.let { currentOrder ->
            try {
                val price = if (currentOrder.type > 1) priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0 else currentOrder.price
                val priceStop = if (currentOrder.type == 6 || currentOrder.type == 7) priceStopInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0 else 0.0
                val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: currentOrder.volume
                val sl = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                val tp = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

                if (sl < 0 || tp < 0) {
                    Toast.makeText(requireContext(), "SL and TP values cannot be negative", Toast.LENGTH_SHORT).show()
                    return
                }

                // With no symbol nothing is sent and no message is shown. Without a store, or
                // while it reports disconnected, a toast appears instead.
                currentOrder.symbol?.let { symbol ->
                    store?.let { store ->
                        if (store.getState().isConnected) {
                            // Expiration is read only when its container is visible, that is, for
                            // pending types. GTC, or no radio checked, yields a null pair. Today
                            // yields (1, 0), and a picked date yields 1 with the minutes up to the
                            // end of that day.
                            val (expMode, expMinutes) = if (expirationContainer.visibility == View.VISIBLE) {
                                if (rbGtc.isChecked) Pair(null, null) // GTC
                                else if (rbToday.isChecked) Pair(1, 0) // Today
                                else if (rbSpecified.isChecked) {
                                    val year = datePicker.year
                                    val month = datePicker.month
                                    val day = datePicker.dayOfMonth
                                    val calendar = Calendar.getInstance()
                                    // Calendar is lenient by default, so day + 1 rolls over month
                                    // and year ends: picking Dec 31 gives midnight on Jan 1 of the
                                    // next year.
                                    val selectedCalendar = Calendar.getInstance().apply {
                                        set(year, month, day + 1, 0, 0, 0)
                                        set(Calendar.MILLISECOND, 0)
                                    }
                                    // Minutes from now until local midnight at the end of the
                                    // picked day. Picking today at 15:30 gives 8.5 h, so 510
                                    // minutes. Integer division drops any partial minute.
                                    val diffMillis = selectedCalendar.timeInMillis - calendar.timeInMillis
                                    val diffMinutes = (diffMillis / 60000).toInt()
                                    Pair(1, diffMinutes)
                                }
                                else Pair(null, null)
                            } else {
                                Pair(null, null)
                            }
                            // No result comes back here. The reply is picked up later by the store
                            // subscription in subscribeToState.
                            WebSocketManager.getInstance().modifyOrder(
                                currentOrder.ticket,
                                currentOrder.type,
                                price,
                                sl,
                                tp,
                                priceStop,
                                volume,
                                symbol,
                                expMode,
                                expMinutes
                            )
                            // The form is hidden right after sending, so repeated taps on modify
                            // cannot reach this point again.
                            showMessageLayout()
                        } else {
                            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                        }
                    } ?: Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception while parsing or sending is shown as a toast with its message, or
                // "Unknown", and logged.
                Toast.makeText(requireContext(), getString(R.string.error_occurred, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
                Log.e(TAG, "Error modifying order: ${e.message}")
            }
        }
    }

    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    /**
     * Keeps the function returned by subscribe so onDestroyView can detach. The callback is the
     * only place that reveals the done button and returns from this screen automatically.
     */
    private fun subscribeToState() {
        unsubscribe = store?.subscribe { state ->
            val message = state.lastTradeMessage
            // This reduces to a status of at least 10000, or any lower status that carries a
            // non-empty message. The flag is cleared at once, so the reply is shown and the return
            // scheduled only once.
            if (state.isMessageReceived &&
                ((state.lastTradeStatus >= 10000 || (state.lastTradeStatus < 10000 && !message.isNullOrEmpty())))
            ) {
                // Clears the flag on the store's state object itself, so a later state change does
                // not show the same reply twice.
                store?.getState()?.isMessageReceived = false
                messageTextView.post {
                    messageTextView.text = message
                    doneButton.visibility = View.VISIBLE
                    backButton.visibility = View.INVISIBLE
                }
                // After 2000 ms the screen returns the way the done button does. The isAdded check
                // skips navigation if the fragment has been detached by then.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (isAdded) {
                        findNavController().navigate(R.id.home_graph)
                        findNavController().navigate(R.id.tradeFragment)
                    }
                }, 2000)
            }

            // Every state change while the fragment is added refreshes the quote and the equity.
            // The work runs inside view?.post, so it is skipped when there is no view.
            if (isAdded) {
                view?.post {
                    order?.symbol?.let { symbol ->
                        state.getQuoteForSymbol(symbol)?.let { newQuote ->
                            quote = newQuote
                            updatePriceDisplay()
                        }
                    }
                    updateEquityDisplay()
                }
            }
        }
    }

    /**
     * Shows the message panel in place of the form. The waiting text is set only while the done
     * button is still INVISIBLE, so a reply already written by the subscription is not
     * overwritten. The panel slides up from the form's height to 0 over 300 ms.
     */
    private fun showMessageLayout() {
        if (doneButton.visibility == View.INVISIBLE)
            messageTextView.text = "Please wait...\nOrder has been sent to server"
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
}
