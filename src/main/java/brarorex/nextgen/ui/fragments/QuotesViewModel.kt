package brarorex.nextgen.ui.fragments

import android.os.Bundle

import androidx.lifecycle.ViewModel

import brarorex.nextgen.model.Quote

/**
 * Quotes screen state scoped to the activity, so it outlives the fragment's view.
 */
class QuotesViewModel : ViewModel() {
    var oneClickEnabled: Boolean = false
    var searchQuery: String = ""
    var recyclerViewState: Bundle? = null
    var currentDetailQuote: Quote? = null
}
