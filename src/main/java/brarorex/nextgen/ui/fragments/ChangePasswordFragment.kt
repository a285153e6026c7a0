/*
 * Lets the user change the master or investor password of the account currently held in the store.
 * When the view is created, the fragment copies the account's broker, server, investor flag and
 * login out of the store, fills the header, and sets up the spinner and the input listeners. The
 * spinner sets passwordType, which decides which WebSocketManager.changePassword form is sent
 * after the local checks pass. The reply comes back through a store subscription, where response
 * codes 610 and 201 show a toast and re-enable the button. Code 610 also sets passwordChanged, so
 * onPause then disconnects the socket; onDestroyView ends the subscription.
 */
package brarorex.nextgen.ui.fragments

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import brarorex.nextgen.R
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.AccountApiClient
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store

class ChangePasswordFragment : Fragment() {

    companion object {
        private const val TAG = "ChangePasswordFragment"
    }

    // UI Components
    private lateinit var brokerLogo: ImageView
    private lateinit var serverName: TextView
    private lateinit var investorWarning: TextView
    private lateinit var passwordTypeSpinner: Spinner
    private lateinit var currentPassword: EditText
    private lateinit var newPassword: EditText
    private lateinit var confirmPassword: EditText
    private lateinit var submitButton: Button
    private lateinit var backButton: ImageButton
    private lateinit var statusMessage: TextView

    // Data
    private var broker: Broker? = null
    private var server: Server? = null
    /**
     * When true, submit is refused with an error and the button stays dimmed; it is copied from
     * the store account and otherwise stays false.
     */
    private var isInvestor: Boolean = false
    private var accountLogin: Long = 0

    private var accountApiClient: AccountApiClient? = null

    private val store = Store.getInstance()
    /**
     * Holds either "master_password" or "investor_password"; changePassword and the 610 handler
     * compare against the first value.
     */
    private var passwordType: String = "master_password"
    /**
     * Set only by the 610 response; from then on every onPause disconnects the WebSocket.
     */
    private var passwordChanged = false
    /**
     * While true, submit clicks are ignored and updateButtonState dims the button; nothing in this
     * class sets it.
     */
    private var updateResult = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize view components
        brokerLogo = view.findViewById(R.id.broker_logo)
        serverName = view.findViewById(R.id.server_name)
        investorWarning = view.findViewById(R.id.investor_warning)
        passwordTypeSpinner = view.findViewById(R.id.password_type_spinner)
        currentPassword = view.findViewById(R.id.current_password)
        newPassword = view.findViewById(R.id.new_password)
        confirmPassword = view.findViewById(R.id.confirm_password)
        submitButton = view.findViewById(R.id.btn_submit)
        backButton = view.findViewById(R.id.btn_back)
        statusMessage = view.findViewById(R.id.status_message)

        accountApiClient = AccountApiClient.getInstance()

        // Load account info from the state store
        loadAccountInfo()

        // Setup UI components
        setupPasswordTypeSpinner()
        setupListeners()

        // Subscribe to state
        subscribeToState()
    }

    override fun onDestroyView() {
        // Uses ?. because unsubscribe stays null until subscribeToState assigns it.
        unsubscribe?.invoke()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Once a change has succeeded, leaving the screen closes the socket connection.
        if (passwordChanged) WebSocketManager.getInstance().disconnect()
    }

    private fun loadAccountInfo() {
        try {
            // Load account from the state store
            val currentAccount = store.getState().currentAccount

            currentAccount?.let { account ->
                // Set basic info
                broker = account.broker
                server = account.server
                isInvestor = account.isInvestor
                // A null login is stored as 0.
                accountLogin = account.login ?: 0

                // Load broker logo from the store's logo cache
                broker?.id?.let { brokerId ->
                    val api = BrokerApiClient.getInstance()
                    // The callback reads the bitmap from the store's savedLogos by broker id; a
                    // missing or recycled bitmap falls back to the placeholder drawable.
                    api.loadBrokerLogo(brokerId) {
                        val bitmap = store.getState().savedLogos[broker!!.id]
                        if (bitmap != null && !bitmap.isRecycled) {
                            brokerLogo.setImageBitmap(bitmap)
                        } else {
                            brokerLogo.setImageResource(R.drawable.ic_logo_placeholder)
                        }
                    }
                }

                // Set server name
                server?.name?.let { name ->
                    serverName.text = name
                }

                // Show investor warning if applicable
                if (isInvestor) {
                    investorWarning.visibility = View.VISIBLE
                }

                Log.d(TAG, "Account info loaded: broker=${broker?.name}, server=${server?.name}, isInvestor=$isInvestor")
            } ?: run {
                Log.w(TAG, "No account found in state store")
            }

        } catch (e: Exception) {
            // Any failure is only logged, and the header is left partly filled.
            Log.e(TAG, "Error loading account info: ${e.message}", e)
        }
    }

    private fun setupPasswordTypeSpinner() {
        // The array order matters: onItemSelected maps position 0 to master and any other position
        // to investor.
        val passwordTypes = arrayOf(
            getString(R.string.master_password),
            getString(R.string.investor_password)
        )

        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinner_layout,
            passwordTypes
        )
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        passwordTypeSpinner.adapter = adapter

        // Default selection
        passwordTypeSpinner.setSelection(0)

        passwordTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // For example, picking the second entry (position 1) sets "investor_password" and
                // switches the current-password hint.
                passwordType = if (position == 0) {
                    "master_password"
                } else {
                    "investor_password"
                }

                // Update placeholder text
                if (position == 0) {
                    currentPassword.hint = getString(R.string.current_master_password_hint)
                } else {
                    currentPassword.hint = getString(R.string.current_investor_password_hint)
                }

                Log.d(TAG, "Password type changed to: $passwordType")
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // No action needed
            }
        }
    }

    private fun setupListeners() {
        // Submit button listener
        submitButton.setOnClickListener {
            // Once updateResult is true, clicks do nothing.
            if (updateResult) {
                return@setOnClickListener
            } else {
                handlePasswordChange()
            }
        }

        // Back button listener
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Refresh the button state as the user types
        currentPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtonState()
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        newPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtonState()
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        confirmPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtonState()
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        // Initial button state (greyed out until form is valid)
        updateButtonState()
    }

    private fun updateButtonState() {
        val isFormValid = isFormValid()
        // This only changes the alpha, and the button stays clickable. For example, current "abc",
        // new "xyz" and confirm "xyz" give 1.0, while confirm "xy" gives 0.5, and
        // handlePasswordChange repeats the checks when the user clicks.
        val canSubmit = isFormValid && !isInvestor && !updateResult

        if (canSubmit) {
            submitButton.alpha = 1.0f
        } else {
            submitButton.alpha = 0.5f
        }

    }

    private fun isFormValid(): Boolean {
        // Values are trimmed, so " pass " and "pass" count as equal in the match and difference
        // checks.
        val currentPwd = currentPassword.text.toString().trim()
        val newPwd = newPassword.text.toString().trim()
        val confirmPwd = confirmPassword.text.toString().trim()

        return currentPwd.isNotEmpty() &&
                newPwd.isNotEmpty() &&
                confirmPwd.isNotEmpty() &&
                newPwd == confirmPwd &&
                newPwd != currentPwd
    }

    // Last submitted password values
    private var current: String = ""
    /**
     * The 610 handler reads this value to write the new master password into the in-memory
     * account.
     */
    private var newPass: String = ""
    private var confirm: String = ""

    private fun handlePasswordChange() {
        // Get password values
        current = currentPassword.text.toString().trim()
        newPass = newPassword.text.toString().trim()
        confirm = confirmPassword.text.toString().trim()

        // Check for investor account
        if (isInvestor) {
            val userMessage = getString(R.string.investor_mode_error)
            showStatusMessage(userMessage, false)
            // For an investor account the button is turned off and nothing here turns it back on.
            submitButton.isEnabled = false
            return
        }

        // Check all fields filled
        if (current.isEmpty() || newPass.isEmpty() || confirm.isEmpty()) {
            val userMessage = getString(R.string.all_fields_required)
            showStatusMessage(userMessage, false)
            return
        }

        // Check passwords match
        if (newPass != confirm) {
            val userMessage = getString(R.string.passwords_dont_match)
            showStatusMessage(userMessage, false)
            return
        }

        // Check new password is different from current password
        if (newPass == current) {
            val userMessage = getString(R.string.new_password_same_as_current)
            showStatusMessage(userMessage, false)
            return
        }
        // The button stays off until the store reports 610 or 201; any other response code leaves
        // it disabled.
        submitButton.isEnabled = false
        changePassword(current, newPass)
    }

    private fun changePassword(currentPassword: String, newPassword: String) {
        // Master passes the new password as the third argument, while investor passes null there
        // and the new password fourth. The login is read from the store again, not from
        // accountLogin, and can be null when there is no account.
        val isMaster = passwordType == "master_password"
        if (isMaster) {
            WebSocketManager.getInstance().changePassword(store.getState().currentAccount?.login, currentPassword, newPassword)
        } else {
            WebSocketManager.getInstance().changePassword(store.getState().currentAccount?.login, currentPassword, null, newPassword)
        }
    }

    private fun showStatusMessage(message: String, isSuccess: Boolean) {
        statusMessage.text = message
        statusMessage.visibility = View.VISIBLE

        // Set color based on success/failure
        val color = if (isSuccess) {
            Color.GREEN
        } else {
            Color.RED
        }
        statusMessage.setTextColor(color)
    }

    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    /**
     * store.subscribe returns the function kept in unsubscribe. The callback exits while the
     * fragment is not added, because requireContext would throw there.
     */
    private fun subscribeToState() {
        unsubscribe = store.subscribe { newState ->
            if (!isAdded) return@subscribe

            newState.lastResponseCode.let { code ->
                when (code) {
                    // 610 is handled as success: it shows the server message, updates the stored
                    // password for a master change, re-enables the button and marks
                    // passwordChanged.
                    610 -> {
                        Toast.makeText(requireContext(), newState.message, Toast.LENGTH_SHORT).show()
                        // Only update in-memory account state with the new master password
                        if (passwordType == "master_password") store.getState().currentAccount?.password = newPass
                        submitButton.isEnabled = true
                        passwordChanged = true
                    }
                    // 201 only shows the message and re-enables the button; any other code is
                    // ignored.
                    201 -> {
                        Toast.makeText(requireContext(), newState.message, Toast.LENGTH_SHORT).show()
                        submitButton.isEnabled = true
                    }

                }
            }
        }
    }
}
