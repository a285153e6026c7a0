/*
 * Shows a daily journal: the title carries today's date and the body starts with the journal text
 * from the shared store. The copy button puts whatever text is on screen onto the clipboard. The
 * date button lists saved daily log files, and picking one swaps the title and body to that file.
 * Closing hands navigation to the hosting MainActivity, and each resume records this screen as the
 * last fragment.
 */
package brarorex.nextgen.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

class JournalFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_journal, container, false)
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, not only the first, so the stored id always reflects the screen most
    // recently brought to the front.
    PreferencesManager.getInstance().setLastFragment(R.id.journalFragment)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val tvLogTitle: TextView = view.findViewById(R.id.tv_log_title)
    val tvLogContent: TextView = view.findViewById(R.id.tv_log_content)
    val btnCopy: Button = view.findViewById(R.id.btn_copy)

    val today = DateFormatter.formatNowWithPattern("dd-MM-yyyy")
    tvLogTitle.text = getString(R.string.date_log_label, today)
    // Read once when the view is built, so later changes to the store's journal text do not show
    // until the view is recreated.
    tvLogContent.text = Store.getInstance().state.journalText

    btnCopy.setOnClickListener {
      val clipboard =
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // Copies the TextView's current text, so after a file is picked from the popup this copies
      // that file's contents, not the store's journal.
      clipboard.setPrimaryClip(
        ClipData.newPlainText("journal", tvLogContent.text)
      )
      Toast.makeText(
        requireContext(), getString(R.string.log_copied), Toast.LENGTH_LONG
      ).show()
    }

    val btnClose: ImageButton =
      view.findViewById(R.id.btn_close_symbol_select)
    btnClose.setOnClickListener { _ ->
      (activity as MainActivity).navigateFromOtherToTab(R.id.quotesFragment)
    }

    val btnSelectDate = view.findViewById<ImageButton>(R.id.btn_select_date)

    btnSelectDate.setOnClickListener { anchor ->
      val popup = PopupMenu(requireContext(), anchor)
      // getExternalFilesDir can return null when shared storage is unavailable; the null chain
      // then yields an empty list and the popup opens with no items.
      val documentsDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
      // Daily log files named dd-MM-yyyy.txt, newest first
      val logFiles = documentsDir?.listFiles { _, name ->
        name.matches(Regex("\\d{2}-\\d{2}-\\d{4}\\.txt"))
      }?.sortedByDescending { it.lastModified() } ?: listOf()

      // Each item id is its index in the sorted list, which the click listener uses to find the
      // chosen file again.
      logFiles.forEachIndexed { index, file ->
        popup.menu.add(0, index, index, file.name)
      }

      popup.setOnMenuItemClickListener { item ->
        val selectedFile = logFiles[item.itemId]
        tvLogTitle.text = "Log for: ${selectedFile.name}"
        // Reads the whole file into memory as UTF-8.
        tvLogContent.text = selectedFile.readText()
        true
      }

      popup.show()
    }
  }
}
