/*
 * Fills a detail screen for the symbol named by the "symbol" argument. Metadata comes from the
 * matching store symbol, digits and volume limits from the store's quote, and swap values from the
 * symbol's swap profile. Per-day quote and trade sessions come from the arguments, with a full-day
 * default for each missing one. If the argument is missing or no store symbol matches, the method
 * returns early and the views keep their layout text. Each resume records this screen as the last
 * fragment.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import brarorex.nextgen.R
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.PreferencesManager

class QuoteDetailFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_detail, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val btnBack: ImageButton = view.findViewById(R.id.btn_back)
    // Set before the early returns, so back still works when there is no data to show.
    btnBack.setOnClickListener { requireActivity().onBackPressed() }
    // Pobierz symbol z argumentów
    val symbolName = arguments?.getString("symbol") ?: return

    // Pobierz dane ze store
    val store = Store.getInstance()
    // find returns the first symbol whose name matches exactly, or null.
    val symbolDetail = store.state.symbols.find { it.symbol == symbolName }
    // May be null even when the symbol exists; every quote-based field below then falls back as
    // described on those lines.
    val quote = store.state.getQuoteForSymbol(symbolName)
    if (symbolDetail == null) return
    val profile = symbolDetail.swap

    // Wypełnij widoki danymi
    view.findViewById<TextView>(R.id.tvSymbol)?.text = symbolDetail.symbol
    view.findViewById<TextView>(R.id.tvDescription)?.text = symbolDetail.desc
    // A null quote gives a null text, which the TextView shows as empty.
    view.findViewById<TextView>(R.id.tvDigits)?.text = quote?.digits?.toString()
    // %.0f rounds to no decimals, e.g. 100000.0 becomes "100000"; formatting uses the default
    // locale.
    view.findViewById<TextView>(R.id.tvContractSize)?.text =
      "%.0f".format(symbolDetail.contractSize)
    // String.format prints "null" for a null %f argument, so a missing quote shows the word null.
    // With two decimals a step of 0.01 may appear as "0,01" in locales using a comma separator.
    view.findViewById<TextView>(R.id.tvMinVolume)?.text =
      "%.2f".format(quote?.min_vol)
    view.findViewById<TextView>(R.id.tvMaxVolume)?.text = "%.0f".format(quote?.max_vol)
    view.findViewById<TextView>(R.id.tvStepVolume)?.text = "%.2f".format(quote?.step_vol)
    // A string template turns a null profile into the literal text "null".
    view.findViewById<TextView>(R.id.tvSwapType)?.text = "${profile?.type}"
    view.findViewById<TextView>(R.id.tvSwapDays)?.text = "${profile?.days}"
    view.findViewById<TextView>(R.id.tvSwapLong)?.text = "%.0f".format(profile?.long)
    view.findViewById<TextView>(R.id.tvSwapShort)?.text = "%.0f".format(profile?.short)
    // multi is read at indices 0 to 6, matching Sunday through Saturday, so it must hold at least
    // seven entries when the profile exists.
    view.findViewById<TextView>(R.id.tvSwapSun)?.text = "%.0f".format(profile?.multi?.get(0))
    view.findViewById<TextView>(R.id.tvSwapMon)?.text = "%.0f".format(profile?.multi?.get(1))
    view.findViewById<TextView>(R.id.tvSwapTue)?.text = "%.0f".format(profile?.multi?.get(2))
    view.findViewById<TextView>(R.id.tvSwapWed)?.text = "%.0f".format(profile?.multi?.get(3))
    view.findViewById<TextView>(R.id.tvSwapThu)?.text = "%.0f".format(profile?.multi?.get(4))
    view.findViewById<TextView>(R.id.tvSwapFri)?.text = "%.0f".format(profile?.multi?.get(5))
    view.findViewById<TextView>(R.id.tvSwapSat)?.text = "%.0f".format(profile?.multi?.get(6))

    // Arguments are known non-null here because the symbol lookup above returned otherwise. Any
    // absent day key shows the full-day span "00:00 - 23:59".
    view.findViewById<TextView>(R.id.tvQuoteSun)?.text = arguments?.getString("quoteSun")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvQuoteMon)?.text = arguments?.getString("quoteMon")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvQuoteTue)?.text = arguments?.getString("quoteTue")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvQuoteWed)?.text = arguments?.getString("quoteWed")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvQuoteThu)?.text = arguments?.getString("quoteThu")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvQuoteFri)?.text = arguments?.getString("quoteFri")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvQuoteSat)?.text = arguments?.getString("quoteSat")
      ?: "00:00 - 23:59"


    // Trade sessions follow the same per-day keys and full-day fallback as the quote sessions
    // above.
    view.findViewById<TextView>(R.id.tvTradeSun)?.text = arguments?.getString("tradeSun")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvTradeMon)?.text = arguments?.getString("tradeMon")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvTradeTue)?.text = arguments?.getString("tradeTue")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvTradeWed)?.text = arguments?.getString("tradeWed")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvTradeThu)?.text = arguments?.getString("tradeThu")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvTradeFri)?.text = arguments?.getString("tradeFri")
      ?: "00:00 - 23:59"
    view.findViewById<TextView>(R.id.tvTradeSat)?.text = arguments?.getString("tradeSat")
      ?: "00:00 - 23:59"

  }

  override fun onResume() {
    super.onResume()
    // Runs on each resume so the stored id tracks whichever screen was last brought to the front.
    PreferencesManager.getInstance().setLastFragment(R.id.detailFragment)
  }
}
