package brarorex.nextgen.ui.fragments

import androidx.lifecycle.ViewModel

/**
 * ViewModel holding history fragment state: the tab, the period in server-time seconds (a toDate
 * of 0 or below is open-ended) and the sort.
 */
class HistoryViewModel : ViewModel() {
    var currentTab: Int = HistoryFragment.TAB_TRADES
    var fromDate: Long = 0L
    var toDate: Long = -1L
    var currentSortKey: String = "time"
    var isSortAsc: Boolean = false
}
