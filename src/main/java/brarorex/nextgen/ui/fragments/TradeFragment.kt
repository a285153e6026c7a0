/*
 * Shows the account's open positions, pending orders and summary figures, and sends actions on
 * them to order screens or WebSocketManager requests. Store state is read at setup, and then a
 * subscription refreshes two in-place lists, both adapters and the summary on each change. A tab
 * flag in the activity-scoped TradeViewModel chooses between one row per position and one netted
 * row per symbol. Tapping a row opens a shared overlay sheet whose buttons are rewired for that
 * position or order. onViewCreated binds views, builds adapters, then subscribes, since each step
 * uses lateinit fields set by the one before.
 */
package brarorex.nextgen.ui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.PendingOrderAdapter
import brarorex.nextgen.ui.adapter.PositionAdapter
import brarorex.nextgen.util.PreferencesManager

/**
 * Trade screen displaying open positions, pending orders and the account
 * summary.
 */
class TradeFragment : Fragment() {

    /**
     * TAG labels the single debug log written when a pending-order delete is started.
     */
    companion object {
        private const val TAG = "TradeFragment"
    }
    /**
     * Scoped to the host activity, so isTradesTabSelected and currentDetailPosition outlive this
     * fragment's view and are reused when the view is rebuilt.
     */
    private lateinit var viewModel: TradeViewModel
    /**
     * Set in onViewCreated. While null, store-reading paths fall back to empty lists or return
     * early. The isConnected checks compare against true, so a null store counts as disconnected.
     */
    private var store: Store? = null
    /**
     * Null when the host is not a MainActivity. In that case each navigateFromTabToOther call is
     * skipped through the safe call, and no toast appears.
     */
    private var mainActivity: MainActivity? = null

    /**
     * Summary TextViews are bound in initializeViews and filled by updateAccountInfo. Being
     * nullable, writes to them are skipped through safe calls.
     */
    private var balanceValue: TextView? = null
    private var equityValue: TextView? = null
    private var creditValue: TextView? = null
    private var usedMarginValue: TextView? = null
    private var freeMarginValue: TextView? = null
    private var swapValue: TextView? = null
    private var marginLevelValue: TextView? = null
    private var floatingPlValue: TextView? = null
    /**
     * Both lists are shown or hidden by updateEmptyState according to whether their backing list
     * is empty.
     */
    private var positionsRecyclerView: RecyclerView? = null
    private var pendingOrdersRecyclerView: RecyclerView? = null
    private var pendingOrdersHeader: TextView? = null
    /**
     * Visible only while both displayed lists are empty.
     */
    private var emptyStateContainer: LinearLayout? = null
    
    // Custom bottom sheet components
    private lateinit var positionDetailOverlayContainer: FrameLayout
    /**
     * These lateinit views form the shared detail sheet. They are bound in initializeViews, so
     * touching them before onViewCreated throws UninitializedPropertyAccessException.
     */
    private lateinit var overlayBackground: View
    private lateinit var positionDetailBottomSheet: LinearLayout
    private lateinit var bsPositionTitle: TextView
    private lateinit var bsBtnClose: Button
    private lateinit var bsBtnChart: Button
    private lateinit var bsBtnCloseHedge: Button
    private lateinit var bsBtnCloseAll: Button
    private lateinit var bsBtnCloseAllProfitable: Button
    private lateinit var bsBtnCloseAllLoss: Button
    private lateinit var bsBtnModify: Button
    private lateinit var bsBtnNewOrder: Button
    /**
     * Created in setupRecyclerView over the two lists below. The store callback and tab switching
     * both call them, so they must exist before subscribeToState or setToolbarTabButtons runs.
     */
    private lateinit var positionAdapter: PositionAdapter
    private lateinit var pendingOrderAdapter: PendingOrderAdapter
    /**
     * Supplied from outside through setToolbarTabButtons. Both stay null until then, and
     * selectTradeTab styles them only if present.
     */
    private var toolbarTabTrades: Button? = null
    private var toolbarTabNetTrades: Button? = null
    /**
     * These rows are hidden by updateAccountInfo when credit or the summed swap is exactly 0.0.
     */
    private lateinit var creditLinearLayout: LinearLayout
    private lateinit var swapLinearLayout: LinearLayout

    /**
     * The lists on screen: openPositions holds either raw store positions or per-symbol net rows,
     * depending on the tab. After setupRecyclerView both are edited in place, so the instances
     * handed to the adapters stay the ones this fragment updates.
     */
    private var openPositions: MutableList<Position> = mutableListOf()
    private var pendingOrders: MutableList<Order> = mutableListOf()

    /**
     * Only the view model is obtained here; everything that needs views waits for onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize view model
        viewModel = ViewModelProvider(requireActivity()).get(TradeViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_trade, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetched on every view creation and held in the nullable field that all later reads go
        // through.
        store = Store.getInstance()
        mainActivity = activity as? MainActivity
        // Order matters. Views are bound first, setupRecyclerView builds the adapters those
        // lateinit fields require, and subscribeToState relies on both. The last two calls paint
        // the initial summary and tab styling from current state.
        initializeViews(view)
        setupRecyclerView()
        subscribeToState()
        updateAccountInfo()
        // Reapplies the tab saved in the view model. This rebuilds the position list a second
        // time, now also setting the adapter's tab flag.
        selectTradeTab(viewModel.isTradesTabSelected)
    }

    override fun onDestroyView() {
        // Ends the store subscription before the views go away, so the callback stops writing to
        // views and adapters of a destroyed view.
        unsubscribe?.invoke()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Save this fragment as the last active one
        PreferencesManager.getInstance().setLastFragment(R.id.tradeFragment)
    }

    private fun initializeViews(view: View) {
        balanceValue = view.findViewById(R.id.balance_value)
        equityValue = view.findViewById(R.id.equity_value)
        creditValue = view.findViewById(R.id.credit_value)
        usedMarginValue = view.findViewById(R.id.used_margin_value)
        freeMarginValue = view.findViewById(R.id.free_margin_value)
        swapValue = view.findViewById(R.id.swap_value)
        marginLevelValue = view.findViewById(R.id.margin_level_value)
        floatingPlValue = view.findViewById(R.id.floating_pl_value)
        positionsRecyclerView = view.findViewById(R.id.positions_recyclerview)
        pendingOrdersRecyclerView = view.findViewById(R.id.pending_orders_recyclerview)
        pendingOrdersHeader = view.findViewById(R.id.pending_orders_header)
        emptyStateContainer = view.findViewById(R.id.empty_state_container)
        
        // Initialize custom bottom sheet components
        positionDetailOverlayContainer = view.findViewById(R.id.position_detail_overlay_container)
        overlayBackground = view.findViewById(R.id.overlay_background)
        positionDetailBottomSheet = view.findViewById(R.id.position_detail_bottom_sheet)
        bsPositionTitle = view.findViewById(R.id.bs_position_title)
        bsBtnClose = view.findViewById(R.id.bs_btn_close)
        bsBtnChart = view.findViewById(R.id.bs_btn_chart)
        bsBtnCloseHedge = view.findViewById(R.id.bs_btn_close_hedge)
        bsBtnCloseAll = view.findViewById(R.id.bs_btn_close_all)
        bsBtnCloseAllProfitable = view.findViewById(R.id.bs_btn_close_all_profitable)
        bsBtnCloseAllLoss = view.findViewById(R.id.bs_btn_close_all_loss)
        bsBtnModify = view.findViewById(R.id.bs_btn_modify)
        bsBtnNewOrder = view.findViewById(R.id.bs_btn_new_order)
        creditLinearLayout = view.findViewById(R.id.credit_linear)
        swapLinearLayout = view.findViewById(R.id.swap_linear)
    }

    private fun setupRecyclerView() {
        // A snapshot of the store at setup; later changes arrive through subscribeToState. The
        // fields are reassigned here, before the adapters are built, so each adapter receives
        // these new list instances.
        openPositions = currentPositionsForDisplay().toMutableList()
        pendingOrders = store?.state?.pendingOrders?.toMutableList() ?: mutableListOf()
        // A row tap opens the detail sheet. onNetClick goes to the hedge dialog, which returns
        // early unless the net tab is active.
        positionAdapter = PositionAdapter(openPositions,
            onClick = { position -> showPositionContextMenu(position) },
            onNetClick = { netPos -> onNetTradeItemClick(netPos) }
        )
        pendingOrderAdapter = PendingOrderAdapter(pendingOrders) { order -> showPendingOrderContextMenu(order) }
        
        positionsRecyclerView?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = positionAdapter
        }
        pendingOrdersRecyclerView?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = pendingOrderAdapter
        }
        // Disable item animators
        positionsRecyclerView?.itemAnimator = null
        // With animators off, the full notifyDataSetChanged refreshes issued on every store update
        // redraw rows without change animations.
        pendingOrdersRecyclerView?.itemAnimator = null
        // Sets the initial visibility before any store callback arrives.
        updateEmptyState()
    }
    
    /** Connect toolbar tab buttons */
    fun setToolbarTabButtons(tradesButton: Button?, netTradesButton: Button?) {
        // Public entry for the host to hand in its toolbar buttons. It ends in selectTradeTab,
        // which touches positionAdapter and requireContext, so it must be called after
        // onViewCreated has run.
        toolbarTabTrades = tradesButton
        toolbarTabNetTrades = netTradesButton
        tradesButton?.setOnClickListener { selectTradeTab(true) }
        toolbarTabNetTrades?.setOnClickListener { selectTradeTab(false) }
        selectTradeTab(viewModel.isTradesTabSelected)
    }

    /**
     * Stores the chosen tab in the view model so it survives view recreation. It then restyles the
     * buttons: the active one gets tab_button and text_primary, and the other turns transparent
     * with text_secondary. Finally it rebuilds the list for that tab. Either button may be null;
     * only the list refresh is unconditional.
     */
    private fun selectTradeTab(isTradesTab: Boolean) {
        // Update state
        viewModel.isTradesTabSelected = isTradesTab

        // Update buttons UI
        if (isTradesTab) {
            toolbarTabTrades?.setBackgroundResource(R.drawable.tab_button)
            toolbarTabTrades?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            toolbarTabNetTrades?.setBackgroundResource(android.R.color.transparent)
            toolbarTabNetTrades?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
        } else {
            toolbarTabTrades?.setBackgroundResource(android.R.color.transparent)
            toolbarTabTrades?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            toolbarTabNetTrades?.setBackgroundResource(R.drawable.tab_button)
            toolbarTabNetTrades?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
        }

        // Refresh positions list for the selected mode
        onTradeTabChanged(isTradesTab)
    }

    /**
     * Rebuilds openPositions from the store for the given tab and pushes a full refresh. The
     * adapter flag is set first, so rows are bound for the right tab when notifyDataSetChanged
     * runs. currentPositionsForDisplay reads the view model flag rather than this parameter, and
     * selectTradeTab sets that flag before calling here.
     */
    private fun onTradeTabChanged(isTradesTab: Boolean) {
        // Tell the adapter which tab is active
        positionAdapter.isTradesTabSelected = isTradesTab
        // Rebuild list for display
        val display = currentPositionsForDisplay()
        openPositions.clear()
        openPositions.addAll(display)
        positionAdapter.notifyDataSetChanged()
        updateEmptyState()
    }

    /**
     * Recomputes the summary from store state instead of showing the account's equity, and returns
     * without touching any view when store or currentAccount is null. Example: balance 1000,
     * credit 50, profits summing to 20 and swaps to -5 give equity 1065. With margin 200, free
     * margin is 865 and margin level is 100*1065/200 = 532.5. Every figure is formatted with two
     * decimals in the default locale.
     */
    private fun updateAccountInfo() {
        val state = store?.state ?: return
        val account = state.currentAccount ?: return
        // Calculate floating P/L as the sum of currentProfit for all open positions
        var floatingPl = state.openPositions.sumOf { it.currentProfit }
        // Calculate swap as the sum of swap for all open positions
        val swap = state.openPositions.sumOf { it.swap }
        // Equity = balance + credit + floating P/L + swap
        var ntradeCalculatedEquity = account.balance +  account.credit + floatingPl + swap
        // Used margin comes straight from the account; only equity, free margin and margin level
        // are derived here.
        var usedMargin = account.margin
        var freeMargin = ntradeCalculatedEquity - usedMargin
        // Margin Level (%) = Equity / Used Margin * 100
        var ntradeCalculatedMarginLevel = if (usedMargin > 0.0) {
            // Margin level stays 0.0 whenever used margin is zero or negative, which avoids
            // dividing by zero.
            100.0 * ntradeCalculatedEquity / usedMargin
        } else {
            0.0
        }
        // Without displayed positions, show the account's own equity
        if (openPositions.isEmpty()) {
            // The override keys on the displayed list, not the store's. When nothing is listed,
            // the account's reported equity is shown and free margin equals it, while margin,
            // floating P/L and level are zeroed.
            ntradeCalculatedEquity = account.equity
            freeMargin = account.equity
            floatingPl = 0.0
            usedMargin = 0.0
            ntradeCalculatedMarginLevel = 0.0
        }
        balanceValue?.text = String.format("%.2f", account.balance)
        equityValue?.text = String.format("%.2f", ntradeCalculatedEquity)
        creditValue?.text = String.format("%.2f", account.credit)
        // Credit and swap rows hide only for exactly 0.0; a tiny nonzero sum still shows as 0.00.
        creditLinearLayout.visibility = if (account.credit == 0.0) View.GONE else View.VISIBLE
        usedMarginValue?.text = String.format("%.2f", usedMargin)
        freeMarginValue?.text = String.format("%.2f", freeMargin)
        swapValue?.text = String.format("%.2f", swap)
        swapLinearLayout.visibility = if (swap == 0.0) View.GONE else View.VISIBLE
        marginLevelValue?.text = String.format("%.2f", ntradeCalculatedMarginLevel)
        floatingPlValue?.text = String.format("%.2f", floatingPl)
        
        // Set color for floating P/L based on value
        floatingPlValue?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                when {
                    // Colour follows the sign of floating P/L after the empty-list override, so an
                    // empty list always shows black.
                    floatingPl > 0.0 -> R.color.primary_blue
                    floatingPl < 0.0 -> R.color.error_red
                    else -> R.color.black
                }
            )
        )
    }

    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    /**
     * Registers a store listener and keeps its return value for onDestroyView. The isAdded guard
     * drops callbacks once the fragment is detached. Positions are rebuilt for the current tab and
     * copied into the shared list only when the lists differ, and pending orders are handled the
     * same way. The summary and both adapters are then refreshed whether or not anything changed,
     * and the empty state is recomputed after either list changes.
     */
    private fun subscribeToState() {
        unsubscribe = store?.subscribe { newState ->
            if (!isAdded) return@subscribe
            // Net rows are rebuilt from the new state on each callback, since the tab may have
            // changed since the last one.
            val displayPositions = if (viewModel.isTradesTabSelected) newState.openPositions else aggregatePositionsBySymbol(newState.openPositions)
            // Uses List equality, which compares elements pairwise with Position.equals.
            if (displayPositions != openPositions) {
                openPositions.clear()
                openPositions.addAll(displayPositions)
                updateEmptyState()
            }
            // Update pending orders
            if (newState.pendingOrders != pendingOrders) {
                pendingOrders.clear()
                pendingOrders.addAll(newState.pendingOrders)
                updateEmptyState()
            }
            // Runs after the lists are updated, because updateAccountInfo checks openPositions for
            // its empty-list override.
            updateAccountInfo()
            positionAdapter.notifyDataSetChanged()
            pendingOrderAdapter.notifyDataSetChanged()
        }

    }

    /**
     * Derives visibility from the two displayed lists. Each list shows only when non-empty, and so
     * does the pending header. The empty-state container shows only when both are empty. Example:
     * no positions but one pending order hides the positions list and shows the pending list with
     * its header.
     */
    private fun updateEmptyState() {
        val hasPositions = openPositions.isNotEmpty()
        val hasPendingOrders = pendingOrders.isNotEmpty()
        
        if (hasPendingOrders) {
            pendingOrdersRecyclerView?.visibility = View.VISIBLE
            pendingOrdersHeader?.visibility = View.VISIBLE
        } else {
            pendingOrdersRecyclerView?.visibility = View.GONE
            pendingOrdersHeader?.visibility = View.GONE
        }
        
        if (hasPositions) {
            positionsRecyclerView?.visibility = View.VISIBLE
        } else {
            positionsRecyclerView?.visibility = View.GONE
        }
        
        if (!hasPositions && !hasPendingOrders) {
            emptyStateContainer?.visibility = View.VISIBLE
        } else {
            emptyStateContainer?.visibility = View.GONE
        }
    }

    /**
     * Fills the shared sheet for a position, records it in the view model as the detailed
     * position, and slides the sheet in. The buttons are shared with the pending-order sheet, so
     * the close and modify labels are reset here and every listener is reassigned to capture this
     * position. When disconnected, all eight action buttons are hidden, leaving only the title and
     * the tap-outside dismiss.
     */
    private fun showPositionContextMenu(position: Position) {
        viewModel.currentDetailPosition = position
        bsPositionTitle.text = position.getSymbol() ?: "Unknown"
        // Connectivity is sampled once when the sheet opens; the buttons do not change if it drops
        // while the sheet is visible.
        val isConnected = Store.getInstance().state.isConnected
        if (isConnected) {
            bsBtnClose.visibility = View.VISIBLE
            bsBtnClose.text = getString(R.string.close_position_text)
            bsBtnCloseHedge.visibility = View.VISIBLE
            bsBtnCloseAll.visibility = View.VISIBLE
            bsBtnCloseAllProfitable.visibility = View.VISIBLE
            bsBtnCloseAllLoss.visibility = View.VISIBLE
            bsBtnModify.visibility = View.VISIBLE
            bsBtnModify.text = getString(R.string.modify_position_text)
            bsBtnNewOrder.visibility = View.VISIBLE
            bsBtnChart.visibility = View.VISIBLE
        } else {
            bsBtnClose.visibility = View.GONE
            bsBtnCloseHedge.visibility = View.GONE
            bsBtnCloseAll.visibility = View.GONE
            bsBtnCloseAllProfitable.visibility = View.GONE
            bsBtnCloseAllLoss.visibility = View.GONE
            bsBtnModify.visibility = View.GONE
            bsBtnNewOrder.visibility = View.GONE
            bsBtnChart.visibility = View.GONE
        }
        // Each action runs first and then starts the slide-out. hidePositionDetail clears
        // currentDetailPosition only when that animation ends.
        bsBtnClose.setOnClickListener { onCloseClick(position); hidePositionDetail() }
        bsBtnCloseHedge.setOnClickListener { onCloseHedgeClick(position); hidePositionDetail() }
        bsBtnCloseAll.setOnClickListener { onCloseAllClick(); hidePositionDetail() }
        bsBtnCloseAllProfitable.setOnClickListener { onCloseAllProfitableClick(); hidePositionDetail() }
        bsBtnCloseAllLoss.setOnClickListener { onCloseAllLossClick(); hidePositionDetail() }
        bsBtnModify.setOnClickListener { onModifyClick(position); hidePositionDetail() }
        bsBtnNewOrder.setOnClickListener { onNewOrderClick(position); hidePositionDetail() }
        bsBtnChart.setOnClickListener { onChartClick(position); hidePositionDetail() }
        overlayBackground.setOnClickListener { hidePositionDetail() }
        positionDetailOverlayContainer.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up)
        // Overrides the animation resource's duration with 50 ms.
        animation.duration = 50
        positionDetailBottomSheet.startAnimation(animation)
    }
    
    /**
     * Reuses the same sheet for a pending order. The title comes from the order's symbol, close is
     * relabelled as delete, modify is relabelled for orders, and the hedge and close-all buttons
     * are hidden. currentDetailPosition is cleared because no position is shown. Listeners for the
     * four order actions are rebound to this order; the hidden buttons keep whatever listeners
     * were set last.
     */
    private fun showPendingOrderContextMenu(order: Order) {
        viewModel.currentDetailPosition = null
        bsPositionTitle.text = order.symbol ?: "Unknown"
        val isConnected = Store.getInstance().state.isConnected
        if (isConnected) {
            bsBtnClose.visibility = View.VISIBLE
            bsBtnClose.text = "Delete Order"
            bsBtnCloseHedge.visibility = View.GONE
            bsBtnCloseAll.visibility = View.GONE
            bsBtnCloseAllProfitable.visibility = View.GONE
            bsBtnCloseAllLoss.visibility = View.GONE
            bsBtnModify.visibility = View.VISIBLE
            bsBtnModify.text = "Modify Order"
            bsBtnNewOrder.visibility = View.VISIBLE
            bsBtnChart.visibility = View.VISIBLE
        } else {
            bsBtnClose.visibility = View.GONE
            bsBtnCloseHedge.visibility = View.GONE
            bsBtnCloseAll.visibility = View.GONE
            bsBtnCloseAllProfitable.visibility = View.GONE
            bsBtnCloseAllLoss.visibility = View.GONE
            bsBtnModify.visibility = View.GONE
            bsBtnNewOrder.visibility = View.GONE
        }
        bsBtnClose.setOnClickListener { onDeleteOrderClick(order); hidePositionDetail() }
        bsBtnModify.setOnClickListener { onModifyOrderClick(order); hidePositionDetail() }
        // A null symbol is passed as an empty string to the new-order screen.
        bsBtnNewOrder.setOnClickListener { onNewOrderClickForSymbol(order.symbol ?: ""); hidePositionDetail() }
        bsBtnChart.setOnClickListener { onChartClickForPendingOrder(order); hidePositionDetail() }
        overlayBackground.setOnClickListener { hidePositionDetail() }
        positionDetailOverlayContainer.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up)
        animation.duration = 50
        positionDetailBottomSheet.startAnimation(animation)
    }

    /**
     * Slides the sheet out over 50 ms. The overlay is hidden and currentDetailPosition cleared
     * only in onAnimationEnd, so the overlay keeps covering the screen until the animation
     * finishes.
     */
    private fun hidePositionDetail() {
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_down)
        animation.duration = 50
        
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                positionDetailOverlayContainer.visibility = View.GONE
                viewModel.currentDetailPosition = null
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        
        positionDetailBottomSheet.startAnimation(animation)
    }

    /**
     * Reads positions from the store, or an empty list when the store is null. On the trades tab
     * they are returned as is; otherwise they are netted per symbol. The choice keys on the view
     * model flag.
     */
    private fun currentPositionsForDisplay(): List<Position> {
        val base = store?.state?.openPositions ?: emptyList()
        return if (viewModel.isTradesTabSelected) base else aggregatePositionsBySymbol(base)
    }

    /**
     * Nets volume per symbol, with buys adding and sells subtracting. A 1.0 buy and a 0.3 sell
     * give 0.7, and a lone 0.5 sell gives -0.5, so the sign marks direction for
     * onNetTradeItemClick. Volume is rounded to four decimals to drop floating-point residue such
     * as 0.7000000000000001. Positions with a null symbol share the empty-string group, and rows
     * come back sorted by symbol.
     */
    private fun aggregatePositionsBySymbol(positions: List<Position>): List<Position> {
        val groups = positions.groupBy { it.getSymbol() ?: "" }
        val net = groups.map { (symbol, group) ->
            val netVolume = group.fold(0.0) { acc, p -> acc + if (p.isBuyPosition()) p.getVolume() else -p.getVolume() }
            // The negated String.hashCode of the symbol yields the same ticket for that symbol on
            // every rebuild.
            Position(
                ticket = -symbol.hashCode().toLong(), // synthetic ticket derived from the symbol
                symbol = symbol,
                modifyTimeUnix = null,
                volume = Math.round(netVolume * 10000) / 10000.0
            )
        }
        // Sorting by symbol keeps rows in a fixed order regardless of the order in the store.
        return net.sortedBy { it.getSymbol() }
    }

    /**
     * Offers to open an opposite order for a symbol's full net volume. It returns early on the
     * trades tab, for a null symbol, or for zero net volume, which shows a toast. Example: net
     * -0.5 gives volAbs 0.5, and the dialog offers BUY 0.50. Confirming sends orderType 0 with 0.5
     * lots, then opens the new-order screen for that symbol in one-click mode. Connectivity is
     * checked when the positive button is pressed.
     */
    private fun onNetTradeItemClick(netPos: Position) {
        // Act only when in Net Trade mode
        if (viewModel.isTradesTabSelected) return
        val symbol = netPos.getSymbol() ?: return
        val vol = netPos.getVolume()
        val volAbs = Math.abs(vol)
        // abs means only exactly zero is caught here. The four-decimal rounding in
        // aggregatePositionsBySymbol is what makes offsetting positions net to exactly 0.0.
        if (volAbs <= 0.0) {
            Toast.makeText(requireContext(), getString(R.string.no_net_volume_to_hedge), Toast.LENGTH_SHORT).show()
            return
        }
        val isBuy = vol > 0.0
        val oppositionLabel = if (isBuy) "SELL" else "BUY"
        // The dialog shows two decimals, while the request sends the unrounded volAbs.
        val formattedVolume = String.format("%.2f", volAbs)
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.hedge_volume_title))
            .setMessage(getString(R.string.hedge_volume_message, oppositionLabel, symbol, formattedVolume))
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(oppositionLabel) { dialog, _ ->
                if (store?.state?.isConnected == true) {
                    // Use WebSocketManager to create a new order
                    WebSocketManager.getInstance().createNewOrder(
                        symbol = symbol,
                        orderType = if (isBuy) 1 else 0, // 1=SELL, 0=BUY
                        volumeLots = volAbs
                    )
                    
                    // Navigation follows the request immediately, without waiting for a result.
                    // The flag is passed as the string "true", not a Boolean.
                    val navBundle = Bundle().apply {
                        putString("symbol", symbol)
                        putString("is_one_click", "true")
                    }
                    
                    // Navigate to NewOrderFragment
                    findNavController().navigate(R.id.newOrderFragment, navBundle)
                } else {
                    Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /**
     * Hands the parcelable position to the modify screen through MainActivity. Any exception
     * thrown during navigation is shown as a toast rather than propagated.
     */
    private fun onModifyClick(position: Position) {
        val args = Bundle().apply { putParcelable("position", position) }
        try {
            // Use MainActivity's specialized navigation method for tab-to-other navigation
            mainActivity?.navigateFromTabToOther(R.id.modifyPositionFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Same pattern as onModifyClick, under the "order" key, for the order modify screen.
     */
    private fun onModifyOrderClick(order: Order) {
        val args = Bundle().apply { putParcelable("order", order) }
        try {
            // Use MainActivity's specialized navigation method for tab-to-other navigation
            mainActivity?.navigateFromTabToOther(R.id.modifyOrderFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the close screen in normal mode. close_by_hedge false distinguishes it from
     * onCloseHedgeClick, which targets the same destination. No connectivity check is made here.
     */
    private fun onCloseClick(position: Position) {
        val args = Bundle().apply { 
            putParcelable("position", position)
            putBoolean("close_by_hedge", false)
        }
        try {
            // Use MainActivity's specialized navigation method for tab-to-other navigation
            mainActivity?.navigateFromTabToOther(R.id.closePositionFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Asks for confirmation, then sends a delete request carrying all the order's fields, with an
     * empty string for a null symbol. Connectivity is checked before the dialog is built, not
     * again when Delete is pressed. Afterwards the new-order screen opens in one-click mode for
     * the order's symbol, falling back to BTCUSD when it is null.
     */
    private fun onDeleteOrderClick(order: Order) {
        Log.d(TAG, "onDeleteOrderClick")
        if (store?.state?.isConnected == true) {
            AlertDialog.Builder(requireContext())
                .setTitle("Delete Order")
                .setMessage("Are you sure you want to delete this pending order?")
                .setPositiveButton("Delete") { _, _ -> 
                    WebSocketManager.getInstance().deleteOrder(
                        order.ticket,
                        order.type,
                        order.price,
                        order.sPrice,
                        order.sl,
                        order.tp,
                        order.volume,
                        order.symbol ?: ""
                    )
                    Toast.makeText(requireContext(), "Order deletion requested", Toast.LENGTH_SHORT).show() 
                    // Navigate to NewOrderFragment
                    val navBundle = Bundle().apply {
                        putString("symbol", order.symbol ?: "BTCUSD") // Pass the symbol of the deleted order
                        putString("is_one_click", "true")
                    }
                    findNavController().navigate(R.id.newOrderFragment, navBundle)
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the close screen in hedge mode, only when connected. The navigation is posted to the
     * view's queue, so it runs after the click handler returns, by which time hidePositionDetail
     * has started the slide-out. If the view is gone, nothing is posted.
     */
    private fun onCloseHedgeClick(position: Position) {
        if (store?.state?.isConnected == true) {
            val args = Bundle().apply { 
                putParcelable("position", position)
                putBoolean("close_by_hedge", true)
            }
            // Navigate to close position fragment with hedge mode
            view?.post {
                try {
                    // Use MainActivity's specialized navigation method for tab-to-other navigation
                    mainActivity?.navigateFromTabToOther(R.id.closePositionFragment, args)
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Navigates through the fragment's own NavController with the trade-to-chart action, passing
     * the symbol and an interval of 60. If navigate throws, the success toast is skipped and an
     * error toast with the exception message is shown instead.
     */
    private fun onChartClick(position: Position) {
        try {
            val args = Bundle().apply { 
                putString("symbol", position.getSymbol())
                putInt("interval", 60)
            }
            findNavController().navigate(R.id.action_trade_to_chart, args)
            Toast.makeText(requireContext(), getString(R.string.opening_chart_for_symbol, position.getSymbol()), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.error_opening_chart) + ": ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Called from the pending-order sheet, where only a symbol string is available; it may receive
     * an empty string.
     */
    private fun onNewOrderClickForSymbol(symbol: String) {
        val args = Bundle().apply { 
            putString("symbol", symbol)
        }
        try {
            // Use MainActivity's specialized navigation method for tab-to-other navigation
            mainActivity?.navigateFromTabToOther(R.id.newOrderFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Mirror of onChartClick that takes the symbol from a pending order; a null symbol is passed
     * on as null.
     */
    private fun onChartClickForPendingOrder(order: Order) {
        try {
            val args = Bundle().apply { 
                putString("symbol", order.symbol)
                putInt("interval", 60)
            }
            findNavController().navigate(R.id.action_trade_to_chart, args)
            Toast.makeText(requireContext(), getString(R.string.opening_chart_for_symbol, order.symbol), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.error_opening_chart) + ": ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Confirms first, then checks connectivity at the moment OK is pressed before requesting that
     * all positions close. It then opens the new-order screen for BTCUSD in one-click mode. The
     * dialog is built with create() so a show listener can restyle it.
     */
    private fun onCloseAllClick() {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.dialog_close_all))
            .setMessage(getString(R.string.close_all_confirmation))
            .setPositiveButton("OK") { _, _ ->
                if (store?.state?.isConnected == true) {
                    // Use WebSocketManager to close all positions
                    WebSocketManager.getInstance().closeAllPositions()
                    
                    // Navigate to NewOrderFragment with BTCUSD symbol and one-click flag
                    val navBundle = Bundle().apply {
                        // A fixed symbol for the screen shown after the bulk close, independent of
                        // which positions were closed.
                        putString("symbol", "BTCUSD")
                        putString("is_one_click", "true")
                    } 
                    findNavController().navigate(R.id.newOrderFragment, navBundle)
                } else {
                    Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .create()
        
        // Styling happens in the show listener because getButton returns null until the dialog has
        // been shown and its buttons created. The safe calls skip any view that is not found.
        dialog.setOnShowListener {
            // Set white background for buttons
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { button ->
                button.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { button ->
                button.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            // Set text color for title and message
            dialog.findViewById<TextView>(android.R.id.title)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            // Set white background for content area
            dialog.window?.decorView?.findViewById<View>(android.R.id.content)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        }
        
        dialog.show()
    }

    /**
     * Same flow as onCloseAllClick but for profitable positions. Here connectivity is checked
     * before the dialog opens, and a different disconnected message is used.
     */
    private fun onCloseAllProfitableClick() {
        if (store?.state?.isConnected == true) {
            val dialog = AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.dialog_close_all_profitable))
                .setMessage(getString(R.string.close_profitable_confirmation))
                .setPositiveButton("OK") { _, _ ->
                    // Use WebSocketManager to close all profitable positions
                    WebSocketManager.getInstance().closeAllProfitablePositions()
                    
                    // Navigate to NewOrderFragment with BTCUSD symbol and one-click flag
                    val navBundle = Bundle().apply {
                        putString("symbol", "BTCUSD")
                        putString("is_one_click", "true")
                    }
                    findNavController().navigate(R.id.newOrderFragment, navBundle)
                }
                .setNegativeButton("Cancel", null)
                .create()
            
            // Applies the same white styling as the close-all dialog once the buttons exist.
            dialog.setOnShowListener {
                // Set white background for buttons
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { button ->
                    button.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                    button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                }
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { button ->
                    button.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                    button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                }
                // Set text color for title and message
                dialog.findViewById<TextView>(android.R.id.title)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                // Set white background for content area
                dialog.window?.decorView?.findViewById<View>(android.R.id.content)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            
            dialog.show()
        } else {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loss counterpart of onCloseAllProfitableClick, with the same check-first order and dialog
     * styling.
     */
    private fun onCloseAllLossClick() {
        if (store?.state?.isConnected == true) {
            val dialog = AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.dialog_close_all_loss))
                .setMessage(getString(R.string.close_loss_confirmation))
                .setPositiveButton("OK") { _, _ ->
                    // Use WebSocketManager to close all loss positions
                    WebSocketManager.getInstance().closeAllLossPositions()
                    
                    // Navigate to NewOrderFragment with BTCUSD symbol and one-click flag
                    val navBundle = Bundle().apply {
                        putString("symbol", "BTCUSD")
                        putString("is_one_click", "true")
                    } 
                    findNavController().navigate(R.id.newOrderFragment, navBundle)
                }
                .setNegativeButton("Cancel", null)
                .create()
            
            dialog.setOnShowListener {
                // Set white background for buttons
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { button ->
                    button.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                    button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                }
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { button ->
                    button.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                    button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                }
                // Set text color for title and message
                dialog.findViewById<TextView>(android.R.id.title)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                // Set white background for content area
                dialog.window?.decorView?.findViewById<View>(android.R.id.content)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            
            dialog.show()
        } else {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the new-order screen for the position's symbol through MainActivity, without the
     * one-click flag that the bulk actions pass.
     */
    private fun onNewOrderClick(position: Position) {
        val args = Bundle().apply { 
            putString("symbol", position.getSymbol())
        }
        try {
            // Use MainActivity's specialized navigation method for tab-to-other navigation
            mainActivity?.navigateFromTabToOther(R.id.newOrderFragment, args)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.navigation_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
        }
    }
}
