package brarorex.nextgen.ui.fragments

import androidx.lifecycle.ViewModel

import brarorex.nextgen.model.Position

/**
 * ViewModel holding trade fragment state: which list tab is shown and the position whose sheet is
 * open.
 */
class TradeViewModel : ViewModel() {
    var isTradesTabSelected: Boolean = true
    var currentDetailPosition: Position? = null
}
