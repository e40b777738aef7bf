package eu.tordedex.applifit.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import eu.tordedex.applifit.R
import eu.tordedex.applifit.activities.BaseActivity

/**
 * Connection dialog, shown while no band is connected. Showing it starts the scan; the activity
 * dismisses it once the connected device has named itself "Wristband".
 */
class BLEConnectFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ble_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).bleManagerRX.startScanAndReconnect()
    }

    companion object {
        @JvmStatic
        fun newInstance() = BLEConnectFragment()
    }
}
