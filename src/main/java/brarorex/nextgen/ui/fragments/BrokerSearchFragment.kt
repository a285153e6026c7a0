/*
 * Fetches brokers through BrokerApiClient, keeps the full result in the shared Store, and shows a
 * filtered subset in a RecyclerView. onViewCreated binds the views and connects the search box to
 * filter. It then shows a loading overlay until the fetch callback swaps it for the list. filter
 * rebuilds the `filtered` list, which the adapter holds by reference, so each rebuild only needs
 * notifyDataSetChanged. Row buttons pass the broker id on to demo registration, login or info
 * screens.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.R
import brarorex.nextgen.model.Broker
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.Store

class BrokerSearchFragment : Fragment() {

    private val store: Store = Store.getInstance()

    private lateinit var backButton: TextView
    private lateinit var titleView: TextView
    private lateinit var searchInput: EditText
    private lateinit var list: RecyclerView
    private lateinit var loading: FrameLayout
    private lateinit var container: LinearLayout

    /**
     * Owned by the fragment and changed only in place; the adapter keeps this same instance, so a
     * clear-and-refill shows up after notifyDataSetChanged.
     */
    private val filtered = mutableListOf<Broker>()

    /**
     * Built with the fragment, before any view exists; the lambdas call findNavController only on
     * a click, when the view is attached. Register and login put the id under "selected_broker_id"
     * on the current back-stack entry before navigating, while info passes it as the "broker_id"
     * argument.
     */
    private val adapter = BrokerAdapter(
        items = filtered,
        onSelect = { },
        onRegister = { broker ->
            findNavController().currentBackStackEntry?.savedStateHandle?.set("selected_broker_id", broker.id)
            findNavController().navigate(R.id.openDemoFragment)
        },
        onLogin = { broker ->
            findNavController().currentBackStackEntry?.savedStateHandle?.set("selected_broker_id", broker.id)
            findNavController().navigate(R.id.loginFragment)
        },
        onInfo = { broker ->
            val bundle = Bundle().apply { putString("broker_id", broker.id) }
            findNavController().navigate(R.id.brokerInfoFragment, bundle)
        }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_broker_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backButton = view.findViewById(R.id.btn_back)
        titleView = view.findViewById(R.id.title_text)
        searchInput = view.findViewById(R.id.search_input)
        list = view.findViewById(R.id.broker_list)
        loading = view.findViewById(R.id.loading_progress)
        container = view.findViewById(R.id.broker_container)

        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        backButton.setOnClickListener { findNavController().popBackStack() }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filter(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // The argument is trimmed, so an all-space query is ignored. setText fires the watcher, so
        // filter runs here against whatever the Store already holds, before this fetch returns.
        val initial = arguments?.getString("initialQuery")?.trim().orEmpty()
        if (initial.isNotEmpty()) searchInput.setText(initial)

        loading.visibility = View.VISIBLE
        container.visibility = View.GONE

        val api = BrokerApiClient.getInstance()
        api.fetchBrokers(object : BrokerApiClient.BrokerCallback {
            override fun onBrokersFetched(brokers: List<Broker>) {
                // The callback can arrive after the fragment is detached, when requireActivity and
                // requireContext would throw, so the result is dropped then.
                if (!isAdded) return
                // Replaces the Store contents instead of appending, so repeated fetches leave no
                // duplicates for other Store readers.
                store.state.brokers.clear()
                store.state.brokers.addAll(brokers)
                filtered.clear()
                loading.visibility = View.GONE
                container.visibility = View.VISIBLE
                filter(searchInput.text?.toString().orEmpty())
                requireActivity().runOnUiThread { adapter.notifyDataSetChanged() }
            }

            // On failure the list is still revealed, with whatever filter already put there, and
            // the message falls back to a fixed text when the exception has none.
            override fun onBrokersFetchFailed(e: Exception) {
                if (!isAdded) return
                loading.visibility = View.GONE
                container.visibility = View.VISIBLE
                Toast.makeText(requireContext(), e.message ?: "Failed to load brokers", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Yields at most one row: the first Store broker whose name contains "Dinami",
     * case-sensitively. A null name gives null, which is not true, so it is skipped. For example,
     * names ["Acme", "Dinami Broker", "Dinami Pro"] leave only "Dinami Broker", and an empty Store
     * leaves an empty list.
     */
    private fun filter(q: String) {
        filtered.clear()
        // Filter: only Dinami Broker in search
        val dinami = store.state.brokers.firstOrNull { it.name?.contains("Dinami") == true }
        if (dinami != null) {
            filtered.add(dinami)
        }
        adapter.notifyDataSetChanged()
    }

    private class BrokerAdapter(
        private val items: List<Broker>,
        private val onSelect: (Broker) -> Unit,
        private val onRegister: (Broker) -> Unit,
        private val onLogin: (Broker) -> Unit,
        private val onInfo: (Broker) -> Unit
    ) : RecyclerView.Adapter<BrokerAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.broker_logo)
            val name: TextView = v.findViewById(R.id.broker_name)
            val btnRegister: TextView = v.findViewById(R.id.btn_register)
            val btnLogin: TextView = v.findViewById(R.id.btn_login)
            val info: ImageButton = v.findViewById(R.id.info_button)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_broker_row, parent, false)
            return VH(v)
        }

        /**
         * The placeholder is set on every bind so a recycled row never shows the previous broker's
         * logo. The tag records which broker id the row currently shows.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val broker = items[position]
            holder.name.text = broker.name ?: ""
            holder.logo.setImageResource(R.drawable.ic_logo_placeholder)
            holder.logo.tag = broker.id
            holder.itemView.setOnClickListener { onSelect(broker) }
            holder.btnRegister.setOnClickListener { onRegister(broker) }
            holder.btnLogin.setOnClickListener { onLogin(broker) }
            holder.info.setOnClickListener { onInfo(broker) }

            // Once loaded, show the stored logo if the row still belongs to this broker
            BrokerApiClient.getInstance().loadBrokerLogo(broker.id) {
                // The bitmap is read from Store.savedLogos, not from the callback, so nothing is
                // drawn if the load stored no entry for this id.
                val logoBmp = Store.getInstance().state.savedLogos[broker.id]
                if (logoBmp != null) {
                    // Posted to the view's thread, and checked against the tag because the holder
                    // may have been rebound to another broker before the load finished.
                    holder.logo.post {
                        if (holder.logo.tag == broker.id) holder.logo.setImageBitmap(logoBmp)
                    }
                }
            }
        }

        /**
         * Reads the shared list live, so the count matches whatever filter last built.
         */
        override fun getItemCount(): Int = items.size
    }
}
