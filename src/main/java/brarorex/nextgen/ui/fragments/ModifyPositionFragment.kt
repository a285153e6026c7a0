package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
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

import kotlin.math.pow

import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store

/**
 * ModifyPositionFragment - Modify position SL and TP.
 */
class ModifyPositionFragment : Fragment() {

    /**
     * Read from the fragment arguments in onCreate. It stays null when no position was passed, and
     * onViewCreated then leaves the screen.
     */
    private var position: Position? = null
    
    // UI components
    private lateinit var titleText: TextView
    private lateinit var equityText: TextView
    private lateinit var volumeText: TextView
    private lateinit var orderTypeText: TextView
    private lateinit var slInput: EditText
    private lateinit var slPlusBtn: Button
    private lateinit var slMinusBtn: Button
    private lateinit var tpInput: EditText
    private lateinit var tpPlusBtn: Button
    private lateinit var tpMinusBtn: Button
    private lateinit var modifyButton: Button
    private lateinit var backButton: ImageButton
    private lateinit var doneButton: ImageButton
    private lateinit var bidPriceText: TextView
    private lateinit var askPriceText: TextView
    private lateinit var messageTextView: TextView
    private lateinit var tradeContainer: ScrollView
    
    // Store and state tracking
    private var store: Store? = null
    /**
     * Replaced on every store emission, so the +/- buttons and the price labels use the latest
     * bid, ask and digits for the position's symbol.
     */
    private var quote: Quote? = null
    
    companion object {
        private const val TAG = "ModifyPositionFragment"
        private const val ARG_POSITION = "position"
        
        /**
         * The position travels as a Parcelable in the arguments, so the fragment can be recreated
         * from them.
         */
        fun newInstance(position: Position): ModifyPositionFragment {
            val fragment = ModifyPositionFragment()
            val args = Bundle()
            args.putParcelable(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeArguments()
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_modify_position, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Get Store instance
        store = Store.getInstance()
        
        // Get the current quote for the position's symbol
        quote = position?.let { pos ->
            store?.state?.getQuoteForSymbol(pos.symbol!!)
        }
        
        // Check if position is available
        if (position == null) {
            // Position is not available, show error message
            Toast.makeText(requireContext(), getString(R.string.position_data_not_available), Toast.LENGTH_SHORT).show()
            // Returning here also skips initializeViews, so none of the lateinit views are touched
            // when there is no position.
            requireActivity().onBackPressed()
            return
        }
        
        // Initialize views
        initializeViews(view)
        
        // Set up listeners
        setupListeners()
        
        // Update displays
        updateEquityDisplay()
        updatePriceDisplay()
        
        // Subscribe to state changes
        subscribeToState()
        
        // Set up touch listener to hide keyboard when clicking outside
        tradeContainer.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // When nothing has focus, a throwaway View is used so there is still an object to
                // take a window token from.
                val currentFocus = requireActivity().currentFocus ?: View(requireContext())
                imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                
                // Also clear focus from EditText fields
                slInput.clearFocus()
                tpInput.clearFocus()
            }
            // Returning false lets the ScrollView handle the touch, so scrolling still works.
            false // Return false to allow the event to be passed to other listeners
        }
    }

    override fun onDestroyView() {
        unsubscribe?.invoke()
        super.onDestroyView()
    }
    
    /**
     * Initialize arguments passed to the fragment
     */
    private fun initializeArguments() {
        // With no arguments, position stays null.
        arguments?.let { args ->
            position = args.getParcelable(ARG_POSITION)
        }
    }
    
    /**
     * Initialize view components
     */
    private fun initializeViews(view: View) {
        backButton = view.findViewById(R.id.btn_back)
        doneButton = view.findViewById(R.id.btn_done)
        titleText = view.findViewById(R.id.tv_title)
        equityText = view.findViewById(R.id.tv_equity)
        volumeText = view.findViewById(R.id.tv_volume)
        orderTypeText = view.findViewById(R.id.tv_order_type)
        slInput = view.findViewById(R.id.et_sl)
        slPlusBtn = view.findViewById(R.id.btn_sl_plus)
        slMinusBtn = view.findViewById(R.id.btn_sl_minus)
        tpInput = view.findViewById(R.id.et_tp)
        tpPlusBtn = view.findViewById(R.id.btn_tp_plus)
        tpMinusBtn = view.findViewById(R.id.btn_tp_minus)
        // The btn_close id from the layout serves as the modify button.
        modifyButton = view.findViewById(R.id.btn_close) // Reusing the close button as modify button
        bidPriceText = view.findViewById(R.id.tv_bid_price)
        askPriceText = view.findViewById(R.id.tv_ask_price)
        messageTextView = view.findViewById(R.id.tv_message)
        tradeContainer = view.findViewById(R.id.trade_container)
        
        val root = view.findViewById<LinearLayout>(R.id.root_layout)
        // Set up click listener to hide keyboard when clicking outside of EditText
        root.setOnClickListener {
            // Hide keyboard
            val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        
        // Set the title text with the position's ticket and symbol
        position?.let { pos ->
            titleText.text = getString(R.string.modify_position_label, pos.ticket.toString(), pos.symbol)
            // Initialize UI with position data
            volumeText.text = String.format("%.2f", pos.volume)
            orderTypeText.text = "Market Order" // Always market for modify position
            
            // Initialize SL/TP inputs with current values
            slInput.setText(if (pos.sl == 0.0) "0" else String.format("%.${pos.digits}f", pos.sl))
            tpInput.setText(if (pos.tp == 0.0) "0" else String.format("%.${pos.digits}f", pos.tp))
            
            // Update modify button text with position ticket
            modifyButton.text = getString(R.string.modify_position_button, pos.ticket.toString())
        }
        
        // Initially hide the message layout and show the trade layout
        tradeContainer.visibility = View.VISIBLE
        // showMessageLayout uses INVISIBLE as the sign that no server response has been shown yet.
        doneButton.visibility = View.INVISIBLE
        messageTextView.visibility = View.GONE
    }
    
    /**
     * Set up click listeners for all interactive elements
     */
    private fun setupListeners() {
        // Back button
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
        
        // Done button
        doneButton.setOnClickListener {
            // Navigate back to home fragment
            findNavController().navigate(R.id.home_graph)
            // Navigates to home_graph first and then to tradeFragment on top of it. The same pair
            // is used after a response.
            findNavController().navigate(R.id.tradeFragment)
        }
        
        // SL controls
        slPlusBtn.setOnClickListener { adjustSL(1) }
        slMinusBtn.setOnClickListener { adjustSL(-1) }
        
        // The watchers are attached after initializeViews has filled the fields, so the first
        // label comes from the string resource. The generated label appears only after the first
        // edit.
        slInput.addTextChangedListener(createFieldWatcher())
        
        // TP controls
        tpPlusBtn.setOnClickListener { adjustTP(1) }
        tpMinusBtn.setOnClickListener { adjustTP(-1) }
        
        tpInput.addTextChangedListener(createFieldWatcher())
        
        // Modify button
        modifyButton.setOnClickListener {
            // Submit modify position
            performModifyPosition()
        }
    }
    
    /**
     * Creates a text watcher for input fields to update button state
     */
    private fun createFieldWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateModifyButtonState()
            }
        }
    }
    
    /**
     * Adjusts SL value by one pip (incrementing or decrementing)
     */
    private fun adjustSL(direction: Int) {
        try {
            val currentText = slInput.text.toString().replace(',', '.')
            // Empty or unparsable text counts as 0, which seeds the field from the bid instead of
            // stepping.
            var currentValue = currentText.toDoubleOrNull() ?: 0.0
            
            // If current value is 0, start from current bid price
            if (currentValue == 0.0) {
                // For SL, use current price as starting point
                currentValue = quote?.bid ?: 0.0
                val formatPattern = "%." + (quote?.digits ?: 5) + "f"
                slInput.setText(String.format(formatPattern, currentValue))
                // The first press only fills in the bid; no pip step is applied.
                return
            }
            
            // Calculate pip value based on broker's digits configuration
            val pipValue = 1.0 / 10.0.pow(quote?.digits ?: 5)
            
            // Increment or decrement by one pip
            val newValue = (currentValue + (pipValue * direction)).coerceAtLeast(0.0)
            
            // Format according to broker's digits configuration
            val formatPattern = "%." + (quote?.digits ?: 5) + "f"
            // One step is 10^-digits. For example, with digits 5, 1.10000 plus one step gives
            // 1.10001. Results are never below 0.
            slInput.setText(String.format(formatPattern, newValue))
        } catch (e: Exception) {
            // Any failure leaves the field unchanged.
            Log.e(TAG, "Error adjusting SL: ${e.message}")
        }
    }
    
    /**
     * Adjusts TP value by one pip (incrementing or decrementing)
     */
    private fun adjustTP(direction: Int) {
        try {
            val currentText = tpInput.text.toString().replace(',', '.')
            // As with SL: empty or unparsable text counts as 0 and seeds the field from the ask.
            var currentValue = currentText.toDoubleOrNull() ?: 0.0
            
            // If current value is 0, start from current ask price
            if (currentValue == 0.0) {
                // For TP, use current ask price as starting point
                currentValue = quote?.ask ?: 0.0
                val formatPattern = "%." + (quote?.digits ?: 5) + "f"
                tpInput.setText(String.format(formatPattern, currentValue))
                // The first press only fills in the ask; no pip step is applied.
                return
            }
            
            // Calculate pip value based on broker's digits configuration
            val pipValue = 1.0 / 10.0.pow(quote?.digits ?: 5)
            
            // Increment or decrement by one pip
            val newValue = (currentValue + (pipValue * direction)).coerceAtLeast(0.0)
            
            // Format according to broker's digits configuration
            val formatPattern = "%." + (quote?.digits ?: 5) + "f"
            // One step is 10^-digits, never going below 0. For example, with digits 3, 150.125
            // minus one step gives 150.124.
            tpInput.setText(String.format(formatPattern, newValue))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting TP: ${e.message}")
        }
    }
    
    /**
     * Runs after every edit of either field and rebuilds the label from the parsed values.
     * Unparsable text counts as 0, and the values are only listed when one of them is above 0.
     */
    private fun updateModifyButtonState() {
        val currentPosition = position ?: return
        
        // Parse SL and TP values
        try {
            val slText = slInput.text.toString().replace(',', '.')
            val tpText = tpInput.text.toString().replace(',', '.')
            
            val slValue = slText.toDoubleOrNull() ?: 0.0
            val tpValue = tpText.toDoubleOrNull() ?: 0.0
            
            // Update the button text to show which position is being modified
            modifyButton.text = if (slValue > 0 || tpValue > 0) {
                "Modify position #${currentPosition.ticket} (SL: $slValue, TP: $tpValue)"
            } else {
                "Modify position #${currentPosition.ticket}"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating modify button state: ${e.message}")
        }
    }
    
    /**
     * Update price display with current values
     */
    private fun updatePriceDisplay() {
        quote?.let {
            // Format according to broker's digits configuration
            val bidFormat = "%." + it.digits + "f"
            val bidStr = String.format(bidFormat, it.bid)
            bidPriceText.text = "Bid: " + bidStr
            
            val askFormat = "%." + it.digits + "f"
            val askStr = String.format(askFormat, it.ask)
            askPriceText.text = "Ask: " + askStr
        }
    }
    
    /**
     * Update equity display with current value from store
     */
    private fun updateEquityDisplay() {
        try {
            // Get state from store
            val currentStore = store ?: return
            val state = currentStore.state ?: return
            // A missing store, state or account leaves the previous equity text as it was.
            val account = state.currentAccount ?: return
            
            // Calculate profit from open positions to ensure most up-to-date equity
            val positionProfit = state.openPositions.sumOf { it.currentProfit }
            val swapAmount = state.openPositions.sumOf { it.swap }
            val calculatedEquity = account.balance + account.credit + positionProfit + swapAmount
            
            // Use calculated equity if it's different from account balance
            val displayEquity = if (calculatedEquity != account.balance) {
                calculatedEquity
            } else {
                account.equity
            }
            equityText.text = String.format("Equity: %.2f", displayEquity)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating equity: ${e.message}")
            // Keep existing equity text if there's an error
        }
    }
    
    /**
     * Perform modification of position
     */
    private fun performModifyPosition() {
        // Does nothing without a position. SL and TP are parsed as in the watcher, so blank fields
        // are sent as 0. Any type other than "buy" is sent as 1. The message layout is shown only
        // after modifyPosition returns without throwing.
        position?.let { currentPosition ->
            try {
                // Get SL and TP values
                val slValue = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                val tpValue = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                
                // Validate SL/TP
                if (slValue < 0 || tpValue < 0) {
                    Toast.makeText(requireContext(), 
                        "SL and TP values cannot be negative", 
                        Toast.LENGTH_SHORT).show()
                    // Only negative values are rejected; 0 passes.
                    return
                }
                
                // Get the symbol for this position
                val symbol = currentPosition.symbol ?: return
                
                // Get current store instance
                val store = this.store ?: run {
                    Toast.makeText(requireContext(), 
                        getString(R.string.internet_disconnected_toast), 
                        Toast.LENGTH_SHORT).show()
                    return
                }
                
                // Check if connected to server
                if (!store.state.isConnected) {
                    Toast.makeText(requireContext(), 
                        getString(R.string.internet_disconnected_toast), 
                        Toast.LENGTH_SHORT).show()
                    // Nothing is sent while disconnected, and the trade layout stays visible.
                    return
                }
                
                // Apply modification
                WebSocketManager.getInstance().modifyPosition(
                    currentPosition.ticket,
                    if (currentPosition.type != "buy") 1 else 0, // 0 for buy, 1 for sell
                    slValue,
                    tpValue,
                    currentPosition.volume,
                    symbol
                )
                
                // Show message layout
                showMessageLayout()
                
            } catch (e: Exception) {
                // Use string resources for the error message
                Toast.makeText(requireContext(), 
                    getString(R.string.error_occurred, e.message ?: "Unknown"), 
                    Toast.LENGTH_SHORT).show()
                Log.e(TAG, "Error modifying position: ${e.message}")
            }
        }
    }
    
    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    /**
     * Subscribe to store state changes
     */
    private fun subscribeToState() {
        unsubscribe = store?.subscribe { state ->
            // Handle order message if received
            val message = state.lastTradeMessage
            
            if (state.isMessageReceived) {
                // A status below 10000 with no message is treated as an ordinary update. Any other
                // message switches to the response view.
                if (state.lastTradeStatus < 10000 && message.isNullOrEmpty()) {
                    // Just treat it as a normal quote update, don't show message UI
                } else {
                    // Message received, show response layout and keep it visible. The flag is reset
                    // at once, so later updates don't schedule the return again.
                    store?.state?.isMessageReceived = false
                    messageTextView.post {
                        // A null message leaves the text empty.
                        messageTextView.text = message
                        doneButton.visibility = View.VISIBLE
                        backButton.visibility = View.INVISIBLE
                    }
                    
                    // Navigate back to the trade screen after a delay
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The check is needed because 2000 ms later the fragment may already be
                        // detached, and findNavController would then fail.
                        if (isAdded) {
                            findNavController().navigate(R.id.home_graph)
                            findNavController().navigate(R.id.tradeFragment)
                        }
                    }, 2000)
                }
            }
            
            // Update UI with latest state data on the UI thread
            if (isAdded) {
                // view is null once the view is destroyed, and then the update is skipped. post
                // runs the update on the view's thread.
                view?.post {
                    // Update quote from state if available
                    position?.let { currentPosition ->
                        currentPosition.symbol?.let { symbol ->
                            state.getQuoteForSymbol(symbol)?.let { 
                                // The quote is only replaced when the state has one for the
                                // symbol. Otherwise the last quote is kept.
                                quote = it
                                updatePriceDisplay()
                            }
                        }
                    }
                    
                    // Update equity display
                    updateEquityDisplay()
                }
            }
        }
    }
    
    /**
     * Show message layout and hide trade layout
     */
    private fun showMessageLayout() {
        // Update message if it's the initial modification
        if (doneButton.visibility == View.INVISIBLE) {
            // Only set while Done is still hidden, so a server response already written by the
            // subscription is not overwritten.
            messageTextView.text = "Please wait...\nOrder has been sent to server"
        }
        
        // Use post to update UI from the correct thread
        messageTextView.post {
            // Make message layout visible
            messageTextView.visibility = View.VISIBLE
            
            // Apply animation that looks like it's expanding from behind the trade layout
            messageTextView.translationY = tradeContainer.height.toFloat()
            // The message starts shifted down by the container's height and slides up into place
            // over 300 ms.
            messageTextView.animate().translationY(0f).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
        }
        
        // Hide trade layout immediately
        tradeContainer.visibility = View.GONE
    }
}
