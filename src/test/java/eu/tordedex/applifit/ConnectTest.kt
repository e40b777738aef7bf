/*
 * Checks how the main activity connects to the band objects created in each test. A band named
 * "Wristband" gets connected and the connection dialog dismissed, while other devices are
 * disconnected. Preconditions are covered as well: without BLE support the activity finishes, and
 * a denied location permission or location turned off each keep the band unconnected. The last
 * test calls the manager's failure handler directly with RxAndroidBle exceptions. It then reads
 * the ignore list, the count on the disconnect subject and the MAC saved in the session.
 */
package eu.tordedex.applifit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState.CONNECTED
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState.DISCONNECTED
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException
import com.polidea.rxandroidble2.exceptions.BleGattOperationType
import eu.tordedex.applifit.BLEManager.BLEManagerRX
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.fragments.BLEConnectFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import wristband.StandInBand

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    /**
     * Finds the dialog by the tag it is shown with. Null means it is not attached.
     */
    private fun connectionDialog(home: MainActivity) = home.supportFragmentManager.findFragmentByTag("fragment_ble_connect") as BLEConnectFragment?

    @Test
    fun theWristbandIsConnectedAndTheDialogDismissed() {
        val band = wristband(day(100))
        val home = startWith(band)
        assertEquals(CONNECTED, band.connectionState)
        assertEquals(band.macAddress, Session.getInstance().macAddress)
        assertNull(connectionDialog(home))
    }

    @Test
    fun anotherNameIsDroppedAndIgnoredAndTheScanGoesOn() {
        // This device is in range together with the target band, but only the band named
        // "Wristband" should end up connected.
        val named = StandInBand("Autre", "00:11:22:33:44:01")
        // Advertises no name and gives a device name of "Bracelet" instead.
        val unnamed = StandInBand(null, "00:11:22:33:44:02", deviceName = "Bracelet")
        val band = wristband(day(100))
        startWith(named, unnamed, band)
        assertEquals(DISCONNECTED, named.connectionState)
        assertEquals(DISCONNECTED, unnamed.connectionState)
        // Only the unnamed device goes into the ignore list. The named one is disconnected but not
        // ignored.
        assertEquals(listOf(unnamed.macAddress), BLEManagerRX.instance.listMacToIgnore)
        assertEquals(CONNECTED, band.connectionState)
        assertEquals(band.macAddress, Session.getInstance().macAddress)
    }

    @Test
    fun aDroppedConnectionBringsTheDialogBack() {
        val band = wristband(day(100))
        val home = startWith(band)
        // Ends the connection from the band's side. The looper is then drained so the manager can
        // react.
        band.drop()
        idle()
        assertEquals(DISCONNECTED, band.connectionState)
        assertTrue(connectionDialog(home)!!.dialog.isShowing)
    }

    @Test
    fun withoutBluetoothLowEnergyTheAppEnds() {
        // The before block runs after the phone is set up and before the activity is built, so the
        // feature flag is already off at launch.
        val home = startWith(wristband(day(100))) {
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        }
        assertTrue(home.isFinishing)
        assertEquals("Bluetooth low energy n'est pas supporté", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theLocationPermissionIsAskedBeforeTheScan() {
        val band = wristband(day(100))
        val home = startWith(band) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // The activity asks for the permission with its own request code, and the band stays
        // unconnected until the result arrives.
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(home.BLE_PERMISSIONS_REQUEST, request.requestCode)
        assertEquals(DISCONNECTED, band.connectionState)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The test delivers the permission result itself, after the permission has been granted,
        // and then drains the looper.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(CONNECTED, band.connectionState)
    }

    @Test
    fun withLocationOffTheUserIsAskedToTurnItOn() {
        val band = wristband(day(100))
        startWith(band) {
            val location = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            // Both the GPS and network providers are off. An alert dialog shows and the band stays
            // unconnected.
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(DISCONNECTED, band.connectionState)
    }

    @Test
    fun connectionFailures() {
        val timedOut = wristband(day(100))
        // With inRange false the band cannot connect at launch, so the manager starts with no
        // connection.
        startWith(timedOut) { timedOut.inRange = false }
        val manager = BLEManagerRX.instance
        var disconnections = 0
        // Counts emissions on the manager's disconnect trigger. Each retry made by
        // onConnectionFailure shows up as one emission.
        manager.disconnectTriggerSubject.subscribe { disconnections++ }
        // A saved MAC lets the state 133 case below show that it gets cleared.
        Session.getInstance().macAddress = "C4:7C:8D:6A:FF:01"

        // A GATT timeout gives the device up: it is ignored from then on, named or not, and another is looked for.
        timedOut.inRange = true
        // The failure handler acts on the manager's current MAC, so it is set to this band's MAC.
        manager.macAddress = timedOut.macAddress
        manager.onConnectionFailure(BleGattCallbackTimeoutException(null, BleGattOperationType.CONNECTION_STATE))
        idle()
        assertEquals(listOf(timedOut.macAddress), manager.listMacToIgnore)
        assertEquals(DISCONNECTED, timedOut.connectionState)
        // The timeout caused exactly one emission on the disconnect trigger.
        assertEquals(1, disconnections)

        // State 19: the band ended the connection, which is only reported.
        manager.onConnectionFailure(BleDisconnectedException("C4:7C:8D:6A:FF:01", 19))
        // The count is unchanged: state 19 makes no retry and leaves the saved MAC in place.
        assertEquals(1, disconnections)
        assertEquals("C4:7C:8D:6A:FF:01", Session.getInstance().macAddress)

        // State 133 forgets the saved band, then retries as any other state does.
        manager.onConnectionFailure(BleDisconnectedException("C4:7C:8D:6A:FF:01", 133))
        assertEquals(2, disconnections)
        // The saved MAC becomes an empty string, and the manager reports that it is not connected.
        assertEquals("", Session.getInstance().macAddress)
        assertFalse(manager.isConnected())
    }
}
