/*
 * Shows the current account's positions, orders and deals from the shared Store in three tabs,
 * each filtered to a chosen period and sorted by a chosen key, and can write the same selection
 * out as an HTML statement. The tab, the period bounds (epoch seconds) and the sort key and
 * direction live in an activity-scoped HistoryViewModel; the data lists live in the Store
 * singleton. Toolbar clicks arrive through onToolbarButtonClick and lead to download, sort or
 * period selection. A period change can ask the server for older history through WebSocketManager,
 * and a Store subscription re-renders the current tab when the state's lastResponseCode becomes 5.
 * Every render follows the same order: period filter, then sort, then adapter update, then the
 * summary figures.
 */
package brarorex.nextgen.ui.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlin.math.abs
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.Store
import brarorex.nextgen.ui.adapter.HistoryDealAdapter
import brarorex.nextgen.ui.adapter.HistoryOrderAdapter
import brarorex.nextgen.ui.adapter.HistoryPositionAdapter
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

/**
 * Implements MainActivity.ToolbarButtonListener, so the hosting activity asks it for its toolbar
 * buttons and forwards their clicks back by id.
 */
class HistoryFragment : Fragment(), MainActivity.ToolbarButtonListener {

    // === ViewModel ===
    private lateinit var viewModel: HistoryViewModel

    /**
     * View fields are bound in initializeViews on every onViewCreated and must not be read before
     * that runs; each rebuilt view replaces them.
     */
    private lateinit var listView: ListView
    private lateinit var emptyStateContainer: LinearLayout
    private lateinit var summaryContainer: LinearLayout
    private lateinit var fillsSummaryContainer: LinearLayout
    private lateinit var loadingBar: ProgressBar

    /**
     * Holds whichever of the three history adapters is on the list now; each display method reuses
     * it when its type matches the tab and replaces it otherwise.
     */
    private var adapter: BaseAdapter? = null

    // Store
    private lateinit var store: Store

    /**
     * The summary row shared by the trades and deals tabs; each of their summary methods writes
     * its own totals into these views.
     */
    private lateinit var textProfit: TextView
    private lateinit var textDeposit: TextView
    private lateinit var textWithdrawal: TextView
    private lateinit var textSwap: TextView
    private lateinit var textCommission: TextView
    private lateinit var textBalance: TextView

    /**
     * Counters shown only on the fills tab, where summaryContainer is hidden and
     * fillsSummaryContainer is shown.
     */
    private lateinit var textFilled: TextView
    private lateinit var textCanceled: TextView
    private lateinit var textTotalFills: TextView

    /**
     * Styled by updateTabButtonStyles to mark the active tab.
     */
    private lateinit var tabTrades: Button
    private lateinit var tabFills: Button
    private lateinit var tabDeals: Button

    companion object {
        /**
         * Ids handed to the activity in getToolbarButtons and matched again in
         * onToolbarButtonClick.
         */
        const val BUTTON_DOWNLOAD = 5
        const val BUTTON_SORT = 6
        const val BUTTON_FILTER = 7

        /**
         * Values kept in viewModel.currentTab; any other value renders nothing in
         * updateHistoryList and gives an empty sort menu.
         */
        const val TAB_TRADES = 0
        const val TAB_FILLS = 1
        const val TAB_DEALS = 2
    }

    // ----------------- Filter helpers

    /**
     * Whether the timestamp (seconds) lies in the selected period; a non-positive toDate means open-ended.
     */
    private fun isInRange(tsSec: Long): Boolean =
        tsSec in viewModel.fromDate..(viewModel.toDate.takeIf { it > 0 } ?: Long.MAX_VALUE)

    /**
     * Positions are matched by close time, so a trade opened before the period but closed inside
     * it is shown. Example: fromDate 1000 and toDate -1 give the range 1000..Long.MAX_VALUE, so a
     * timeClose of 0 falls outside it.
     */
    private fun filterPositionsByPeriod(list: List<Position>): List<Position> =
        list.filter { isInRange(it.timeClose) }

    /**
     * Orders and deals are matched by their own time field. Both bounds are inclusive.
     */
    private fun filterOrdersByPeriod(list: List<Order>): List<Order> =
        list.filter { isInRange(it.time) }

    private fun filterDealsByPeriod(list: List<Deal>): List<Deal> =
        list.filter { isInRange(it.time) }

    // ----------------- Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the tab, period and sort outlive the fragment's view. Any
        // other fragment that asks the same activity for HistoryViewModel gets the same instance.
        viewModel = ViewModelProvider(requireActivity()).get(HistoryViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fetched first because showTab and subscribeToState both read store.
        store = Store.getInstance()

        // The order matters: views must be bound before setupTabButtons wires them and before
        // showTab fills them.
        initializeViews(view)
        setupTabButtons()
        // One subscription per view; onDestroyView ends it.
        subscribeToState()

        // Restores the tab kept in the ViewModel. onResume renders again right after this, and may
        // first reset the period.
        showTab(viewModel.currentTab)
    }

    override fun onDestroyView() {
        // Ends the Store listener before the view goes, so it stops writing into the old view
        // fields.
        unsubscribe?.invoke()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Renders the current tab from the Store each time the screen comes back.
        showTab(viewModel.currentTab)

        // Records this destination in PreferencesManager as the last fragment shown.
        PreferencesManager.getInstance().setLastFragment(R.id.historyFragment)

        // Day boundaries are taken in the server time zone, not the device's, so that "today"
        // lines up with server timestamps.
        val serverTZ = DateFormatter.getServerTimeZone()

        // While the Store holds no positions, the period is reset to today in server time with an
        // open end. Example: at 14:30 server time, fromDate becomes that day's 00:00:00 in epoch
        // seconds.
        if (store.state.positions.isEmpty()) {
            val cals = Calendar.getInstance(serverTZ).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // Divided by 1000 because the filters and the server requests work in epoch seconds.
            viewModel.fromDate = cals.timeInMillis / 1000
            // A toDate of -1 makes isInRange treat the period as open-ended.
            viewModel.toDate = -1
        }

        // With no current account login, nothing is requested. The period and sort are set here
        // only while no period is set yet (fromDate 0), so a chosen period and sort stay when the
        // screen is shown again.
        store.state.currentAccount?.login?.let { login ->
            var historyFrom = store.state.historyEndTime

            // A historyEndTime of -1 means no loaded end is known yet, so the request starts at
            // the period's fromDate instead.
            if(store.state.historyEndTime == -1L) {
                historyFrom = viewModel.fromDate
            }

            // Nothing is requested while disconnected; the list then shows only what the Store
            // already holds.
            if(store.state.isConnected) {
                // Request history from the last loaded end time onwards
                WebSocketManager.getInstance()
                    .requestTradeHistory(login,historyFrom,-1)
            }

            if (viewModel.fromDate == 0L) {
                val nowSrv = Calendar.getInstance(serverTZ).apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                viewModel.fromDate = nowSrv.timeInMillis / 1000
                viewModel.toDate = -1

                // Newest first. The key "time" sorts positions by timeClose and sorts orders and
                // deals by time.
                viewModel.currentSortKey = "time"
                viewModel.isSortAsc = false
            }

            // The spinner follows the Store's loading flag. The Store subscription hides it once
            // lastResponseCode is 5.
            loadingBar.visibility = if (store.state.isHistoryLoading) View.VISIBLE else View.GONE
        }
    }

    private fun initializeViews(view: View) {
        listView = view.findViewById(R.id.history_listview)
        // A new view's ListView has no adapter yet: the display methods must build and set one.
        adapter = null
        emptyStateContainer = view.findViewById(R.id.empty_state_container)
        summaryContainer = view.findViewById(R.id.summary_container)
        fillsSummaryContainer = view.findViewById(R.id.fills_summary_container)
        loadingBar = view.findViewById(R.id.loading_bar)

        textProfit = view.findViewById(R.id.text_profit)
        textDeposit = view.findViewById(R.id.text_deposit)
        textWithdrawal = view.findViewById(R.id.text_withdrawal)
        textSwap = view.findViewById(R.id.text_swap)
        textCommission = view.findViewById(R.id.text_commission)
        textBalance = view.findViewById(R.id.text_balance)

        textFilled = view.findViewById(R.id.text_filled)
        textCanceled = view.findViewById(R.id.text_canceled)
        textTotalFills = view.findViewById(R.id.text_total_fills)

        tabTrades = view.findViewById(R.id.tab_trades)
        tabFills = view.findViewById(R.id.tab_fills)
        tabDeals = view.findViewById(R.id.tab_deals)

        // A single listener serves every tab: it looks inside the clicked row for the detail panel
        // id that belongs to the current tab's row layout.
        listView.setOnItemClickListener { _, view, _, _ ->
            // Ambil id of child sesuai tab
            val childId = when (viewModel.currentTab) {
                TAB_TRADES -> R.id.position_details
                TAB_FILLS  -> R.id.order_details
                TAB_DEALS  -> R.id.deal_details
                else       -> 0
            }

            // Toggle visibility panel detail
            if (childId != 0) {
                // findViewById returns null when the row has no child with that id, and the safe
                // calls then do nothing.
                val detail = view.findViewById<View>(childId)
                detail?.visibility =
                    if (detail?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
    }

    // ---------------- Toolbar

    override fun getToolbarButtons(): List<MainActivity.ToolbarButton> =
        listOf(
            MainActivity.ToolbarButton(
                BUTTON_DOWNLOAD,
                R.drawable.ic_download,
                getString(R.string.toolbar_download)
            ),
            MainActivity.ToolbarButton(
                BUTTON_SORT,
                R.drawable.ic_sort,
                getString(R.string.toolbar_sort)
            ),
            MainActivity.ToolbarButton(
                BUTTON_FILTER,
                R.drawable.ic_period_filter,
                getString(R.string.toolbar_filter)
            )
        )

    /**
     * Any id other than the three constants is ignored.
     */
    override fun onToolbarButtonClick(buttonId: Int) {
        when (buttonId) {
            BUTTON_DOWNLOAD -> downloadStatement()
            BUTTON_SORT -> showSortMenu()
            BUTTON_FILTER -> { showPeriodFilter() }
        }
    }

    // ---------------- Download & HTML (filtered by period)

    private fun downloadStatement() {
        // An exception from building, saving or opening the statement becomes a toast instead of a
        // crash.
        try {
            val account = store.state.currentAccount
            // With no current account there is nothing to report, so only a toast is shown.
            if (account == null) {
                Toast.makeText(requireContext(), getString(R.string.no_account_selected), Toast.LENGTH_SHORT).show()
                return
            }

            val html = generateStatementHTML(account)
            // The login also goes into the file name.
            val file = saveStatementHTML(html, account.login.toString())

            // A null file means saving failed; saveStatementHTML has shown the error.
            file?.let {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.statement_saved, it.absolutePath),
                    Toast.LENGTH_LONG
                ).show()
                openFile(it)
            }

        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                getString(R.string.error_downloading_statement, e.message ?: "Unknown"),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The statement uses the same period filter and sort as the list, so its figures match the
     * screen for the same selection.
     */
    private fun generateStatementHTML(account: Account): String {
        // Issuing date in the format DateFormatter produces for this pattern.
        val issuingDate = DateFormatter.formatNowWithPattern("yyyy-MM-dd HH:mm:ss")

        val brokerName = account.broker?.name ?: "Unknown"
        val accountLogin = account.login
        // The client name falls back from a non-empty clientName to name, and then to the login
        // number.
        val accountName = account.clientName?.takeIf { it.isNotEmpty() }
            ?: account.name
            ?: accountLogin

        // Read from the Store at call time; a sort key that a type's sorter does not know leaves
        // that list in Store order.
        val deals = sortedDeals(filterDealsByPeriod(store.state.deals))
        val positions = sortedPositions(filterPositionsByPeriod(store.state.positions))

        var totalProfit = 0.0
        var totalSwap = 0.0
        var totalCommission = 0.0
        positions.forEach { p ->
            totalProfit += p.profit
            totalSwap += p.swap
            totalCommission += p.commission
        }

        var totalDepositD = 0.0
        var totalWithdrawalD = 0.0
        // Only deals of type 2 count here: a zero or positive profit adds to deposits, and a
        // negative one adds to withdrawals, which stay negative until abs() in the table. Example:
        // profits 500, -200 and 100 give deposit 600.00 and withdraw 200.00.
        deals.forEach { d ->
            if (d.type == 2) {
                if (d.profit >= 0) totalDepositD += d.profit else totalWithdrawalD += d.profit
            }
        }

        // Equity includes floating profit and swap of open positions
        val openPositions = store.state.openPositions
        val openPL = openPositions.sumOf { it.currentProfit } + openPositions.sumOf { it.swap }
        // Example: balance 1000, credit 50, open profits 30 and -10 and a swap of -2 give equity
        // 1068.00.
        val statementEquity = account.balance + account.credit + openPL

        // One of the Profit and Loss cells is 0.00: a total of -75 shows 0.00 under Profit and
        // -75.00 under Loss. String.format uses the default locale, so the decimal separator
        // follows the device.
        var html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <style>
                    body { font-family: Arial, sans-serif; margin: 20px; }
                    h1 { color: #333; text-align: center; }
                    table { border-collapse: collapse; width: 100%; margin: 20px 0; }
                    th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }
                    th { background-color: #f2f2f2; font-weight: bold; }
                    .summary { margin: 20px 0; }
                    .summary-item { display: inline-block; margin-right: 30px; }
                    .positive { color: green; }
                    .negative { color: red; }
                </style>
            </head>
            <body>
                <h1>Trade History Report</h1>
                <div class="summary">
                    <p><strong>Client Name:</strong> $accountName</p>
                    <p><strong>Account Number:</strong> $accountLogin</p>
                    <p><strong>Broker:</strong> $brokerName</p>
                    <p><strong>Issuing Date:</strong> $issuingDate</p>
                </div>
                
                <h2>Summary</h2>
                <table>
                    <tr>
                        <th>Balance</th>
                        <th>Deposit</th>
                        <th>Withdraw</th>
                        <th>Equity</th>
                        <th>Profit</th>
                        <th>Loss</th>
                    </tr>
                    <tr>
                        <td>${String.format("%.2f", account.balance)}</td>
                        <td>${String.format("%.2f", totalDepositD)}</td>
                        <td>${String.format("%.2f", abs(totalWithdrawalD))}</td>
                        <td>${String.format("%.2f", statementEquity)}</td>
                        <td class="${if (totalProfit >= 0) "positive" else "negative"}">${String.format("%.2f", if (totalProfit >= 0) totalProfit else 0.0)}</td>
                        <td class="${if (totalProfit < 0) "negative" else "positive"}">${String.format("%.2f", if (totalProfit < 0) totalProfit else 0.0)}</td>
                    </tr>
                </table>
        """.trimIndent()

        // This check reads the unfiltered Store list, while the table rows come from the filtered
        // and sorted list.
        if (store.state.positions.isNotEmpty()) {
            html += "<h2>Closed Positions</h2>"
            html += generatePositionsTable(positions, isClosed = true)
        }
        // openPositions already retrieved above for equity calculation
        if (openPositions.isNotEmpty()) {
            // Open positions are listed in full, without the period filter or the sort.
            html += "<h2>Open Positions</h2>"
            html += generatePositionsTable(openPositions, isClosed = false)
        }

        html += "</body></html>"
        return html
    }

    /**
     * isClosed adds Close Time and Close Price columns and takes the open price from openPrice;
     * open rows take it from price instead.
     */
    private fun generatePositionsTable(
        positions: List<Position>,
        isClosed: Boolean = false
    ): String {
        var html = if (isClosed) {
            """
    <table>
        <tr>
            <th>Open Time</th>
            <th>Position</th>
            <th>Symbol</th>
            <th>Type</th>
            <th>Volume</th>
            <th>Open Price</th>
            <th>S/L</th>
            <th>T/P</th>
            <th>Close Time</th>
            <th>Close Price</th>
            <th>Commission</th>
            <th>Swap</th>
            <th>Profit</th>
        </tr>
            """.trimIndent()
        } else {
            """
    <table>
        <tr>
            <th>Open Time</th>
            <th>Position</th>
            <th>Symbol</th>
            <th>Type</th>
            <th>Volume</th>
            <th>Open Price</th>
            <th>S/L</th>
            <th>T/P</th>
            <th>Commission</th>
            <th>Swap</th>
            <th>Profit</th>
        </tr>
            """.trimIndent()
        }

        for (pos in positions) {
            // Zero profit is styled as positive.
            val profitClass = if (pos.profit >= 0) "positive" else "negative"

            // Format open time for display
            val openTime = try {
                // A formatting failure shows N/A instead of aborting the whole export.
                DateFormatter.formatDateWithPatternFromEpoch(
                    pos.time, "yyyy.MM.dd HH:mm:ss"
                )
            } catch (_: Exception) { "N/A" }

            val dig = pos.digits
            // Prices use the position's own digits. Example: digits 5 prints 1.1 as 1.10000.
            val openPrice = if (isClosed) "%.${dig}f".format(pos.openPrice) else "%.${dig}f".format(pos.price)
            // An S/L or T/P of zero or less prints "-".
            val sl = if (pos.sl > 0) "%.${dig}f".format(pos.sl) else "-"
            val tp = if (pos.tp > 0) "%.${dig}f".format(pos.tp) else "-"
            // Money values are fixed at two decimals, whatever the symbol's digits.
            val commission = String.format("%.2f", pos.commission)
            val swap = String.format("%.2f", pos.swap)
            val profit = String.format("%.2f", pos.profit)

            if (isClosed) {
                // Format close time for display
                val closeTime = if (pos.timeClose > 0) {
                    try {
                        DateFormatter.formatDateWithPatternFromEpoch(
                            pos.timeClose, "yyyy.MM.dd HH:mm:ss"
                        )
                    } catch (_: Exception) { "N/A" }
                } else "-"

                // A close price of zero or less prints "-".
                val closePrice = if (pos.closePrice > 0) "%.${dig}f".format(pos.closePrice) else "-"

                // The cell order must stay aligned with the header row built above for the same
                // isClosed value.
                html += """
                    <tr>
                        <td>$openTime</td>
                        <td>${pos.ticket}</td>
                        <td>${pos.symbol}</td>
                        <td>${pos.type}</td>
                        <td>${String.format("%.2f", pos.volume)}</td>
                        <td>$openPrice</td>
                        <td>$sl</td>
                        <td>$tp</td>
                        <td>$closeTime</td>
                        <td>$closePrice</td>
                        <td>$commission</td>
                        <td>$swap</td>
                        <td class="$profitClass">$profit</td>
                    </tr>
                """.trimIndent()
            } else {
                html += """
                    <tr>
                        <td>$openTime</td>
                        <td>${pos.ticket}</td>
                        <td>${pos.symbol}</td>
                        <td>${pos.type}</td>
                        <td>${String.format("%.2f", pos.volume)}</td>
                        <td>$openPrice</td>
                        <td>$sl</td>
                        <td>$tp</td>
                        <td>$commission</td>
                        <td>$swap</td>
                        <td class="$profitClass">$profit</td>
                    </tr>
                """.trimIndent()
            }
        }
        html += "</table>"
        return html
    }

    /**
     * Prices here are fixed at four decimals rather than per-symbol digits; state is printed as
     * stored.
     */
    private fun generateOrdersTable(orders: List<Order>): String {
        var html = """
        <table>
            <tr>
                <th>Symbol</th>
                <th>Type</th>
                <th>Volume</th>
                <th>Price</th>
                <th>State</th>
            </tr>
        """.trimIndent()

        // Each row is appended as its own string.
        for (ord in orders) {
            html += """
            <tr>
                <td>${ord.symbol}</td>
                <td>${ord.type}</td>
                <td>${String.format("%.2f", ord.volume)}</td>
                <td>${String.format("%.4f", ord.price)}</td>
                <td>${ord.state}</td>
            </tr>
            """.trimIndent()
        }
        html += "</table>"
        return html
    }

    /**
     * Same layout as the orders table, with profit coloured by sign (zero counts as positive).
     */
    private fun generateDealsTable(deals: List<Deal>): String {
        var html = """
        <table>
            <tr>
                <th>Symbol</th>
                <th>Type</th>
                <th>Volume</th>
                <th>Price</th>
                <th>Profit</th>
            </tr>
        """.trimIndent()

        for (deal in deals) {
            val profitClass = if (deal.profit >= 0) "positive" else "negative"
            html += """
            <tr>
                <td>${deal.symbol}</td>
                <td>${deal.type}</td>
                <td>${String.format("%.2f", deal.volume)}</td>
                <td>${String.format("%.4f", deal.price)}</td>
                <td class="$profitClass">${String.format("%.2f", deal.profit)}</td>
            </tr>
            """.trimIndent()
        }
        html += "</table>"
        return html
    }

    /**
     * Returns the written file, or null after printing the stack trace and showing a toast when
     * any step throws.
     */
    private fun saveStatementHTML(html: String, accountLogin: String): File? {
        return try {
            val timestamp =
                DateFormatter.formatNowWithPattern("yyyy_MM_dd_HH_mm_ss")
            // The name joins the login and a timestamp to the second, so a second save within the
            // same second reuses the name, and FileOutputStream overwrites that file.
            val filename = "braroRex_${accountLogin}_${timestamp}.html"

            val directory =
                requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            val file = File(directory, filename)
            // Creates the directory when it does not exist yet.
            file.parentFile?.mkdirs()

            // use closes the stream even when the write throws.
            FileOutputStream(file).use { writer ->
                writer.write(html.toByteArray(Charsets.UTF_8))
                writer.flush()
            }

            file
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), getString(R.string.error_downloading_statement, e.message ?: "Unknown"), Toast.LENGTH_LONG).show()
            null
        }
    }

    /**
     * The content URI comes from the FileProvider whose authority is the package name plus
     * ".fileprovider"; the read grant lets the receiving app open the file.
     */
    private fun shareFile(file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().packageName + ".fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/html"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Trade History Report")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // The chooser lets the user pick the receiving app each time.
            startActivity(Intent.createChooser(intent, "Share Report"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the report for viewing through the same FileProvider authority as shareFile.
     */
    private fun openFile(file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().packageName + ".fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "text/html")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets the viewer start in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            startActivity(Intent.createChooser(intent, "Open Report"))
        } catch (e: Exception) {
            // Failures, such as no app able to view HTML, are only printed.
            e.printStackTrace()
        }
    }

    // ---------------- SORT

    private fun showSortMenu() {
        // The option order for each tab must match the index mapping in handleSort; reordering one
        // without the other sorts by the wrong key.
        val options = when (viewModel.currentTab) {
            TAB_TRADES -> arrayOf(
                getString(R.string.symbol_option),
                getString(R.string.ticket_option),
                getString(R.string.type_option),
                getString(R.string.volume_option),
                getString(R.string.open_time_option),
                getString(R.string.close_time_option),
                getString(R.string.profit_option)
            )

            TAB_FILLS -> arrayOf(
                getString(R.string.symbol_option),
                getString(R.string.order_option),
                getString(R.string.type_option),
                getString(R.string.volume_option),
                getString(R.string.open_time_option),
                getString(R.string.state_option)
            )

            TAB_DEALS -> arrayOf(
                getString(R.string.symbol_option),
                getString(R.string.deal_option),
                getString(R.string.type_option),
                getString(R.string.volume_option),
                getString(R.string.open_time_option),
                getString(R.string.profit_option)
            )

            else -> emptyArray()
        }

        // A list dialog: tapping an item passes its index to handleSort and closes the dialog.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.sort_by_title))
            .setItems(options) { _, which -> handleSort(which) }
            .create()

        // Styling runs in the show listener because the dialog's views exist only once it is
        // shown; the safe calls skip any view that is not present.
        dialog.setOnShowListener {
            val posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            posButton?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }

            val negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negButton?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }

            val titleTv = dialog.findViewById<TextView>(android.R.id.title)
            titleTv?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))

            val msgTv = dialog.findViewById<TextView>(android.R.id.message)
            msgTv?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))

            val contentView = dialog.window?.decorView?.findViewById<View>(android.R.id.content)
            contentView?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        }

        dialog.show()
    }

    /**
     * The same index means different keys on different tabs. Example: index 4 is "openTime" on
     * trades but "time" on fills and deals, and "time" is close time on trades.
     */
    private fun handleSort(sortIndex: Int) {
        // Map index menu -> key + label
        val (key, label) = when (viewModel.currentTab) {
            TAB_TRADES -> when (sortIndex) {
                0 -> "symbol" to getString(R.string.symbol_option)
                1 -> "ticket" to getString(R.string.ticket_option)
                2 -> "type" to getString(R.string.type_option)
                3 -> "volume" to getString(R.string.volume_option)
                4 -> "openTime" to getString(R.string.open_time_option)
                5 -> "time" to getString(R.string.close_time_option)
                6 -> "profit" to getString(R.string.profit_option)
                else -> "" to ""
            }

            TAB_FILLS -> when (sortIndex) {
                0 -> "symbol" to getString(R.string.symbol_option)
                1 -> "ticket" to getString(R.string.order_option)
                2 -> "type" to getString(R.string.type_option)
                3 -> "volume" to getString(R.string.volume_option)
                4 -> "time" to getString(R.string.open_time_option)
                5 -> "state" to getString(R.string.state_option)
                else -> "" to ""
            }

            TAB_DEALS -> when (sortIndex) {
                0 -> "symbol" to getString(R.string.symbol_option)
                1 -> "ticket" to getString(R.string.deal_option)
                2 -> "type" to getString(R.string.type_option)
                3 -> "volume" to getString(R.string.volume_option)
                4 -> "time" to getString(R.string.open_time_option)
                5 -> "profit" to getString(R.string.profit_option)
                else -> "" to ""
            }

            else -> "" to ""
        }

        // An index outside the tab's cases yields an empty key and changes nothing.
        if (key.isEmpty()) return

        // Choosing the current key again flips the direction; a new key starts ascending. Example:
        // from "time" descending, choosing close time gives ascending, and choosing profit gives
        // profit ascending.
        if (viewModel.currentSortKey == key) {
            viewModel.isSortAsc = !viewModel.isSortAsc
        } else {
            viewModel.currentSortKey = key
            viewModel.isSortAsc = true
        }

        Toast.makeText(
            requireContext(),
            getString(R.string.sorted_by, label),
            Toast.LENGTH_SHORT
        ).show()

        // Re-renders from the Store only; no request is sent.
        updateHistoryList()
    }

    /**
     * currentSortKey is shared by all tabs, so a key this sorter does not know, such as "state",
     * leaves the list in Store order.
     */
    private fun sortedPositions(list: List<Position>): List<Position> {
        val key = viewModel.currentSortKey
        val cmp: Comparator<Position>? = when (key) {
            "symbol"   -> compareBy { it.symbol }
            "ticket"   -> compareBy { it.ticket }
            "type"     -> compareBy { it.type }
            "volume"   -> compareBy { it.volume }
            "openTime" -> compareBy { it.time }
            "time"     -> compareBy { it.timeClose }
            "profit"   -> compareBy { it.profit }
            else       -> null
        }
        if (cmp == null) return list
        // sortedWith is stable, so items with equal keys keep their Store order relative to each
        // other in either direction.
        return if (viewModel.isSortAsc) list.sortedWith(cmp) else list.sortedWith(cmp.reversed())
    }

    private fun sortedOrders(list: List<Order>): List<Order> {
        val key = viewModel.currentSortKey
        val cmp: Comparator<Order>? = when (key) {
            "symbol"   -> compareBy { it.symbol }
            "ticket"   -> compareBy { it.ticket }
            "type"     -> compareBy { it.type }
            "volume"   -> compareBy { it.volume }
            "time"     -> compareBy { it.time }
            "state"    -> compareBy { it.state }
            else       -> null
        }
        if (cmp == null) return list
        // Same direction rule as sortedPositions; "openTime" and "profit" are not known here.
        return if (viewModel.isSortAsc) list.sortedWith(cmp) else list.sortedWith(cmp.reversed())
    }

    private fun sortedDeals(list: List<Deal>): List<Deal> {
        val key = viewModel.currentSortKey
        val cmp: Comparator<Deal>? = when (key) {
            "symbol" -> compareBy { it.symbol }
            "ticket" -> compareBy { it.ticket }
            "type"   -> compareBy { it.type }
            "volume" -> compareBy { it.volume }
            "time"   -> compareBy { it.time }
            "profit" -> compareBy { it.profit }
            else     -> null
        }
        if (cmp == null) return list
        // "openTime" and "state" are not known here, so those keys leave deals in Store order.
        return if (viewModel.isSortAsc) list.sortedWith(cmp) else list.sortedWith(cmp.reversed())
    }

    // ---------------- FILTER

    private fun showPeriodFilter() {
        // The order must match the cases 0 to 5 in handlePeriodSelection.
        val periods = arrayOf(
            getString(R.string.today_option),
            getString(R.string.yesterday_option),
            getString(R.string.last_7_days_option),
            getString(R.string.last_30_days_option),
            getString(R.string.last_90_days_option),
            getString(R.string.custom_range_option)
        )

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.filter_by_period_title))
            .setItems(periods) { _, which -> handlePeriodSelection(which) }
            .create()

        // Same styling as the sort dialog, applied once the dialog is shown.
        dialog.setOnShowListener {
            val posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            posButton?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }

            val negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negButton?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }

            val titleTv = dialog.findViewById<TextView>(android.R.id.title)
            titleTv?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))

            val msgTv = dialog.findViewById<TextView>(android.R.id.message)
            msgTv?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))

            val contentView = dialog.window?.decorView?.findViewById<View>(android.R.id.content)
            contentView?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        }

        dialog.show()
    }

    /**
     * Sets the period in epoch seconds at server-time day boundaries; the custom range is set by
     * the pickers instead.
     */
    private fun handlePeriodSelection(which: Int) {
        val serverTZ = DateFormatter.getServerTimeZone()
        val todaySrv = Calendar.getInstance(serverTZ)

        // Local helpers that change the calendar they are called on and return it for chaining.
        fun Calendar.startOfDay(): Calendar {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            timeZone = serverTZ
            return this
        }
        fun Calendar.endOfDay(): Calendar {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
            timeZone = serverTZ
            return this
        }

        when (which) {
            0 -> { // Today
                // Changes todaySrv itself, which this case does not use again.
                todaySrv.startOfDay()
                viewModel.fromDate = todaySrv.timeInMillis / 1000
                viewModel.toDate = -1
            }
            1 -> { // Yesterday
                // Clones are needed so that shifting the date leaves todaySrv untouched for the
                // other bound.
                val yStart = ((todaySrv.clone() as Calendar).apply { timeZone = serverTZ; add(Calendar.DAY_OF_MONTH, -1) }).startOfDay()
                val yEnd = ((todaySrv.clone() as Calendar).apply { timeZone = serverTZ; add(Calendar.DAY_OF_MONTH, -1) }).endOfDay()
                viewModel.fromDate = yStart.timeInMillis / 1000
                // End of day 23:59:59.999 becomes ...:59 in seconds, and isInRange includes it.
                viewModel.toDate = yEnd.timeInMillis / 1000
            }
            2 -> { // Last 7 days
                // -6 days plus today makes seven calendar days. Example: on the 10th the period
                // starts on the 4th at 00:00.
                val from = ((todaySrv.clone() as Calendar).apply { timeZone = serverTZ; add(Calendar.DAY_OF_MONTH, -6) }).startOfDay()
                viewModel.fromDate = from.timeInMillis / 1000
                viewModel.toDate = -1
            }
            3 -> { // Last 30 days
                // -29 days plus today makes thirty calendar days, with an open end.
                val from = ((todaySrv.clone() as Calendar).apply { timeZone = serverTZ; add(Calendar.DAY_OF_MONTH, -29) }).startOfDay()
                viewModel.fromDate = from.timeInMillis / 1000
                viewModel.toDate = -1
            }
            4 -> { // Last 90 days
                // -89 days plus today makes ninety calendar days, with an open end.
                val from = ((todaySrv.clone() as Calendar).apply { timeZone = serverTZ; add(Calendar.DAY_OF_MONTH, -89) }).startOfDay()
                viewModel.fromDate = from.timeInMillis / 1000
                viewModel.toDate = -1
            }
            5 -> { showCustomDateRangePicker() }
        }
        // The custom range requests history once both dates are picked
        if (which != 5) {
            // The request comes first so the spinner shows; the list then renders what is loaded,
            // and renders again when the subscription sees response code 5.
            requestHistoryFromServer()
            updateHistoryList()
        }
    }

    /**
     * Asks only for history older than what is loaded: it sends a request when nothing is loaded
     * yet (historyStartTime -1) or when fromDate is before historyStartTime. Example: loaded from
     * 1000000, a fromDate of 900000 requests 900000 to 1000000.
     */
    private fun requestHistoryFromServer() {
        // Logs the chosen period and the loaded range.
        Log.d("HistoryFragment","${viewModel.fromDate}, ${viewModel.toDate}")
        Log.d("HistoryFragment","${store.state.historyStartTime}, ${store.state.historyEndTime}")

        if (store.state.historyStartTime == -1L || viewModel.fromDate < store.state.historyStartTime) {
            store.state.currentAccount?.login?.let { login ->
                val hFrom = if (store.state.historyStartTime == -1L || viewModel.fromDate < store.state.historyStartTime) {
                    viewModel.fromDate
                } else {
                    store.state.historyStartTime
                }
                // When nothing is loaded, hTo is -1, the same end value onResume sends.
                val hTo = store.state.historyStartTime
                WebSocketManager.getInstance().requestTradeHistory(login, hFrom, hTo)
                // Hidden again by the Store subscription.
                loadingBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Chains two date pickers: picking the start opens the end picker, and only the end pick sets
     * toDate and sends the request. Cancelling the second picker leaves the new fromDate with the
     * old toDate.
     */
    private fun showCustomDateRangePicker() {
        val serverTZ = DateFormatter.getServerTimeZone()
        // One calendar serves both pickers, so the end picker opens at the chosen start date.
        val cal = Calendar.getInstance(serverTZ)

        // Pick start date
        DatePickerDialog(
            requireContext(),
            { _, y, m, d ->
                cal.set(y, m, d, 0, 0, 0)
                // The milliseconds left from Calendar.getInstance are dropped by the division.
                viewModel.fromDate = cal.timeInMillis / 1000

                // Pick end date
                DatePickerDialog(
                    requireContext(),
                    android.R.style.Theme_Material_Light_Dialog,
                    { _, y2, m2, d2 ->
                        cal.set(y2, m2, d2, 23, 59, 59)
                        // The end day ends at 23:59:59, which isInRange includes.
                        viewModel.toDate = cal.timeInMillis / 1000

                        val fromStr = DateFormatter.formatDateWithPatternFromEpoch(viewModel.fromDate, "yyyy-MM-dd")
                        val toStr   = DateFormatter.formatDateWithPatternFromEpoch(viewModel.toDate, "yyyy-MM-dd")
                        // Shows the chosen range, formatted by DateFormatter from the stored
                        // seconds.
                        Toast.makeText(requireContext(), "Filter: $fromStr to $toStr", Toast.LENGTH_SHORT).show()

                        // Fetch first, then re-filter what's already in Store
                        requestHistoryFromServer()
                        updateHistoryList()
                    },
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
                ).show()
            },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // ---------------- Tabs

    private fun setupTabButtons() {
        // Each tab button stores its tab and re-renders.
        tabTrades.setOnClickListener { showTab(TAB_TRADES) }
        tabFills.setOnClickListener { showTab(TAB_FILLS) }
        tabDeals.setOnClickListener { showTab(TAB_DEALS) }
    }

    private fun showTab(tab: Int) {
        // Stored first because the styling and the list both read currentTab.
        viewModel.currentTab = tab
        updateTabButtonStyles()
        updateHistoryList()
    }

    /**
     * The active tab gets the drawable background and primary text colour; the others get a
     * transparent colour and secondary text.
     */
    private fun updateTabButtonStyles() {
        val activeBackground = R.drawable.tab_button
        val activeText = requireContext().getColor(R.color.text_primary)
        val inactiveBackground = requireContext().getColor(R.color.transparent)
        val inactiveText = requireContext().getColor(R.color.text_secondary)

        when (viewModel.currentTab) {
            TAB_TRADES -> {
                tabTrades.setBackgroundResource(activeBackground)
                tabTrades.setTextColor(activeText)
                tabFills.setBackgroundColor(inactiveBackground)
                tabFills.setTextColor(inactiveText)
                tabDeals.setBackgroundColor(inactiveBackground)
                tabDeals.setTextColor(inactiveText)
            }
            TAB_FILLS -> {
                tabTrades.setBackgroundColor(inactiveBackground)
                tabTrades.setTextColor(inactiveText)
                tabFills.setBackgroundResource(activeBackground)
                tabFills.setTextColor(activeText)
                tabDeals.setBackgroundColor(inactiveBackground)
                tabDeals.setTextColor(inactiveText)
            }
            TAB_DEALS -> {
                tabTrades.setBackgroundColor(inactiveBackground)
                tabTrades.setTextColor(inactiveText)
                tabFills.setBackgroundColor(inactiveBackground)
                tabFills.setTextColor(inactiveText)
                tabDeals.setBackgroundResource(activeBackground)
                tabDeals.setTextColor(activeText)
            }
        }
    }

    private fun updateHistoryList() {
        // Only renders what is already in the Store; no server request here.
        when (viewModel.currentTab) {
            // Every display method reads the current Store lists.
            TAB_TRADES -> displayPositions()
            TAB_FILLS  -> displayOrders()
            TAB_DEALS  -> displayDeals()
        }
    }

    /**
     * Filter, then sort, then show the empty state or the list; the summary is updated either way,
     * so an empty period shows zero profit.
     */
    private fun displayPositions() {
        val filtered = filterPositionsByPeriod(store.state.positions)
        val sorted = sortedPositions(filtered)

        if (sorted.isEmpty()) {
            emptyStateContainer.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            listView.visibility = View.VISIBLE

            // Reuses the adapter only when it is a HistoryPositionAdapter; after a tab switch the
            // cast fails, and a new adapter is built and set on the list.
            adapter = (adapter as? HistoryPositionAdapter)?.apply { updateData(sorted) }
                ?: HistoryPositionAdapter(sorted).also { listView.adapter = it }
        }

        // Trades use the money summary and hide the fill counters.
        summaryContainer.visibility = View.VISIBLE
        fillsSummaryContainer.visibility = View.GONE
        updateSummaryForPositions(sorted)
    }

    /**
     * Same flow as displayPositions, with the order adapter and the fill counters.
     */
    private fun displayOrders() {
        val filtered = filterOrdersByPeriod(store.state.orders)
        val sorted = sortedOrders(filtered)

        if (sorted.isEmpty()) {
            emptyStateContainer.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            listView.visibility = View.VISIBLE

            // Reused only when the current adapter is a HistoryOrderAdapter, otherwise built and
            // set anew.
            adapter = (adapter as? HistoryOrderAdapter)?.apply { updateData(sorted) }
                ?: HistoryOrderAdapter(sorted).also { listView.adapter = it }
        }

        summaryContainer.visibility = View.GONE
        fillsSummaryContainer.visibility = View.VISIBLE
        updateSummaryForOrders(sorted)
    }

    /**
     * Same flow again; deals share the money summary row with the trades tab.
     */
    private fun displayDeals() {
        val filtered = filterDealsByPeriod(store.state.deals)
        val sorted = sortedDeals(filtered)

        if (sorted.isEmpty()) {
            emptyStateContainer.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            listView.visibility = View.VISIBLE

            // Reused only when the current adapter is a HistoryDealAdapter, otherwise built and
            // set anew.
            adapter = (adapter as? HistoryDealAdapter)?.apply { updateData(sorted) }
                ?: HistoryDealAdapter(sorted).also { listView.adapter = it }
        }

        summaryContainer.visibility = View.VISIBLE
        fillsSummaryContainer.visibility = View.GONE
        updateSummaryForDeals(sorted)
    }

    /**
     * Profit, swap and commission come from the positions shown; deposits and withdrawals come
     * from the period's type 2 deals. Balance is the account's, or 0.00 when there is no account.
     */
    private fun updateSummaryForPositions(positions: List<Position>) {
        val dealsSrc = sortedDeals(filterDealsByPeriod(store.state.deals))
        val account = store.state.currentAccount

        val balance = account?.balance ?: 0.0

        var totalProfit = 0.0
        var totalSwap = 0.0
        var totalCommission = 0.0
        positions.forEach { pos ->
            totalProfit += pos.profit
            totalSwap += pos.swap
            totalCommission += pos.commission
        }

        var totalWithdrawal = 0.0
        var totalDeposit = 0.0
        dealsSrc.forEach { deal ->
            if (deal.type == 2) {
                // Unlike the HTML statement, withdrawals keep their sign here. Example: a deal
                // profit of -200 shows -200.00.
                if (deal.profit >= 0) totalDeposit += deal.profit else totalWithdrawal += deal.profit
            }
        }

        textProfit.text = String.format("%.2f", totalProfit)
        // Zero counts as profit and uses the blue colour.
        val profitColor = if (totalProfit >= 0)
            requireContext().getColor(R.color.primary_blue)
        else
            requireContext().getColor(R.color.error_red)
        textProfit.setTextColor(profitColor)

        textDeposit.text = String.format("%.2f", totalDeposit)
        textWithdrawal.text = String.format("%.2f", totalWithdrawal)
        textSwap.text = String.format("%.2f", totalSwap)
        textCommission.text = String.format("%.2f", totalCommission)
        textBalance.text = String.format("%.2f", balance)
    }

    /**
     * Orders whose state matches neither helper count toward neither figure, so the total can be
     * smaller than the list size.
     */
    private fun updateSummaryForOrders(orders: List<Order>) {
        val filled = orders.count { isFilledState(it.state) }
        val canceled = orders.count { isCanceledState(it.state) }
        val total = filled + canceled

        textFilled.text = filled.toString()
        textCanceled.text = canceled.toString()
        textTotalFills.text = total.toString()
    }

    /**
     * Profit comes from the period's positions, so it equals the trades tab figure; swap and
     * commission are summed over every shown deal of any type, and deposits and withdrawals over
     * type 2 deals only.
     */
    private fun updateSummaryForDeals(deals: List<Deal>) {
        val posSrc = sortedPositions(filterPositionsByPeriod(store.state.positions))
        val account = store.state.currentAccount

        val balance = account?.balance ?: 0.0

        var profit = 0.0
        posSrc.forEach { profit += it.profit }

        var withdrawal = 0.0
        var deposit = 0.0
        var swap = 0.0
        var comm = 0.0
        deals.forEach { d ->
            if (d.type == 2) {
                if (d.profit >= 0) deposit += d.profit else withdrawal += d.profit
            }
            swap += d.swap
            comm += d.commission
        }

        // Zero profit again uses the blue colour.
        textProfit.text = String.format("%.2f", profit)
        val profitColor = if (profit >= 0)
            requireContext().getColor(R.color.primary_blue)
        else
            requireContext().getColor(R.color.error_red)
        textProfit.setTextColor(profitColor)

        textDeposit.text = String.format("%.2f", deposit)
        textWithdrawal.text = String.format("%.2f", withdrawal)
        textSwap.text = String.format("%.2f", swap)
        textCommission.text = String.format("%.2f", comm)
        textBalance.text = String.format("%.2f", balance)
    }

    // ---------------- Order state helpers

    private fun isFilledState(s: String?): Boolean {
        // Null becomes an empty string, which matches nothing. The comparison ignores spaces and
        // case, and numeric states are compared as strings.
        val x = s?.trim()?.uppercase() ?: ""
        return x == "FILLED" ||
                x == "FILLED_PARTIALLY" ||
                x == "PARTIALLY_FILLED" ||
                x == "PARTIAL_FILL" ||
                x == "4" ||
                x == "10010" ||
                x == "10004" ||
                x == "10009"
    }

    private fun isCanceledState(s: String?): Boolean {
        // Same normalisation as isFilledState.
        val x = s?.trim()?.uppercase() ?: ""
        return x == "CANCELED" ||
                x == "CANCELLED" ||
                x == "EXPIRED" ||
                x == "REJECTED" ||
                x == "2" ||
                x == "10005" ||
                x == "10002" ||
                x == "10006"
    }

    /** Ends the store subscription that subscribeToState made; called when the view is destroyed. */
    private var unsubscribe: (() -> Unit)? = null

    private fun subscribeToState() {
        // Store listener. It does nothing once the fragment is no longer added; otherwise, when
        // lastResponseCode is 5, it re-renders the current tab and hides the spinner. Other codes
        // change nothing here.
        unsubscribe = store.subscribe { newState ->
            if (!isAdded) return@subscribe

            if (newState.lastResponseCode == 5) {
                updateHistoryList()
                loadingBar.visibility = View.GONE
            }

        }
    }
}
