/*
 * Shows the details of one broker, looked up by the "broker_id" argument in the shared Store
 * state, and lets the user open its website or e-mail addresses. onViewCreated binds the views,
 * attaches the listeners, then resolves the broker, and pops back if there is none. The click
 * handlers read currentBroker when tapped and pass through openWebLink or openEmailLink to
 * startActivityOrToast.
 */
package brarorex.nextgen.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import brarorex.nextgen.R
import brarorex.nextgen.model.Broker
import brarorex.nextgen.states.Store

class BrokerInfoFragment : Fragment() {

    /**
     * The state is read once, in onViewCreated, so later store changes are not reflected on this
     * screen.
     */
    private val store = Store.getInstance()

    // UI Components
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var nameValue: TextView
    private lateinit var companyNameValue: TextView
    private lateinit var registrationCountryValue: TextView
    private lateinit var companyAddressValue: TextView
    private lateinit var websiteValue: TextView
    private lateinit var websiteContainer: LinearLayout
    private lateinit var contactEmailValue: TextView
    private lateinit var contactEmailContainer: LinearLayout
    private lateinit var complaintEmailValue: TextView
    private lateinit var complaintEmailContainer: LinearLayout
    private lateinit var statusValue: TextView
    private lateinit var typeValue: TextView
    private lateinit var parentContainer: LinearLayout
    private lateinit var parentValue: TextView

    /**
     * Stays null until onViewCreated finds a matching broker, and the click handlers skip their
     * work while it is null.
     */
    private var currentBroker: Broker? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_broker_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initViews must run before setupClickListeners and populateBrokerInfo, because reading a
        // lateinit field before it is assigned throws.
        initViews(view)
        setupClickListeners()

        // Get broker ID from arguments
        val brokerId = arguments?.getString("broker_id")
        // A missing argument and an id with no match both leave currentBroker null, which sends
        // the user back below.
        if (brokerId != null) {
            // Find broker in store
            currentBroker = store.getState().brokers.find { it.id == brokerId }
        }

        // If there is no broker, populateBrokerInfo is skipped entirely and the user is sent back.
        if (currentBroker != null) {
            populateBrokerInfo()
        } else {
            // If no broker found, navigate back
            findNavController().popBackStack()
        }
    }

    private fun initViews(view: View) {
        backButton = view.findViewById(R.id.btn_back)
        titleView = view.findViewById(R.id.title_text)
        nameValue = view.findViewById(R.id.name_value)
        companyNameValue = view.findViewById(R.id.company_name_value)
        registrationCountryValue = view.findViewById(R.id.registration_country_value)
        companyAddressValue = view.findViewById(R.id.company_address_value)
        websiteValue = view.findViewById(R.id.website_value)
        websiteContainer = view.findViewById(R.id.website_container)
        contactEmailValue = view.findViewById(R.id.contact_email_value)
        contactEmailContainer = view.findViewById(R.id.contact_email_container)
        complaintEmailValue = view.findViewById(R.id.complaint_email_value)
        complaintEmailContainer = view.findViewById(R.id.complaint_email_container)
        statusValue = view.findViewById(R.id.status_value)
        typeValue = view.findViewById(R.id.type_value)
        parentContainer = view.findViewById(R.id.parent_container)
        parentValue = view.findViewById(R.id.parent_value)
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener {
            findNavController().popBackStack()
        }

        websiteContainer.setOnClickListener {
            currentBroker?.let { broker ->
                openWebLink(broker.website)
            }
        }

        contactEmailContainer.setOnClickListener {
            currentBroker?.let { broker ->
                openEmailLink(broker.contactEmail)
            }
        }

        complaintEmailContainer.setOnClickListener {
            currentBroker?.let { broker ->
                openEmailLink(broker.complaintEmail)
            }
        }
    }

    private fun populateBrokerInfo() {
        // Each null text field shows "N/A". Type "main" or "slave" maps to a localized string, any
        // other type is shown raw, and a null type shows "N/A".
        currentBroker?.let { broker ->
            nameValue.text = broker.name ?: getString(R.string.unknown_broker)
            companyNameValue.text = broker.companyName ?: "N/A"
            registrationCountryValue.text = broker.registrationCountry ?: "N/A"
            companyAddressValue.text = broker.companyAddress ?: "N/A"

            // Website
            websiteValue.text = broker.website ?: "N/A"
            // setOnClickListener already made the container clickable, and this line runs after
            // it, so null or empty values end up not clickable. A blank value stays clickable, but
            // openWebLink ignores it.
            websiteContainer.isClickable = !broker.website.isNullOrEmpty()

            // Contact Email
            contactEmailValue.text = broker.contactEmail ?: "N/A"
            contactEmailContainer.isClickable = !broker.contactEmail.isNullOrEmpty()

            // Complaint Email
            complaintEmailValue.text = broker.complaintEmail ?: "N/A"
            complaintEmailContainer.isClickable = !broker.complaintEmail.isNullOrEmpty()

            // Status
            statusValue.text = if (broker.isSuspend) {
                getString(R.string.status_suspended)
            } else {
                getString(R.string.status_active)
            }

            // Type
            typeValue.text = when (broker.type) {
                "main" -> getString(R.string.type_main)
                "slave" -> getString(R.string.type_slave)
                else -> broker.type ?: "N/A"
            }
        }
    }

    private fun openWebLink(url: String?) {
        if (!url.isNullOrBlank()) {
            val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
                url
            } else {
                // Add https:// if no protocol specified
                "https://$url"
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(fullUrl)
            }
            startActivityOrToast(intent)
        }
    }

    private fun openEmailLink(email: String?) {
        if (!email.isNullOrBlank()) {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:$email")
            }
            startActivityOrToast(intent)
        }
    }

    /** A device with no app for the link (no browser or e-mail client) gets a toast, not a crash. */
    private fun startActivityOrToast(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The exception message, which may be null, is passed as the format argument of
            // error_occurred.
            Toast.makeText(requireContext(), getString(R.string.error_occurred, e.message), Toast.LENGTH_SHORT).show()
        }
    }
}
