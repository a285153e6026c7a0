/*
 * Shows saved accounts as RecyclerView rows and passes taps back through the two callbacks given
 * to the constructor. submitList swaps the whole list and redraws every row. onBindViewHolder
 * fills the title, the "login - server" subtitle and the logo. It also rewires the row and
 * remove-button listeners for the account now in that holder. The logo is set to the placeholder
 * before BrokerLogoBinder is handed to BrokerApiClient.loadBrokerLogo, so a recycled row does not
 * show the previous account's logo while the new one is requested.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.network.BrokerApiClient

/**
 * The saved accounts: broker logo, client name, login and server; a row tap selects the account,
 * the remove button deletes it.
 */
class AccountListAdapter(
    private var accounts: List<Account>,
    private val onSelect: (Account) -> Unit,
    private val onDelete: (Account) -> Unit
) : RecyclerView.Adapter<AccountListAdapter.LoginViewHolder>() {

    class LoginViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val root: View = v.findViewById(R.id.login_row_root)
        val brokerLogo: ImageView = v.findViewById(R.id.login_broker_logo)
        val clientName: TextView = v.findViewById(R.id.login_client_name)
        val subtitle: TextView = v.findViewById(R.id.login_subtitle)
        val remove: ImageButton = v.findViewById(R.id.login_remove)
    }

    /**
     * Keeps the caller's list reference rather than a copy. No diff is computed, so
     * notifyDataSetChanged rebinds every row.
     */
    fun submitList(list: List<Account>) {
        accounts = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoginViewHolder =
        LoginViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_login_list, parent, false))

    override fun onBindViewHolder(holder: LoginViewHolder, position: Int) {
        val account = accounts[position]
        // Falls back from clientName to name to empty text. The subtitle below does the same for a
        // missing server: login 1001 with no server reads "1001 - ".
        holder.clientName.text = account.clientName ?: account.name ?: ""
        holder.subtitle.text = "${account.login} - ${account.server?.name ?: ""}"
        // Reset on every bind, because a recycled holder would otherwise keep the drawable of the
        // account it showed before.
        holder.brokerLogo.setImageResource(R.drawable.ic_logo_placeholder)
        BrokerApiClient.getInstance().loadBrokerLogo(account.broker?.id, BrokerLogoBinder(account, holder))
        // Both lambdas capture this bind's account, so a recycled holder reports the account it
        // now shows.
        holder.root.setOnClickListener { onSelect(account) }
        holder.remove.setOnClickListener { onDelete(account) }
    }

    override fun getItemCount(): Int = accounts.size
}
