/*
 * Base class for the app's activities that share one BLEManagerRX singleton. The bleManagerRX
 * property fetches the singleton, creating it on first use, and onPause drops any open connection,
 * so each activity must connect again after it resumes. The location permission and the Bluetooth
 * and location prompts are handled here with fixed request codes. Subclasses implement the
 * abstract callbacks for connection, read, write and notification events and for each command
 * reply.
 */
package eu.tordedex.applifit.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import eu.tordedex.applifit.BLEManager.BLEManagerRX

import java.text.ParseException

abstract class BaseActivity : RxAppCompatActivity(){
    private val TAG : String = "Base Activity Manager"

    /**
     * Callers pass this to requestBlePermissions; the answer comes back to
     * onRequestPermissionsResult with this code.
     */
    val BLE_PERMISSIONS_REQUEST = 228
    /**
     * The user's answer to the Bluetooth prompt comes back to onActivityResult with this code.
     */
    val REQUEST_ENABLE_BT = 227

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        // Reading bleManagerRX creates the manager if none exists yet, so even a pause with no
        // connection leaves an initialized manager behind; only a live connection is disconnected.
        if(bleManagerRX != null && bleManagerRX.isConnected())
            bleManagerRX.onDisconnect()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun hasBlePermissions() : Boolean
    {
        // Only ACCESS_FINE_LOCATION is checked; no other permission counts toward the result.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            return true
        }
        return false
    }

    fun requestBlePermissions(activity: Activity, requestCode: Int)
    {
        ActivityCompat.requestPermissions(activity, arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
    }

    /**
     * The getter runs on every access and reuses an existing instance. Otherwise it initializes
     * the manager with the application context, so the singleton never holds this activity. If
     * initialize leaves instance null, the !! throws.
     */
    val bleManagerRX : BLEManagerRX get()
    {
        if(BLEManagerRX.instance != null )
            return BLEManagerRX.instance!!

        BLEManagerRX.initialize(applicationContext);
        return BLEManagerRX.instance!!
    }

    public fun showEnableBluetoothDialog() {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    fun areLocationServicesEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // This returns true if either GPS or the network provider is on. Any exception from the
        // location manager is printed and treated as disabled.
        return try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    public fun showEnableLocationDialog() {

        val lm: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // This test is stricter than areLocationServicesEnabled: with GPS on and network off, the
        // dialog still shows. The provider queries above have no try/catch, so their exceptions
        // reach the caller.
        if(!gps_enabled || !network_enabled)
        {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Services de localisation d\u00e9sactiv\u00e9s");
            dialog.setMessage("SVP, activez les services de localisation et le GPS");
            dialog.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                val intent = Intent("android.settings.LOCATION_SOURCE_SETTINGS")
                startActivity(intent)
            })

            val finaldialog = dialog.create()
            // Tapping outside does not close the dialog; OK opens the location settings screen.
            finaldialog.setCanceledOnTouchOutside(false)
            finaldialog.show()
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // BLE inerface
    //
    //////////////////////////////////////////////////////////////////////////////

    abstract fun onConnectionEstablished();

    abstract fun onBleDisconnection()

    abstract fun setBLEManagerCurrentActivity()

    abstract fun onPrepared()

    /**
     * Write and read results arrive as separate success and failure callbacks, and each failure
     * carries its Throwable.
     */
    abstract fun onWriteSuccess()

    abstract fun onWriteFailure(throwable: Throwable)

    abstract fun onReadSuccess(bytes: ByteArray)

    abstract fun onReadFailure(throwable: Throwable)

    abstract fun onNotificationHasBeenSetUp()

    abstract fun onNotificationSetupFailure(throwable: Throwable)

    //////////////////////////////////////////////////////////////////////////////
    //
    // reply processing
    //
    //////////////////////////////////////////////////////////////////////////////

    @Throws(ParseException::class)
    abstract fun onGetActivityReply(bytes: ByteArray)
    /**
     * Each reply handler gets the bytes of its command's reply. Only onGetActivityReply is
     * declared to throw ParseException.
     */
    abstract fun onSetDateReply(bytes: ByteArray)
    abstract fun onSetGoalReply(bytes: ByteArray)
    abstract fun onSetProfileReply(bytes: ByteArray)
    abstract fun onSetSedentaryReply(bytes: ByteArray)
    abstract fun onSetAlarmReply(bytes: ByteArray)
    abstract fun onGetActivityCountReply(bytes: ByteArray)
    abstract fun onSetLostFlagReply(bytes: ByteArray)
    abstract fun onSetDayModeReply(bytes: ByteArray)
    abstract fun onGetHeartRateReply(bytes: ByteArray)

    abstract fun onGetZoonReply(bytes: ByteArray)

}
