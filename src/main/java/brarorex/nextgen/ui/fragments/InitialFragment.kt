package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import brarorex.nextgen.R

/** The start screen when nobody is logged in: open a demo account or log in to an existing one. */
class InitialFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_initial, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.option_demo).setOnClickListener {
            findNavController().navigate(R.id.openDemoFragment)
        }
        view.findViewById<View>(R.id.option_existing).setOnClickListener {
            findNavController().navigate(R.id.action_initial_to_auth)
        }
    }
}
