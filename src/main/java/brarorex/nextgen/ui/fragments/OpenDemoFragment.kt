/*
 * Drives a demo-account sign-up screen: it loads brokers into spinners, enables the register
 * button only while the form is valid, asks the account API to create the account, then shows the
 * returned credentials and can save them and move to the home screen. Views are looked up once in
 * initializeViews and listeners are attached in setupListeners. Every change to a text field,
 * spinner or the terms switch reruns validateAndUpdateRegisterButton, which reads the shared
 * selectedBroker and selectedServer fields. On register, validateForm runs, a full-screen overlay
 * slides in, and the API callback stores the login and both passwords before the overlay slides
 * out and the result panel appears. The copy and proceed buttons read those stored values; proceed
 * checks createdAccount for null, while copy does not.
 */
package brarorex.nextgen.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.AccountApiClient
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.network.models.response.AccountCreateResponse
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.PreferencesManager

/**
 * Fragment for the demo sign-up form. Its state lives in plain fields that are reset whenever a
 * new instance is created.
 */
class OpenDemoFragment : androidx.fragment.app.Fragment() {

    /*=========================== FIELDS ===========================*/
    private var spinnerBroker: Spinner? = null
    /**
     * The view fields stay null until initializeViews runs in onViewCreated. Most methods
     * dereference them with !!, so those methods must only run after that point.
     */
    private var spinnerServer: Spinner? = null
    private var spinnerLeverage: Spinner? = null
    private var spinnerDeposit: Spinner? = null
    private var spinnerCountry: Spinner? = null
    private var etFirstName: EditText? = null
    private var etLastName: EditText? = null
    private var etEmail: EditText? = null
    private var etPhoneNumber: EditText? = null
    private var switchAcceptTerms: androidx.appcompat.widget.SwitchCompat? = null
    private var btnRegister: Button? = null
    private var btnCopyClipboard: Button? = null
    private var btnProceedLogin: Button? = null
    private var tvStatusMessage: TextView? = null
    /**
     * Container for the login and password text views. showAccountCreatedUI makes it visible once
     * an account has been created.
     */
    private var layoutResults: LinearLayout? = null
    private var tvLogin: TextView? = null
    private var tvMasterPassword: TextView? = null
    private var tvInvestorPassword: TextView? = null
    private var btnBack: ImageButton? = null
    private var ivBrokerLogo: android.widget.ImageView? = null
    private var tvBrokerTitle: TextView? = null
    private var registerLayout: LinearLayout? = null
    /**
     * Built lazily by ensureLoadingOverlay and attached to the activity's content root, not to
     * this fragment's layout.
     */
    private var loadingOverlay: View? = null

    /*=========================== DATA ===========================*/
    private var selectedBroker: Broker? = null
    /**
     * Set only by the server spinner listener. Both isFormValid and validateForm refuse to proceed
     * while it is null.
     */
    private var selectedServer: Server? = null
    private val store: Store = Store.getInstance()
    /**
     * The account response and both passwords are filled in together by the onAccountCreated
     * callback. The results UI, copy and proceed all read them afterwards.
     */
    private var createdAccount: AccountCreateResponse? = null
    private var masterPassword: String? = null
    private var investorPassword: String? = null

    /*=========================== SERVICES ===========================*/
    private var brokerApiClient: BrokerApiClient? = null
    private var accountApiClient: AccountApiClient? = null

    /*=========================== CONSTANTS ===========================*/
    private val LEVERAGE_OPTIONS = intArrayOf(100, 200, 300, 400, 500)
    private val LEVERAGE_DISPLAY = arrayOf("1:100", "1:200", "1:300", "1:400", "1:500")
    /**
     * Deposit spinner position i sends DEPOSIT_OPTIONS[i]. For example, position 3 shows "50000
     * USD" and sends 50000. The appended hint at index 5 is rejected in the same way.
     */
    private val DEPOSIT_OPTIONS = intArrayOf(5000, 10000, 25000, 50000, 100000)
    private val DEPOSIT_DISPLAY = arrayOf(
        "5000 USD",
        "10000 USD",
        "25000 USD",
        "50000 USD",
        "100000 USD"
    )

    /*=========================== LIFECYCLE METHODS ===========================*/
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_open_demo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeViews(view)

        // Both clients are shared instances fetched through getInstance(). They are assigned
        // before setupListeners and loadBrokers, which use them through !!.
        brokerApiClient = BrokerApiClient.getInstance()
        accountApiClient = AccountApiClient.getInstance()

        // Observe the broker selection handed back to the current destination
        val navController = Navigation.findNavController(view)
        // Picks up a broker id written to this destination's saved state by the broker search
        // screen. The id is resolved against store.state.brokers, and an id that is not found
        // updates nothing.
        navController.currentBackStackEntry?.savedStateHandle?.getLiveData<String?>("selected_broker_id")
            ?.observe(viewLifecycleOwner) { brokerId ->
                store.state.brokers.find { it.id == brokerId }?.let { broker ->
                    selectedBroker = broker
                    // Order matters: the broker spinner is rebuilt first so its adapter holds the
                    // chosen broker, then the server list is filled from that broker, and
                    // validation runs last.
                    updateBrokerSpinner()
                    updateServerSpinner()
                    updateBrokerTitle()
                    updateBrokerLogo()
                    validateAndUpdateRegisterButton()
                }
                // The key is removed even when no broker matched, which consumes the hand-off.
                navController.currentBackStackEntry?.savedStateHandle?.remove<String?>("selected_broker_id")
            }
        // Also observe the selection handed back via the previous back stack entry
        navController.previousBackStackEntry?.savedStateHandle?.getLiveData<String?>("selected_broker_id")
            ?.observe(viewLifecycleOwner) { brokerId ->
                val broker = store.state.brokers.find { it.id == brokerId }
                if (broker != null) {
                    selectedBroker = broker
                    updateBrokerSpinner()
                    updateServerSpinner()
                    updateBrokerTitle()
                    updateBrokerLogo()
                    validateAndUpdateRegisterButton()
                }
                navController.previousBackStackEntry?.savedStateHandle?.remove<String?>("selected_broker_id")
            }

        setupListeners()
        loadBrokers()
        loadCountries()
        // Hide keyboard on background touch in register layout
        registerLayout?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // When nothing has focus, a fresh View stands in so the hide call still receives a
                // non-null view.
                val current = requireActivity().currentFocus ?: View(requireContext())
                imm.hideSoftInputFromWindow(current.windowToken, 0)
                etFirstName?.clearFocus()
                etLastName?.clearFocus()
                etEmail?.clearFocus()
                etPhoneNumber?.clearFocus()
            }
            // Returning false leaves the touch unconsumed, so normal handling of the event
            // continues.
            false
        }
    }

    /*=========================== INITIALIZATION ===========================*/
    private fun initializeViews(view: View) {
        btnBack = view.findViewById(R.id.btn_back)

        ivBrokerLogo = view.findViewById(R.id.iv_broker_logo)
        tvBrokerTitle = view.findViewById(R.id.tv_broker_title)
        spinnerBroker = view.findViewById(R.id.spinner_broker)
        spinnerServer = view.findViewById(R.id.spinner_server)
        etFirstName = view.findViewById(R.id.et_first_name)
        etLastName = view.findViewById(R.id.et_last_name)
        etEmail = view.findViewById(R.id.et_email)
        etPhoneNumber = view.findViewById(R.id.et_phone_number)
        spinnerLeverage = view.findViewById(R.id.spinner_leverage)
        spinnerDeposit = view.findViewById(R.id.spinner_deposit)
        switchAcceptTerms =
            view.findViewById(R.id.cb_accept_terms)
        btnRegister = view.findViewById(R.id.btn_register)
        btnCopyClipboard = view.findViewById(R.id.btn_copy_clipboard)
        btnProceedLogin = view.findViewById(R.id.btn_proceed_login)
        tvStatusMessage = view.findViewById(R.id.tv_status_message)
        layoutResults = view.findViewById(R.id.layout_results)
        tvLogin = view.findViewById(R.id.tv_login)
        tvMasterPassword = view.findViewById(R.id.tv_master_password)
        tvInvestorPassword = view.findViewById(R.id.tv_investor_password)
        spinnerCountry = view.findViewById(R.id.spinner_country)
        registerLayout = view.findViewById(R.id.register_layout)
        // Set adapters with a hint label appended as the last item, selected initially
        registerLayout?.visibility = View.VISIBLE
        // A hint label is appended after the real options, so the leverage list has 6 items with
        // the hint at index 5.
        val leverageItems = LEVERAGE_DISPLAY.toMutableList()
        leverageItems.add(getString(R.string.leverage_label))
        val levAdapter = getArrayAdapter(leverageItems, spinnerLeverage)
        spinnerLeverage?.setAdapter(levAdapter)
        // count - 1 selects the hint, index 5. isFormValid treats that position as no choice, so
        // the button stays disabled until a real leverage is picked.
        spinnerLeverage?.setSelection(spinnerLeverage?.count!! - 1) // hint last selected

        // Deposit spinner as well
        val depositItems = DEPOSIT_DISPLAY.toMutableList()
        depositItems.add(getString(R.string.deposit_label))
        val depAdapter = getArrayAdapter(depositItems, spinnerDeposit)
        spinnerDeposit?.setAdapter(depAdapter)
        spinnerDeposit?.setSelection(spinnerDeposit?.count!! - 1) // hint last selected
    }

    /**
     * Builds a spinner adapter whose closed view dims the last item to alpha 0.5. Only getView is
     * overridden, so the drop-down rows keep full opacity. The spinner argument is used only as a
     * non-null check.
     */
    private fun getArrayAdapter(
        options: List<String>,
        spinner: Spinner?
    ): ArrayAdapter<String> {
        val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(
            requireContext(),
            R.layout.spinner_layout,
            options
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val itemView = super.getView(position, convertView, parent)
                // The trailing hint item is shown dimmed
                val isHint = spinner != null && position == options.size - 1
                itemView.alpha = if (isHint) 0.5f else 1.0f
                return itemView
            }
        }
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        return adapter
    }

    private fun setupListeners() {
        // The back button defers to the activity's own back handling.
        btnBack!!.setOnClickListener { requireActivity().onBackPressed() }
        // Broker spinner positions match store.state.brokers index for index, because
        // updateBrokerSpinner adds one name per broker in list order.
        spinnerBroker!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position < store.state.brokers.size) {
                    selectedBroker = store.state.brokers[position]
                    updateServerSpinner()
                    // Child 1 of the spinner's parent becomes the tap target that opens broker
                    // search. The listener is set again on every selection, replacing the previous
                    // one.
                    val parent = spinnerBroker!!.parent as? android.view.ViewGroup
                    if (parent != null && parent.childCount > 1) {
                        val divider = parent.getChildAt(1)
                        divider.setOnClickListener {
                            Navigation.findNavController(requireView())
                                .navigate(R.id.action_openDemo_to_broker_search)
                        }
                    }
                    Log.d("OpenDemoFragment", "Broker selected: ${selectedBroker?.name}")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Additionally wire divider click for broker search
        val brokerParent = spinnerBroker!!.parent as? android.view.ViewGroup
        if (brokerParent != null && brokerParent.childCount > 1) {
            brokerParent.getChildAt(1).setOnClickListener {
                Navigation.findNavController(requireView())
                    .navigate(R.id.action_openDemo_to_broker_search)
            }
        }

        spinnerServer!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes selectedBroker.servers in the same order
                // updateServerSpinner listed the server names.
                if (selectedBroker != null && position < selectedBroker!!.servers!!.size) {
                    selectedServer = selectedBroker!!.servers!![position]
                    validateAndUpdateRegisterButton()
                    Log.d("OpenDemoFragment", "Server selected: ${selectedServer?.name}")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The leverage and deposit listeners only revalidate. The actual value is read by position
        // when registering.
        spinnerLeverage!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                validateAndUpdateRegisterButton()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        spinnerDeposit!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                validateAndUpdateRegisterButton()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Toggling the terms switch can flip the button state, since acceptance is the last check
        // in isFormValid.
        switchAcceptTerms!!.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            validateAndUpdateRegisterButton()
        }

        // Add text change listeners for input validation
        setupInputValidation()

        // Register, copy and proceed each delegate to the matching handler method below.
        btnRegister!!.setOnClickListener { v: View? -> onRegisterClick() }
        btnCopyClipboard!!.setOnClickListener { v: View? -> onCopyToClipboard() }
        btnProceedLogin!!.setOnClickListener { v: View? -> onProceedLogin() }

        // Initial validation check
        validateAndUpdateRegisterButton()
    }

    /**
     * Set up input validation for text fields
     */
    private fun setupInputValidation() {
        // A single watcher is shared by all four fields. onTextChanged fires on every edit and
        // revalidates the whole form.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                validateAndUpdateRegisterButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        }

        etFirstName!!.addTextChangedListener(textWatcher)
        etLastName!!.addTextChangedListener(textWatcher)
        etEmail!!.addTextChangedListener(textWatcher)
        etPhoneNumber!!.addTextChangedListener(textWatcher)
    }

    /**
     * Validate form and update register button state
     */
    private fun validateAndUpdateRegisterButton() {
        // The button is never hidden, only enabled or disabled. Alpha 0.5 marks the disabled
        // state.
        val isValid = isFormValid()

        btnRegister!!.isEnabled = isValid
        btnRegister!!.alpha = if (isValid) 1.0f else 0.5f
    }

    /**
     * Check if all required fields are filled and valid
     */
    private fun isFormValid(): Boolean {
        // Check names
        val firstName = etFirstName!!.text.toString().trim { it <= ' ' }
        // trim { it <= ' ' } strips spaces and control characters at both ends, and at least 2
        // characters must remain. For example, " Al " becomes "Al" and passes, while "A" fails.
        if (firstName.isEmpty() || firstName.length < 2) {
            return false
        }

        val lastName = etLastName!!.text.toString().trim { it <= ' ' }
        if (lastName.isEmpty() || lastName.length < 2) {
            return false
        }

        // Check email
        val email = etEmail!!.text.toString().trim { it <= ' ' }
        // The email and phone format rules live in AccountApiClient's isValidEmail and
        // isValidPhone.
        if (email.isEmpty() || !AccountApiClient.isValidEmail(email)) {
            return false
        }

        // Check phone
        val phone = etPhoneNumber!!.text.toString().trim { it <= ' ' }
        if (phone.isEmpty() || !AccountApiClient.isValidPhone(phone)) {
            return false
        }

        // Check broker and server selection
        if (selectedBroker == null) {
            return false
        }
        if (selectedServer == null) {
            return false
        }

        // Check leverage selection
        val leveragePosition = spinnerLeverage!!.selectedItemPosition
        // A position of -1 means nothing is selected. Position 5 is the hint, so 5 >= 5 fails.
        // Only positions 0 to 4 pass.
        if (leveragePosition < 0 || leveragePosition >= LEVERAGE_OPTIONS.size) {
            return false
        }

        // Check deposit selection
        val depositPosition = spinnerDeposit!!.selectedItemPosition
        if (depositPosition < 0 || depositPosition >= DEPOSIT_OPTIONS.size) {
            return false
        }

        // Check terms acceptance
        if (!switchAcceptTerms!!.isChecked) {
            return false
        }

        // Reached only when every check above has passed. Unlike validateForm, this method reports
        // nothing to the user.
        return true
    }

    /**
     * On success it replaces store.state.brokers with a mutable copy and rebuilds the broker
     * spinner. It selects index 1 when there is more than one broker, otherwise index 0 if any
     * exist, and the broker listener then sets selectedBroker and fills the server list.
     */
    private fun loadBrokers() {
        brokerApiClient!!.fetchBrokers(object : BrokerApiClient.BrokerCallback {
            override fun onBrokersFetched(brokers: List<Broker>) {
                store.state.brokers = brokers.toMutableList()
                updateBrokerSpinner()
                btnRegister!!.setEnabled(true)
                btnRegister!!.setText(R.string.register_button_text)
                if (store.state.brokers.size > 1) {
                    spinnerBroker!!.setSelection(1)
                } else if (!store.state.brokers.isEmpty()) {
                    spinnerBroker!!.setSelection(0)
                }
                Log.d("OpenDemoFragment", "Brokers loaded: " + store.state.brokers.size)
            }

            // On failure it shows the message in the status view and disables the register button.
            override fun onBrokersFetchFailed(e: Exception) {
                Log.e("OpenDemoFragment", "Failed to load brokers: " + e.message, e)
                showError("Failed to load brokers: " + e.message)
                btnRegister!!.setEnabled(false)
                btnRegister!!.setText(R.string.register_button_text)
            }
        })
    }

    private fun loadCountries() {
        // getISOCountries returns two-letter region codes. Locale("", iso).displayCountry names
        // each one in the device's current language.
        val isoCountries = java.util.Locale.getISOCountries()
        val countryNames = ArrayList<String>(isoCountries.size)
        for (iso in isoCountries) {
            val locale = java.util.Locale("", iso)
            countryNames.add(locale.displayCountry)
        }
        // Blank names are dropped, and the rest are sorted by plain String order, which is
        // case-sensitive and ignores the language's sorting rules.
        val sorted = countryNames.filter { it.isNotBlank() }.sorted()
        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinner_layout,
            sorted
        )
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        spinnerCountry?.setAdapter(adapter)
        // Try to preselect UAE if available, otherwise device country
        val uaeIndex = sorted.indexOf(java.util.Locale("", "AE").displayCountry)
        if (uaeIndex >= 0) {
            spinnerCountry?.setSelection(uaeIndex)
        } else {
            val deviceCountry = java.util.Locale.getDefault().displayCountry
            val deviceIndex = sorted.indexOf(deviceCountry)
            if (deviceIndex >= 0) {
                spinnerCountry?.setSelection(deviceIndex)
            }
        }
    }

    private fun updateBrokerTitle() {
        // An empty title is shown when no broker is selected.
        tvBrokerTitle?.text = selectedBroker?.name ?: ""
    }

    /**
     * Rebuilds the broker spinner from the store and selects the entry whose id matches
     * selectedBroker. For example, with brokers [A, B] and B selected, index 1 is chosen.
     */
    private fun updateBrokerSpinner() {
        val brokerNames: ArrayList<String> = ArrayList<String>()
        var selectedIndex = 0

        for (i in 0..<store.state.brokers.size) {
            val broker = store.state.brokers[i]
            // Every entry carries the same suffix after the broker name.
            brokerNames.add(broker.name + " (search for another broker)")
            if (selectedBroker != null && broker.id == selectedBroker!!.id) {
                selectedIndex = i
            }
        }

        val adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(requireContext(), R.layout.spinner_layout, brokerNames)
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        // Setting a new adapter resets the selection, which is why setSelection follows when a
        // broker is known.
        spinnerBroker!!.adapter = adapter

        if (selectedBroker != null) {
            spinnerBroker!!.setSelection(selectedIndex)
        }
    }

    private fun updateServerSpinner() {
        // With no broker or no server list, the server spinner keeps whatever adapter it had
        // before.
        if (selectedBroker == null || selectedBroker!!.servers == null) return

        val serverNames: ArrayList<String?> = ArrayList<String?>()

        for (server in selectedBroker!!.servers!!) {
            serverNames.add(server.name)
        }

        // After the adapter is replaced, the server listener fires for the new selection and sets
        // selectedServer from it.
        val adapter: ArrayAdapter<String?> =
            ArrayAdapter<String?>(requireContext(), R.layout.spinner_layout, serverNames)
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        spinnerServer!!.adapter = adapter
    }

    private fun updateBrokerLogo() {
        // loadBrokerLogo calls back when the logo is available. The bitmap is then read from the
        // store's savedLogos by the broker selected at display time, not necessarily the id that
        // was requested. A missing entry gives null and clears the image.
        val broker = selectedBroker ?: return
        brokerApiClient?.loadBrokerLogo(broker.id) {
            try {
                // The callback may arrive after the fragment is detached. This check stops
                // requireActivity from throwing in that case.
                if (!isAdded) return@loadBrokerLogo
                requireActivity().runOnUiThread {
                    ivBrokerLogo!!.setImageBitmap(Store.getInstance().state.savedLogos[selectedBroker?.id])
                }
            } catch (e: Exception) {
                Log.e("OpenDemoFragment", "Error displaying broker logo: ${e.message}", e)
            }
        }
    }

    /*=========================== VALIDATION ===========================*/
    private fun validateForm(): Boolean {
        // The checks run in this order: terms, leverage, deposit, first name, last name, email,
        // phone, server. Only the first failure is shown. Names need only be non-empty here, and
        // selectedBroker is not checked.
        if (!switchAcceptTerms!!.isChecked) {
            showError("Please accept Terms & Conditions")
            return false
        }

        val leveragePosition = spinnerLeverage!!.selectedItemPosition
        if (leveragePosition < 0 || leveragePosition >= LEVERAGE_OPTIONS.size) {
            showError("Please select a leverage")
            return false
        }

        val depositPosition = spinnerDeposit!!.selectedItemPosition
        if (depositPosition < 0 || depositPosition >= DEPOSIT_OPTIONS.size) {
            showError("Please select a deposit amount")
            return false
        }

        val firstName = etFirstName!!.text.toString().trim { it <= ' ' }
        if (firstName.isEmpty()) {
            showError("First name is required")
            return false
        }

        val lastName = etLastName!!.text.toString().trim { it <= ' ' }
        if (lastName.isEmpty()) {
            showError("Last name is required")
            return false
        }

        val email = etEmail!!.text.toString().trim { it <= ' ' }
        if (email.isEmpty() || !AccountApiClient.isValidEmail(email)) {
            showError("Valid email is required")
            return false
        }

        val phone = etPhoneNumber!!.text.toString().trim { it <= ' ' }
        if (phone.isEmpty() || !AccountApiClient.isValidPhone(phone)) {
            showError("Valid phone number is required")
            return false
        }

        if (selectedServer == null) {
            showError("Please select a server")
            return false
        }

        return true
    }

    /*=========================== ACCOUNT CREATION ===========================*/
    private fun onRegisterClick() {
        // validateForm shows its own error message, so a failure simply returns here.
        if (!validateForm()) return

        // Disable button and show loading
        btnRegister!!.isEnabled = false
        btnRegister!!.alpha = 0.5f
        tvStatusMessage!!.visibility = View.GONE
        showLoadingOverlay()

        val firstName = etFirstName!!.text.toString().trim { it <= ' ' }
        val lastName = etLastName!!.text.toString().trim { it <= ' ' }
        val email = etEmail!!.text.toString().trim { it <= ' ' }
        val phone = etPhoneNumber!!.text.toString().trim { it <= ' ' }
        // Indexing is in range because validateForm already limited both positions to 0 to 4.
        val leverage = LEVERAGE_OPTIONS[spinnerLeverage!!.selectedItemPosition]
        val deposit = DEPOSIT_OPTIONS[spinnerDeposit!!.selectedItemPosition]
        if (selectedServer == null) {
            showError("Server not selected")
            btnRegister?.isEnabled = true
            return
        }
        Log.d("OpenDemoFragment", "Creating demo account on server: ${selectedServer?.host}")
        // A null server host is passed to the API as an empty string.
        accountApiClient!!.createDemoAccount(email, firstName, lastName, phone, leverage, deposit,
            selectedServer!!.host ?: "",
            object : AccountApiClient.AccountCreationCallback {
                override fun onAccountCreated(
                    account: AccountCreateResponse,
                    masterPassword: String,
                    investorPassword: String
                ) {
                    // The response is stored before the overlay hides, because
                    // showAccountCreatedUI runs in the animation's end action and reads these
                    // fields.
                    createdAccount = account
                    this@OpenDemoFragment.masterPassword = masterPassword
                    this@OpenDemoFragment.investorPassword = investorPassword
                    Log.d("OpenDemoFragment", "Account created: " + account.login)
                    // showAccountCreatedUI runs only after the 300 ms slide-out finishes. The
                    // button lines below run immediately.
                    hideLoadingOverlay { showAccountCreatedUI() }
                    // Re-enable button
                    btnRegister!!.setEnabled(true)
                    btnRegister!!.setAlpha(1f)
                    btnRegister!!.setText(R.string.register_button_text)
                }

                override fun onAccountCreationFailed(e: Exception) {
                    Log.e("OpenDemoFragment", "Account creation failed: " + e.message, e)
                    // The exception message is shown in the status view after the overlay has slid
                    // away.
                    hideLoadingOverlay { showError(e.message) }
                    // Re-enable button
                    btnRegister!!.setEnabled(true)
                    btnRegister!!.setAlpha(1f)
                    btnRegister!!.setText(R.string.register_button_text)
                }
            })
    }

    /*=========================== LOADING OVERLAY ===========================*/
    private fun ensureLoadingOverlay(): View {
        // Returns the cached overlay if one exists. Otherwise it builds one that fills the screen
        // with a spinner and a message, adds it to the content root, and caches it.
        loadingOverlay?.let { return it }
        val root = requireActivity().findViewById<android.view.ViewGroup>(android.R.id.content)
        val container = android.widget.LinearLayout(requireContext()).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(android.graphics.Color.WHITE)
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            // Being clickable and focusable lets the overlay absorb touches, so the form
            // underneath cannot be used while it is showing.
            isClickable = true
            isFocusable = true
            visibility = View.GONE
        }

        val progressBar = android.widget.ProgressBar(requireContext()).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                dpToPx(80),
                dpToPx(80)
            )
        }

        val messageView = android.widget.TextView(requireContext()).apply {
            text = "Please Wait, your Demo Account is being Created by server"
            setTextColor(android.graphics.Color.BLACK)
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setPadding(dpToPx(72), dpToPx(36), dpToPx(72), dpToPx(8))
        }

        // Add views to container
        container.addView(progressBar)
        container.addView(messageView)

        // The overlay is attached to the activity's content view, so it covers the whole window
        // and not just this fragment.
        root.addView(container)
        loadingOverlay = container
        return container
    }

    private fun showLoadingOverlay() {
        val root =
            requireActivity().findViewById<android.view.ViewGroup>(android.R.id.content)
        // Posting to the root waits until the root has been laid out, so root.height is its
        // measured value. The overlay starts one screen height below and slides up to 0 over 300
        // ms.
        root.post {
            val overlay = ensureLoadingOverlay()
            overlay.translationY = root.height.toFloat()
            overlay.visibility = View.VISIBLE
            overlay.bringToFront()
            overlay.animate().translationY(0f).setDuration(300).start()
        }
    }

    private fun hideLoadingOverlay(onEnd: (() -> Unit)? = null) {
        val root =
            requireActivity().findViewById<android.view.ViewGroup>(android.R.id.content)
        // Calling ensureLoadingOverlay also creates the overlay if the posted show has not run
        // yet, so the hide always has a view to animate.
        val overlay = ensureLoadingOverlay()
        // Slides down by the root's height, then hides the overlay and runs onEnd. The callback
        // therefore runs only once the animation has ended.
        overlay.animate().translationY(root.height.toFloat()).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            onEnd?.invoke()
        }.start()
    }

    /**
     * Swaps the form for the results panel and fills it from the stored response and passwords. It
     * requires createdAccount to be set.
     */
    fun showAccountCreatedUI() {
        // Hide registration form and show results
        registerLayout?.visibility = View.GONE

        // The login is shown as its toString text.
        tvLogin!!.text = createdAccount!!.login.toString()
        tvMasterPassword!!.text = masterPassword
        tvInvestorPassword!!.text = investorPassword

        layoutResults!!.visibility = View.VISIBLE
        btnCopyClipboard!!.visibility = View.VISIBLE
        btnProceedLogin!!.visibility = View.VISIBLE

        Toast.makeText(
            requireContext(),
            getString(R.string.demo_account_created),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun onCopyToClipboard() {
        // The copy button is only made visible by showAccountCreatedUI, so createdAccount is set
        // here; selectedServer must also be non-null.
        val login = createdAccount!!.login
        val master = masterPassword
        val investor = investorPassword
        val serverName = selectedServer!!.name

        // %d requires the login to be an integer type. A null password is printed as "null" by
        // String.format.
        val credentials = String.format(
            "Login: %d\nMain Password: %s\nRead-only Password: %s\nServer name - %s\n" +
                    "Download Links:\n    iOS: https://apps.apple.com/ae/app/n-trader/idAPP_STORE_ID" +
                    "\n    Android: https://play.google.com/store/apps/details?id=brarorex.nextgen",
            login, master, investor, serverName
        )

        val clipboard =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label describes the clip, and the clipboard holds the formatted credentials text.
        val clip = ClipData.newPlainText("Demo Account Credentials", credentials)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(
            requireContext(),
            getString(R.string.credentials_copied),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Builds an Account from the creation response, saves it to preferences, replaces the store's
     * state, restarts the socket with the new account, and navigates home. Any exception thrown in
     * these steps shows a toast instead.
     */
    private fun onProceedLogin() {
        if (createdAccount == null) {
            showError("Account information not found")
            return
        }

        Log.d("OpenDemoFragment", "Proceeding to login with account: " + createdAccount!!.login)

        try {
            // Save the newly created account to preferences
            val account: Account = Account(
                createdAccount!!.login.toLong(),
                createdAccount!!.name,
                createdAccount!!.master_password,
                createdAccount!!.email,
                createdAccount!!.phone,
                null,
                null,
                null,
                null,
                selectedBroker,
                selectedServer,
                true,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                null,
                false,
                0,
                0.0,
                null,
                selectedBroker?.name?.contains("demo") == true,
                null
            )

            PreferencesManager.getInstance().saveAccountInfo(account)
            Log.d("OpenDemoFragment", "Login info saved: " + account.login)

            // Update the state
            store.state.currentAccount = account

            // Update AppState
            val state = AppState()
            state.currentAccount = account
            state.savedAccounts = store.state.savedAccounts
            state.symbols = store.state.symbols
            state.quotes = store.state.quotes
            state.visibleSymbols = store.state.visibleSymbols
            state.savedSymbolOrder = store.state.savedSymbolOrder
            state.savedOpenPositions = store.state.savedOpenPositions
            // Open positions and pending orders are looked up by account.toString(). When no entry
            // exists, an empty list is used.
            state.openPositions = store.state.savedOpenPositions.get(account.toString())
                ?: ArrayList()
            state.savedPendingOrders = store.state.savedPendingOrders
            state.pendingOrders = store.state.savedPendingOrders.get(account.toString())
                ?: ArrayList()
            state.journalText = store.state.journalText
            state.isLoggedIn = store.state.isLoggedIn
            // The whole state object is replaced in one step, after all of its fields have been
            // set.
            store.state = state

            Log.d(
                "OpenDemoFragment",
                selectedServer?.host + ", " + selectedServer?.port + ", " + account.login
            )

            // The socket is restarted with the new account before navigating home.
            WebSocketManager.restartWithNewAccount(account)

            // Navigate to home
            findNavController().navigate(R.id.action_openDemo_to_home)
        } catch (e: Exception) {
            Log.e("OpenDemoFragment", "Navigation failed: " + e.message, e)
            Toast.makeText(
                requireContext(),
                getString(R.string.navigation_error, e.message ?: "Unknown"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /*=========================== UTILITIES ===========================*/
    private fun showError(message: String?) {
        // The message goes to the inline status view, not a toast, and stays visible until
        // onRegisterClick hides it again.
        tvStatusMessage!!.text = message
        tvStatusMessage!!.visibility = View.VISIBLE
        Log.e("OpenDemoFragment", "Error: $message")
    }

    /**
     * Convert dp to pixels
     */
    private fun dpToPx(dp: Int): Int {
        // Multiplies by the screen density and truncates. For example, 80 dp at density 2.75 gives
        // 220 px.
        val density = requireContext().resources.displayMetrics.density
        return (dp * density).toInt()
    }

    companion object {
        private const val TAG = "OpenDemoFragment"
    }
}
