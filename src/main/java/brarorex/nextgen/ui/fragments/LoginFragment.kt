/*
 * Drives a broker login screen: the user picks a broker and server, fills in login and password,
 * and the screen hands an account to the global store and the WebSocket layer. onViewCreated wires
 * things in a fixed order: saved-state observers for a broker id, view lookups, listeners, broker
 * loading, then a store subscription. A broker change flows through updateBrokerSpinner into
 * updateServerSpinner, updateBrokerLogo and updateBrokerTitle, and ends in
 * validateAndUpdateLoginButton. performLogin dispatches store actions, waits 1000 ms, swaps in a
 * fresh AppState and restarts the WebSocket. The subscription then resets the button on an error,
 * or saves the account and navigates home once isLoggedIn is true, using isLoginInProgress to know
 * whether an attempt is pending.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.PreferencesManager

class LoginFragment : Fragment() {

    companion object {
        private const val TAG = "braroRex.LoginFragment"
    }

    /**
     * Looked up in onViewCreated before setupListeners runs. setupListeners dereferences it with
     * !!, so that order must hold or it throws.
     */
    private var btnBack: ImageButton? = null
    
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "Login Resume")

    }

    override fun onPause() {
        super.onPause()
        // Resets the store's loading flag as the screen leaves the foreground. The subscription
        // disables the login button whenever a delivered state has isLoading true.
        store.state.isLoading = false
        Log.d(TAG, "Login Pause")

    }
    
    // UI Components
    private lateinit var serverSpinner: Spinner
    private lateinit var loginInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var savePasswordSwitch: SwitchCompat
    private lateinit var loginButton: Button
    private lateinit var showPasswordToggle: ImageView
    private lateinit var registerDemoButton: TextView
    /**
     * Nullable, unlike its neighbours. Only a click listener is attached to it, through a safe
     * call, so a layout without logo_box just loses the broker-search shortcut.
     */
    private var brokerOverlay: View? = null
    private lateinit var loginLogo: ImageView
    private lateinit var loginBrokerTitle: TextView
    private lateinit var loginBrokerStatus: TextView

    // Helpers
    private val store = Store.instance
    private lateinit var prefs: PreferencesManager
    private lateinit var brokerApiClient: BrokerApiClient

    // State
    private  var account: Account? = null
    /**
     * These are the current selections. performLogin stops while either is null, and
     * validateAndUpdateLoginButton keeps the button disabled in that case.
     */
    private var selectedBroker: Broker? = null
    private var selectedServer: Server? = null
    private var isPasswordVisible = false
    /**
     * Set when performLogin starts an attempt. It is cleared on success, on a caught connection
     * error, or when the subscription sees an error. While it is true, the subscription does not
     * re-validate the button.
     */
    private var isLoginInProgress = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnBack = view.findViewById(R.id.btn_back)

        prefs = PreferencesManager.getInstance()
        brokerApiClient = BrokerApiClient.getInstance()

        // The selected_broker_id key is observed on both the current and the previous back stack
        // entries, so a value written on either is picked up. Each observer looks the id up in
        // store.state.brokers and then removes the key, so one selection is handled once. If the
        // broker list has not loaded yet, the lookup misses, the id is still removed, and the
        // selection stays unchanged.
        val navController = Navigation.findNavController(view)

        // Check both current and previous back stack entries for the broker selection
        navController.currentBackStackEntry?.savedStateHandle?.getLiveData<String>("selected_broker_id")?.observe(viewLifecycleOwner) { brokerId ->
            val broker = store.state.brokers.firstOrNull { it.id == brokerId }
            // A match replays the full broker-change sequence in order: spinner, server list,
            // logo, title, then validation. The order matters because the server list sets the
            // selectedServer that validation checks.
            if (broker != null) {
                selectedBroker = broker
                updateBrokerSpinner()
                updateServerSpinner()
                updateBrokerLogo() // Load new broker's logo
                updateBrokerTitle() // Update broker title display
                validateAndUpdateLoginButton() // Re-validate since broker is now selected
            }

            // Remove the value after reading
            navController.currentBackStackEntry?.savedStateHandle?.remove<String>("selected_broker_id")
        }

        // Also try previous back stack entry
        navController.previousBackStackEntry?.savedStateHandle?.getLiveData<String>("selected_broker_id")?.observe(viewLifecycleOwner) { brokerId ->
            val broker = store.state.brokers.firstOrNull { it.id == brokerId }
            if (broker != null) {
                selectedBroker = broker
                updateBrokerSpinner()
                updateServerSpinner()
                updateBrokerLogo() // Load new broker's logo
                updateBrokerTitle() // Update broker title display
                validateAndUpdateLoginButton() // Re-validate since broker is now selected
            }

            // Remove the value after reading
            navController.previousBackStackEntry?.savedStateHandle?.remove<String>("selected_broker_id")
        }

        // Views must be bound before setupListeners and loadBrokers, since both reach lateinit
        // views. loadBrokers updates the spinners at once when brokers are already cached.
        initializeViews(view)
        setupListeners()
        loadBrokers()

        // Start logged out
        store.state.isLoggedIn = false

        // Subscribed only after isLoggedIn has been forced to false above, because the
        // subscription navigates home on any delivered state whose isLoggedIn is true.
        subscribeToState()

        // Dismiss keyboard when tapping outside form
        view.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                // Hides the soft keyboard on the first touch of a gesture. When nothing has focus,
                // a new unattached View supplies the window token.
                val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                        as android.view.inputmethod.InputMethodManager
                val currentFocus = requireActivity().currentFocus
                imm.hideSoftInputFromWindow((currentFocus ?: android.view.View(requireContext())).windowToken, 0)

                // Clear all EditText focus
                loginInput.clearFocus()
                passwordInput.clearFocus()
            }
            // Returning false leaves the event unconsumed, so the view's normal touch handling
            // still runs.
            false
        }
    }

    override fun onDestroyView() {
        // Detaches from the store before the view goes away, so later state updates no longer
        // reach the views bound here.
        unsubscribe?.invoke()
        super.onDestroyView()
    }
    
    /**
     * Binds every view field. The lateinit fields throw on access if they are read before this
     * runs.
     */
    private fun initializeViews(view: View) {
        serverSpinner = view.findViewById(R.id.server_spinner)
        loginInput = view.findViewById(R.id.login_input)
        passwordInput = view.findViewById(R.id.password_input)
        savePasswordSwitch = view.findViewById(R.id.save_password_switch)
        loginButton = view.findViewById(R.id.login_button)
        showPasswordToggle = view.findViewById(R.id.show_password_toggle)
        loginLogo = view.findViewById(R.id.login_logo)
        registerDemoButton = view.findViewById(R.id.register_demo_button)
        loginBrokerTitle = view.findViewById(R.id.login_broker_title)
        loginBrokerStatus = view.findViewById(R.id.login_broker_status)
        brokerOverlay = view.findViewById(R.id.logo_box)
    }
    
    private fun setupListeners() {
        btnBack!!.setOnClickListener {
            requireActivity().onBackPressed()
        }
        loginButton.setOnClickListener {
            performLogin()
        }

        showPasswordToggle.setOnClickListener {
            togglePasswordVisibility()
        }

        registerDemoButton.setOnClickListener {
            navigateToRegisterDemo()
        }

        // Make broker overlay open the broker search
        brokerOverlay?.setOnClickListener {
            // Opens the broker search destination when the logo box is tapped.
            Navigation.findNavController(requireView()).navigate(R.id.action_login_to_broker_search)
        }

        // Spinner listener to handle server selection
        serverSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>, view: View?, position: Int, id: Long) {
                val broker = selectedBroker
                // The bounds check ignores a position that does not fit the current broker's
                // server list, e.g. position 3 when the broker has only 2 servers. In that case
                // selectedServer keeps its value.
                if (broker != null && broker.servers != null && position < broker.servers!!.size) {
                    selectedServer = selectedBroker?.servers?.get(position)
                    Log.d(TAG, "Server selected: ${selectedServer?.name}")
                    validateAndUpdateLoginButton()
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>) {
                // Nothing selected
            }
        }

        // Add text change listeners to validate input
        setupInputValidation()
    }

    /**
     * One shared watcher covers both fields and re-validates on every keystroke. Validation also
     * runs once here, so the button starts in the right state before any typing.
     */
    private fun setupInputValidation() {
        val textWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAndUpdateLoginButton()
            }
            override fun afterTextChanged(s: android.text.Editable) {}
        }

        loginInput.addTextChangedListener(textWatcher)
        passwordInput.addTextChangedListener(textWatcher)

        // Initial validation
        validateAndUpdateLoginButton()
    }

    /**
     * The button is enabled only when the trimmed login and password are non-empty and both a
     * broker and a server are chosen. For example, a password of three spaces trims to empty, so
     * the button stays disabled at half opacity.
     */
    private fun validateAndUpdateLoginButton() {
        val login = loginInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        val isValid = login.isNotEmpty() && password.isNotEmpty() && selectedBroker != null && selectedServer != null

        loginButton.isEnabled = isValid
        loginButton.alpha = if (isValid) 1.0f else 0.5f
    }

    private fun loadBrokers() {
        // Fetches brokers only when the store holds none. Otherwise the cached list is reused
        // without a network call.
        if (store.state.brokers.isEmpty()) {
            brokerApiClient.fetchBrokers(object : BrokerApiClient.BrokerCallback {
                override fun onBrokersFetched(brokers: List<Broker>) {
                    // The isAdded check drops a result that arrives after the fragment has left,
                    // since updateBrokerSpinner reaches a context and bound views.
                    if (isAdded) {
                        store.state.brokers = brokers.toMutableList()
                        updateBrokerSpinner()
                        Log.d(TAG,"Brokers loaded: ${store.state.brokers.size}")
                    }
                }

                override fun onBrokersFetchFailed(e: Exception) {
                    if (isAdded) {
                        Log.e(TAG, "Failed to fetch brokers", e)
                        // On failure only a toast is shown. The store list stays empty, so the
                        // next visit fetches again.
                        Toast.makeText(requireContext(), getString(R.string.failed_to_load_brokers, e.message ?: "Unknown error"), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else updateBrokerSpinner()
    }

    /**
     * Resolves selectedBroker against the store list. With nothing selected, the first broker is
     * taken on the first pass; otherwise idx becomes the last index whose name matches the
     * selection, ignoring case. When no name matches, idx stays 0 and the selection falls back to
     * the first broker, e.g. brokers [A, B] with a selection named c ends on A. An empty list
     * skips both the loop and the idx check, leaving the selection unchanged.
     */
    private fun updateBrokerSpinner() {
        val brokerNames = mutableListOf<String>()
        var idx=0
        for (i in 0..store.state.brokers.size-1) {
            val broker = store.state.brokers[i]
            brokerNames.add(broker.name ?: "Unknown")

            if (selectedBroker==null) {
                selectedBroker = store.state.brokers[0]
                Log.d("Trader",selectedBroker?.name?:"Unknown")
                updateServerSpinner()
                updateBrokerLogo() // Load selected broker's logo
                updateBrokerTitle() // Update broker title display
            } else {
                if (broker.name != null && broker.name.equals(selectedBroker!!.name,ignoreCase = true)) { idx=i }
            }
        }
        // Re-reads the broker from the list so that selectedBroker refers to the stored object,
        // then refreshes the dependent views. This runs even when the first-pass branch above
        // already did the same updates.
        if (idx<store.state.brokers.size) {
            selectedBroker = store.state.brokers[idx]
            updateServerSpinner()
            updateBrokerLogo() // Load selected broker's logo
            updateBrokerTitle() // Update broker title display
        }

        // Validate login button after broker selection
        validateAndUpdateLoginButton()
    }

    /**
     * Rebuilds the server spinner for selectedBroker and picks a default. It does nothing when no
     * broker is selected or the broker has no server list.
     */
    private fun updateServerSpinner() {
        val broker = selectedBroker ?: return
        val servers = broker.servers ?: return

        val serverNames = mutableListOf<String>()
        var defaultIdx = 0

        // For a broker whose name contains "braroRex Demo", the server named exactly "braroRex Demo"
        // becomes the default. Otherwise the default is the first server.
        servers.forEachIndexed { index, server ->
            serverNames.add(server.name ?: "Unknown")
            // Default to "braroRex Demo" for braroRex Demo broker
            if (broker.name?.contains("braroRex Demo") == true && server.name == "braroRex Demo") {
                // Only a broker whose name contains braroRex Demo can move the default off index
                // 0, and if several servers match, the last one wins. For example, servers [Live,
                // braroRex Demo] give index 1.
                defaultIdx = index
            }
        }

        val spinnerAdapter = ArrayAdapter(requireContext(), R.layout.spinner_layout, serverNames)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_layout)
        serverSpinner.adapter = spinnerAdapter

        // An empty server list leaves selectedServer holding its earlier value. The clamp keeps
        // the index inside the list.
        if (servers.isNotEmpty()) {
            defaultIdx = Math.min(defaultIdx, servers.size - 1)
            // selectedServer is set directly rather than through onItemSelected, so validation
            // sees a server as soon as this returns.
            selectedServer = servers[defaultIdx]
            serverSpinner.setSelection(defaultIdx)
        }
    }

    /**
     * Moves the spinner to the entry whose id matches selectedServer. Because forEachIndexed is
     * inline, the return exits the whole function at the first match; with no match, the spinner
     * is left as it is.
     */
    private fun updateServerSpinnerSelection() {
        val broker = selectedBroker ?: return
        val server = selectedServer ?: return
        val servers = broker.servers ?: return

        servers.forEachIndexed { index, s ->
            if (s.id == server.id) {
                serverSpinner.setSelection(index)
                return
            }
        }
    }

    private fun togglePasswordVisibility() {
        isPasswordVisible = !isPasswordVisible
        if (isPasswordVisible) {
            passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
        }
        // Places the cursor at the end of the text after the transformation method is swapped.
        passwordInput.setSelection(passwordInput.text.length)
    }

    /**
     * Checks run in the order login, password, broker, server. The first failure shows its toast
     * and stops before any state changes.
     */
    private fun performLogin() {
        val login = loginInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()

        if (login.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.please_enter_login), Toast.LENGTH_SHORT).show()
            return
        }

        if (password.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show()
            return
        }

        if (selectedBroker == null) {
            Toast.makeText(requireContext(), getString(R.string.please_select_broker), Toast.LENGTH_SHORT).show()
            return
        }

        if (selectedServer == null) {
            Toast.makeText(requireContext(), getString(R.string.please_select_server), Toast.LENGTH_SHORT).show()
            return
        }

        // Create account object
        val acc = Account()
        // Precondition: the login must parse as a Long. Text with letters, or a value beyond Long
        // range, throws NumberFormatException here, outside any try block.
        acc.login = login.toLong()
        acc.password = password
        acc.broker = selectedBroker
        acc.server = selectedServer
        acc.savePassword = savePasswordSwitch.isChecked

        account=acc

        // Save auto-login preference
        if(savePasswordSwitch.isChecked) prefs.setAutoLogin( true )

        // Disable login button and change text during login process
        loginButton.isEnabled = false
        loginButton.alpha = 0.5f
        loginButton.text = getString(R.string.logging_in_button)
        // Raised before the delayed connection, so the subscription treats incoming errors as
        // belonging to this attempt and stops re-validating the button.
        isLoginInProgress = true

        // Notify the store that login has started
        store.dispatch(Action("LOGIN_START",account))

        // Wait 1000ms before attempting connection
        loginButton.postDelayed({
            // The runnable fires 1000 ms later. If the fragment has left by then, isAdded fails,
            // no connection is attempted and the button is not restored.
            if (isAdded) {
                Log.d(TAG, "1000ms delay passed - attempting WebSocket connection")

                // Set current account in store
                store.dispatch(Action("SET_LOGIN_ACCOUNT",account))

                try {
                    // The !! dereferences rely on the checks above. selectedBroker and
                    // selectedServer are fields, so they are read again after the delay rather
                    // than captured at click time.
                    Log.d(TAG, "Initiating WebSocket connection for account: $login on broker: ${selectedBroker!!.name}")
                    Log.d(TAG, "Server: ${selectedServer!!.host}:${selectedServer!!.port}")

                    // Build a fresh AppState snapshot instead of updating the existing store.state
                    val newState = AppState().apply {
                        // Only the listed fields carry over into the new snapshot; every other
                        // AppState field starts from AppState's own default.
                        currentAccount = account
                        savedAccounts = store.state.savedAccounts
                        symbols = store.state.symbols
                        quotes = store.state.quotes
                        visibleSymbols = store.state.visibleSymbols
                        savedSymbolOrder = store.state.savedSymbolOrder
                        savedOpenPositions = store.state.savedOpenPositions
                        // Open positions and pending orders are looked up by account.toString() in
                        // the saved maps. A missing key gives a fresh empty list.
                        openPositions = store.state.savedOpenPositions[account.toString()] ?: mutableListOf()
                        savedPendingOrders = store.state.savedPendingOrders
                        pendingOrders = store.state.savedPendingOrders[account.toString()] ?: mutableListOf()
                        journalText = store.state.journalText
                        isLoggedIn = store.state.isLoggedIn
                    }

                    // Replace global state snapshot
                    store.state = newState

                    // Initialize new WebSocketManager with the selected account
                    WebSocketManager.restartWithNewAccount(account!!)

                    Log.d(TAG, "   WebSocket.connect() called successfully")

                } catch (e: Exception) {
                    // Reached if building the snapshot or restarting the WebSocket throws. The
                    // button is reset here because the subscription only resets it on a store
                    // error.
                    Log.e(TAG, "Failed to connect WebSocket: ${e.message}", e)

                    // Show error to user
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.websocket_connection_failed, e.message ?: "Unknown error"),
                        Toast.LENGTH_SHORT
                    ).show()

                    // Re-enable login button on error
                    isLoginInProgress = false
                    loginButton.isEnabled = true
                    loginButton.alpha = 1.0f
                    loginButton.text = getString(R.string.login_button)
                }
            }
        }, 1000) // 1000ms delay before attempting connection

        // Logged right after the delayed task is scheduled, before the connection attempt has run.
        Log.d(TAG, "Login initiated for account: $login on broker: ${selectedBroker!!.name}")
    }

    private fun navigateToRegisterDemo() {
        try {
            // requireView and navigation throw when the view or the action is unavailable; the
            // catch turns that into a toast.
            val view = requireView()

            // Navigate to register demo fragment
            val navController = Navigation.findNavController(view)

            // Pass the selected broker via savedStateHandle
            selectedBroker?.id?.let { brokerId ->
                navController.currentBackStackEntry?.savedStateHandle?.set("selected_broker_id", brokerId)
            }

            // The broker id is put on the login entry before navigating, so once the register
            // screen is on top it sits on that screen's previous entry. Without a selected broker,
            // no id is passed.
            navController.navigate(R.id.action_login_to_register_demo)

            Log.d(TAG, "Navigated to register demo screen")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to navigate to register demo", e)
            Toast.makeText(requireContext(), getString(R.string.failed_to_open_register_demo), Toast.LENGTH_SHORT).show()
        }
    }

    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    /**
     * Every store update runs through this callback. It drives the button from isLoading, resets
     * the button on an error while a login is pending, and navigates home once isLoggedIn is true.
     */
    private fun subscribeToState() {
        unsubscribe = store.subscribe { newState ->
            // Ignore updates once the fragment or its view is gone
            if (!isAdded || view == null) {
                return@subscribe
            }

            // Any exception during the UI update is logged here rather than propagated to the
            // store.
            try {
                // Handle loading state
                if (newState.isLoading) {
                    loginButton.isEnabled = false
                    loginButton.alpha = 0.5f
                    loginButton.text = getString(R.string.logging_in_button)
                } else if (!isLoginInProgress) {
                    // Re-validate the button when not loading and login not in progress
                    validateAndUpdateLoginButton()
                }

                // Handle error state: re-enable login button on error
                newState.errorMessage.also { error ->
                    val status = newState.connectionStatus
                    // An error counts only while a login is pending: either a non-empty
                    // errorMessage or a connectionStatus equal to error in any case. A status
                    // error without a message resets the button without a toast.
                    if (isLoginInProgress && (!error.isNullOrEmpty() || status.equals("error", ignoreCase = true))) {
                        // Only show toast if there's an actual error message
                        if (!error.isNullOrEmpty()) {
                            // The raw error is logged unchanged and only the toast text is masked.
                            // A message containing four dot-separated groups of one to three
                            // digits is replaced by a generic message.
                            Log.d(TAG, "Login error detected: $error")

                            // Mask IP addresses in error messages
                            val sanitizedError = if (Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").containsMatchIn(error)) {
                                "Communication error"
                            } else {
                                error ?: "Unknown error"
                            }

                            Toast.makeText(
                                requireContext(),
                                getString(R.string.login_failed, sanitizedError),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // Clearing the flag first means a later state carrying the same error is
                        // ignored, even before CLEAR_ERROR takes effect.
                        isLoginInProgress = false

                        loginButton.isEnabled = true
                        loginButton.alpha = 1.0f
                        loginButton.text = getString(R.string.login_button)
                        // Re-enable login button on error to allow user to retry

                        // Clear the error message
                        store.dispatch(Action("CLEAR_ERROR"))
                    }
                }

                // Navigate to home when login completes successfully
                if (newState.isLoggedIn) {

                    Log.d(TAG, "WebSocket authentication successful - navigating to home")
                    // Cleared before navigating, so later updates stop treating errors as part of
                    // this attempt.
                    isLoginInProgress = false

                    // Account info is saved before navigating. If navigation then fails, the
                    // failure is logged and the account stays saved.
                    try {
                        // Save account info to preferences
                        account?.let { acc ->
                            prefs.saveAccountInfo(acc)
                        }

                        val view = requireView()
                        val navController = Navigation.findNavController(view)
                        // The destination check stops repeated isLoggedIn updates from navigating
                        // a second time once home is current.
                        if (navController.currentDestination?.id == R.id.loginFragment) {
                            navController.navigate(R.id.action_login_to_home)
                        }
                    } catch (navError: Exception) {
                        Log.e(TAG, "Navigation failed after successful login", navError)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error updating UI from state", e)
            }
        }
    }

    private fun updateBrokerLogo() {
        // Nothing is loaded without a selected broker. The callback only signals completion; the
        // bitmap itself is read from the store afterwards.
        if (selectedBroker == null) return

        // Load the broker logo and display it
        brokerApiClient.loadBrokerLogo(selectedBroker?.id) {
            // Once loaded, update the UI on the main thread
            try {
                if (isAdded) {
                    // runOnUiThread moves the display onto the main thread for the view update.
                    // The isAdded check and the catch cover a fragment that has been detached.
                    requireActivity().runOnUiThread {
                        displayBrokerLogo()
                    }
                }
            } catch (e: Exception) {
                // Fragment might have been detached
                Log.e(TAG, "Error displaying broker logo: ${e.message}", e)
            }
        }
    }

    private fun displayBrokerLogo() {
        try {
            // Get the logo from Store state
            val logo = Store.instance.state.savedLogos[selectedBroker?.id]
            loginLogo.setImageBitmap(logo)
        } catch (e: Exception) {
            requireActivity().runOnUiThread() {
                loginLogo.setImageResource(R.drawable.ic_logo_placeholder)
            }
        }
    }

    private fun updateBrokerTitle() {
        // Title and status change only for a broker with a non-empty name; otherwise the previous
        // text stays.
        val broker = selectedBroker ?: return

        // Update broker title with broker name
        if (!broker.name.isNullOrEmpty()) {
            loginBrokerTitle.text = broker.name
            loginBrokerStatus.text = getString(R.string.server_selected)
        }
    }
}
