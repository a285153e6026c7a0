/*
 * Shows an about screen with the current account's broker logo, the broker name and the app
 * version, plus a back button. When the view is created, each of the three views is filled by its
 * own helper, each reading the broker from the shared Store singleton or the hosting activity.
 * Every time the fragment resumes, it writes its own destination id into PreferencesManager as the
 * last fragment shown.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.network.BrokerApiClient
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.PreferencesManager

class AboutFragment : Fragment() {

    companion object {
        private const val TAG = "AboutFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val aboutLogo = view.findViewById<ImageView>(R.id.about_logo)
        val aboutTitle = view.findViewById<TextView>(R.id.about_title)
        val aboutVersion = view.findViewById<TextView>(R.id.about_version)
        val backButton = view.findViewById<Button>(R.id.about_back_button)

        loadBrokerLogo(aboutLogo)
        loadTitleText(aboutTitle)
        loadVersionText(aboutVersion)

        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        PreferencesManager.getInstance().lastFragment = R.id.aboutFragment
    }

    /**
     * With no current account or broker, the !! throws before any request, the catch logs it and
     * the logo view keeps its layout default. Otherwise, once the client's callback runs, the logo
     * is read back from savedLogos under the broker id rather than passed in.
     */
    private fun loadBrokerLogo(imageView: ImageView) {
        try {
            val broker = Store.getInstance().state.currentAccount?.broker
            BrokerApiClient.getInstance().loadBrokerLogo(broker!!.id) {
                val logoBitmap = Store.getInstance().state.savedLogos[broker.id]

                // A missing or recycled bitmap falls back to the placeholder, since a recycled
                // bitmap cannot be drawn.
                if (logoBitmap != null && !logoBitmap.isRecycled) {
                    imageView.setImageBitmap(logoBitmap)
                } else {
                    imageView.setImageResource(R.drawable.ic_logo_placeholder)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in loadBrokerLogo: ${e.message}", e)
        }
    }

    private fun loadTitleText(textView: TextView) {
        try {
            val broker = Store.getInstance().state.currentAccount?.broker
            // The id check also makes broker non-null below, so a broker with a null id leaves the
            // title untouched.
            if (broker?.id == null) {
                Log.w(TAG, "Broker information not available")
                return
            }
            textView.text = broker.name
        } catch (e: Exception) {
            Log.e(TAG, "Error in loadTitleText: ${e.message}", e)
        }
    }

    private fun loadVersionText(textView: TextView) {
        // The cast assumes the fragment is hosted by MainActivity and attached.
        val mainActivity = activity as MainActivity
        val currentVersion = mainActivity.getCurrentAppVersion()
        // The label and the version are joined with one space, so a version of 2.1 shows as the
        // label followed by " 2.1".
        textView.text = "${getString(R.string.app_version)} $currentVersion"
    }
}
