/*
 * Keeps chart screen settings and WebView progress in a ViewModel, so they survive configuration
 * changes as plain mutable fields.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle

import androidx.lifecycle.ViewModel

/**
 * ViewModel holding chart fragment state.
 */
class ChartViewModel : ViewModel() {
    var loadedSymbol: String = ""
    var loadedInterval: Int = 60
    var currentTheme: String = "dark"
    var volume: Double = 0.01
    var isTradeControlsVisible: Boolean = false // Trading buttons visibility
    var webViewInitialized: Boolean = false

    var webViewState: Bundle? = null // To hold WebView state
    var lastHistorySize: Int = 0
    var lastRealtimeRefresh: Long = 0L
    var prepareUrl: String = ""
    var timezone: Int = 1

    /**
     * Releases the saved WebView bundle when the ViewModel is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        webViewState = null
    }
}
