/*
 * Lists the saved trading accounts and lets the user switch to one, delete one after confirming,
 * or go add a new one. The RecyclerView adapter is built from the Store's savedAccounts and calls
 * back into selectAccount and deleteAccount. Selecting replaces the whole Store state with a copy
 * that points at the chosen account, restarts the WebSocket for it and navigates home. Deleting
 * goes through a guard against the account in use, then a confirmation dialog, a REMOVE_LOGIN
 * dispatch and a deferred list refresh from the Store.
 */
package brarorex.nextgen.ui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Action
import brarorex.nextgen.states.AppState
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.AccountListAdapter

class AccountListFragment : Fragment() {

    companion object {
        private const val TAG = "AccountListFragment"
        private var isFirst = true
    }

    private lateinit var store: Store
    private lateinit var btnBack: ImageButton
    private lateinit var loginListRecyclerView: RecyclerView
    private lateinit var addLoginButton: ImageButton
    private lateinit var loginAdapter: AccountListAdapter
    /**
     * Set only when the RecyclerView is set up, holding the saved accounts present at that moment.
     */
    private var lastAccounts: List<Account> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_account_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store = Store.getInstance()
        initializeViews(view)
        setupRecyclerView()
        setupListeners()
    }

    private fun initializeViews(view: View) {
        btnBack = view.findViewById(R.id.btn_back)
        loginListRecyclerView = view.findViewById(R.id.login_list_recycler)
        addLoginButton = view.findViewById(R.id.btn_add_login)
    }

    private fun setupRecyclerView() {
        loginListRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        val savedLogins = store.state.savedAccounts

        loginAdapter = AccountListAdapter(
            savedLogins,
            { account -> selectAccount(account) },
            { account -> deleteAccount(account) }
        )

        loginListRecyclerView.adapter = loginAdapter

        (loginListRecyclerView.itemAnimator as? DefaultItemAnimator)
            ?.supportsChangeAnimations = false

        lastAccounts = store.state.savedAccounts
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        addLoginButton.setOnClickListener {
            findNavController().navigate(R.id.action_account_to_auth)
        }
    }

    /**
     * Posting to the view's queue runs the refresh after the current click handling, so it reads
     * savedAccounts as it stands after the dispatch. If the view is already gone, view is null and
     * nothing is queued.
     */
    private fun updateLoginList() {
        view?.post {
            val currentLogins = store.state.savedAccounts
            loginAdapter.submitList(currentLogins)
        }
    }

    private fun selectAccount(account: Account) {
        Log.d(TAG, "selectAccount()")

        try {
            Log.d(TAG, "Account selected: ${account.login} on ${account.server?.name}")

            // A fresh AppState is filled field by field instead of mutating the current one,
            // carrying over all shared data and swapping in only the account-specific parts.
            val newState = AppState().apply {
                currentAccount = account
                savedAccounts = store.state.savedAccounts
                symbols = store.state.symbols
                quotes = store.state.quotes
                visibleSymbols = store.state.visibleSymbols
                savedSymbolOrder = store.state.savedSymbolOrder
                savedOpenPositions = store.state.savedOpenPositions
                // Positions and orders are looked up in the saved maps by account.toString(). An
                // account with no saved entry starts with an empty mutable list rather than null.
                openPositions = store.state.savedOpenPositions[account.toString()] ?: mutableListOf()
                savedPendingOrders = store.state.savedPendingOrders
                pendingOrders = store.state.savedPendingOrders[account.toString()] ?: mutableListOf()
                journalText = store.state.journalText
                isLoggedIn = store.state.isLoggedIn
                // The broker list and the logos are the app's, not the account's.
                brokers = store.state.brokers
                savedLogos = store.state.savedLogos
            }

            // The Store already holds the new account when the WebSocket restart and the
            // navigation run.
            store.state = newState

            WebSocketManager.restartWithNewAccount(account)

            findNavController().navigate(R.id.home_graph)

        } catch (e: Exception) {
            Log.e(TAG, "Error selecting login: ${e.message}", e)
            Toast.makeText(requireContext(),
                getString(R.string.error_selecting_login), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The match is null-safe on each part, so two accounts that both lack a server match on host
     * and port. For example, the current account with login 5001 on host h and port 443 blocks
     * deleting any entry with that same login, host and port.
     */
    private fun deleteAccount(account: Account) {
        // The account currently in use (same login, host and port) cannot be removed
        if (store.state.currentAccount?.login == account.login &&
            store.state.currentAccount?.server?.host == account.server?.host &&
            store.state.currentAccount?.server?.port == account.server?.port) {

            Toast.makeText(requireContext(),
                getString(R.string.cannot_delete_current_account), Toast.LENGTH_SHORT).show()
            return
        }

        confirmAndDeleteLogin(account)
    }

    private fun confirmAndDeleteLogin(account: Account) {
        AlertDialog.Builder(requireContext()).apply {
            setTitle(getString(R.string.delete_login_title))
            // Null values are shown as 0 for the login and "No Name" for the name, so the message
            // always formats.
            setMessage(getString(R.string.delete_login_confirm,
                account.login ?: 0L,
                account.name ?: "No Name"))

            setPositiveButton(getString(R.string.delete_button)) { dialog, _ ->
                try {
                    // An account without a login is never dispatched for removal, but the dialog
                    // still closes.
                    if (account.login != null) {
                        val action = Action("REMOVE_LOGIN", account)
                        store.dispatch(action)

                        Toast.makeText(requireContext(),
                            getString(R.string.login_deleted, account.login ?: 0L),
                            Toast.LENGTH_SHORT).show()

                        Log.d(TAG, "Login deleted: ${account.login}")

                        updateLoginList()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting login: ${e.message}", e)
                    Toast.makeText(requireContext(),
                        getString(R.string.error_deleting_login), Toast.LENGTH_SHORT).show()
                }
                // The dismissal runs after success, failure or a skipped removal alike.
                dialog.dismiss()
            }

            setNegativeButton(getString(R.string.cancel_button)) { dialog, _ ->
                dialog.dismiss()
            }

        }.show()
    }
}
