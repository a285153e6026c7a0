/*
 * Shows the cached logo of an account's broker in a list row: when invoked it reads the logo saved
 * in the shared store under the broker id and posts the image change to the logo view.
 */
package brarorex.nextgen.ui.adapter

import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.states.Store

internal class BrokerLogoBinder(
    private val account: Account,
    private val holder: AccountListAdapter.LoginViewHolder
) : () -> Unit {
    override fun invoke() {
        val state = Store.getInstance().state
        val saved = state.savedLogos
        val bitmap = saved[account.broker?.id]
        holder.brokerLogo.post {
            // A recycled bitmap cannot be drawn, so it is treated like a missing logo and the
            // placeholder is shown.
            if (bitmap != null && !bitmap.isRecycled) {
                holder.brokerLogo.setImageBitmap(bitmap)
            } else {
                holder.brokerLogo.setImageResource(R.drawable.ic_logo_placeholder)
            }
        }
    }
}
