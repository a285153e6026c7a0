package brarorex.nextgen.ui.fragments

import androidx.lifecycle.ViewModel

import java.util.Calendar

import brarorex.nextgen.util.DateFormatter

/**
 * ViewModel holding history fragment state: the tab, the period in server-time seconds (from
 * today's start at first; a toDate of 0 or below is open-ended) and the sort.
 */
class HistoryViewModel : ViewModel() {
    var currentTab: Int = 0
    var fromDate: Long = Calendar.getInstance(DateFormatter.getServerTimeZone()).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis / 1000
    var toDate: Long = -1L
    var currentSortKey: String = "time"
    var isSortAsc: Boolean = false
}
