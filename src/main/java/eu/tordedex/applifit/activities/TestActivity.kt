/*
 * Scans for BLE devices that advertise the name "Wristband", lists them, and lets the user connect
 * to one and exchange data through RxAndroidBle. The toggle button starts a filtered scan, and its
 * results flow into ScanResultsAdapter. Tapping a listed result either disconnects the current
 * device or opens a shared connection to the tapped one. That connection is kept in
 * connectionObservable, so read, write and notify calls reuse one link, and each does nothing
 * unless the device reports CONNECTED. Whether a scan is running is tracked only by whether
 * scanDisposable is non-null, and both the scan and the connection stop when the activity pauses.
 */
package eu.tordedex.applifit.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.polidea.rxandroidble2.scan.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
import com.polidea.rxandroidble2.scan.ScanSettings.SCAN_MODE_LOW_LATENCY
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import eu.tordedex.applifit.BLEManager.BLEManagerRX
import eu.tordedex.applifit.R
import eu.tordedex.applifit.adapters.ScanResultsAdapter
import eu.tordedex.applifit.util.HexString
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import eu.tordedex.applifit.wirstbandutils.SetWristDateTime

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_test.*

class TestActivity : RxAppCompatActivity() {

    // Taken from BLEManagerRX in onCreate; every scan starts from this client.
    private var rxBleClient: RxBleClient? = null
    private var resultsAdapter: ScanResultsAdapter? = null
    // Set when a scan subscribes and cleared by dispose() when the scan stream ends, so
    // isScanning() reads only its nullness.
    private var scanDisposable: Disposable? = null
    // Device from the last tapped scan result; isConnected() checks its connection state.
    private var bleDevice: RxBleDevice? = null
    // Shared connection stream built in onAdapterItemClick; read, write and notify subscribe to
    // it.
    private var connectionObservable: Observable<RxBleConnection>? = null
    // Each emission ends the current connection through takeUntil; the Boolean value itself is
    // never read.
    private val disconnectTriggerSubject = PublishSubject.create<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        rxBleClient = BLEManagerRX.instance.rxBleClient
        configureResultList()
    }

    // Gives the RecyclerView a fixed size, no item animations and a linear layout. It then wires
    // item taps: the tapped view is turned into its adapter position, and the scan result at that
    // position goes to onAdapterItemClick.
    private fun configureResultList() {
        scan_results?.setHasFixedSize(true)
        scan_results?.setItemAnimator(null)
        val recyclerLayoutManager = LinearLayoutManager(this)
        scan_results?.setLayoutManager(recyclerLayoutManager)
        resultsAdapter = ScanResultsAdapter()
        scan_results?.setAdapter(resultsAdapter)
        resultsAdapter?.setOnAdapterItemClickListener(object : ScanResultsAdapter.OnAdapterItemClickListener {
            override fun onAdapterViewClick(view: View) {
                val itemPosition = scan_results?.getChildAdapterPosition(view)
                val scanResult = resultsAdapter?.getItemAtPosition(itemPosition!!)
                onAdapterItemClick(scanResult!!)
            }
        })
    }

    // Toggles scanning. When stopping, dispose() triggers doFinally, which clears scanDisposable
    // and the list. When starting, only devices named "Wristband" pass the filter. The scan runs
    // in low-latency mode, reports every matching advertisement, and adds results on the main
    // thread.
    fun onScanToggleClick(view: View) {
        if (isScanning()) {
            scanDisposable?.dispose()
        } else {
            scanDisposable = rxBleClient
                    ?.scanBleDevices(ScanSettings.Builder()
                            .setScanMode(SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(CALLBACK_TYPE_ALL_MATCHES)
                            .build(),
                            ScanFilter.Builder()
                                    .setDeviceName("Wristband")
                                    .build()
                    )
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.doFinally { dispose() }
                    ?.subscribe(
                            { scanResult -> resultsAdapter?.addScanResult(scanResult) },
                            { throwable -> onScanFailure(throwable) }
                    )
        }
        // Runs after both branches so the label follows isScanning(). On start, scanDisposable is
        // already assigned here, so the button shows the stop text.
        updateButtonUIState()
    }

    // Maps the failure reason to a message, logs it with the exception and shows it as a toast.
    // Reasons not listed fall through to the generic text.
    private fun handleBleScanException(bleScanException: BleScanException) {
        var text = ""
        when (bleScanException.reason) {
            BleScanException.BLUETOOTH_NOT_AVAILABLE -> text = "Bluetooth is not available"
            BleScanException.BLUETOOTH_DISABLED -> text = "Enable bluetooth and try again"
            BleScanException.LOCATION_PERMISSION_MISSING -> text = "On Android 6.0 location permission is required. Implement Runtime Permissions"
            BleScanException.LOCATION_SERVICES_DISABLED -> text = "Location services needs to be enabled on Android 6.0"
            BleScanException.SCAN_FAILED_ALREADY_STARTED -> text = "Scan with the same filters is already started"
            BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> text = "Failed to register application for bluetooth scan"
            BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED -> text = "Scan with specified parameters is not supported"
            BleScanException.SCAN_FAILED_INTERNAL_ERROR -> text = "Scan failed due to internal error"
            BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> text = "Scan cannot start due to limited hardware resources"
            // The throttle case tells the user how long to wait, using the retry date carried by
            // the exception.
            BleScanException.UNDOCUMENTED_SCAN_THROTTLE -> text = String.format(
                    Locale.getDefault(),
                    "Android 7+ does not allow more scans. Try in %d seconds",
                    secondsTill(bleScanException.retryDateSuggestion!!)
            )
            BleScanException.UNKNOWN_ERROR_CODE, BleScanException.BLUETOOTH_CANNOT_START ->
                text = "Unable to start scanning"
            else -> text = "Unable to start scanning"
        }
        Log.w("EXCEPTION", text, bleScanException)
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    // Whole seconds from now until the date, truncated. A date 4,999 ms ahead gives 4, and a date
    // already past gives a negative number.
    private fun secondsTill(retryDateSuggestion: Date): Long = TimeUnit.MILLISECONDS.toSeconds(retryDateSuggestion.time - System.currentTimeMillis())

    override fun onPause() {
        super.onPause()
        // Disposing here runs doFinally, so the list is cleared and the button is reset when the
        // activity pauses.
        if (isScanning()) {
            scanDisposable?.dispose()
        }
    }

    private fun isScanning(): Boolean {
        return scanDisposable != null
    }

    // Any tap while connected ends the current connection, whichever row is tapped. Otherwise the
    // app connects to the tapped device.
    private fun onAdapterItemClick(scanResult: ScanResult) {
        if (isConnected()) {
            triggerDisconnect()
        } else {
            // establishConnection(false) connects directly rather than with auto-connect.
            // ReplayingShare replays the last connection to later subscribers, so read, write and
            // notify calls reuse it. It ends at PAUSE or when triggerDisconnect emits.
            bleDevice = scanResult.bleDevice
            connectionObservable = bleDevice!!
                    .establishConnection(false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(bindUntilEvent(ActivityEvent.PAUSE))
                    .compose(ReplayingShare.instance())
                    .observeOn(AndroidSchedulers.mainThread())
            // This subscription opens the link. Later subscribers get the same connection through
            // ReplayingShare instead of opening a new one.
            connectionObservable!!
                    .subscribe(
                            { rxBleConnection -> onConnectionReceived(rxBleConnection) },
                            { throwable -> onConnectionFailure(throwable) }
                    )
        }
    }

    // Once connected, builds a date-time command from a Calendar set to a fixed year, month and
    // day (Calendar months count from 0). It writes that command to the command characteristic.
    private fun onConnectionReceived(connection: RxBleConnection) {
        Toast.makeText(this, "Connection received", Toast.LENGTH_SHORT).show()
        val date = Calendar.getInstance()
        date.set(2016, 6, 13)
        val byteArray = SetWristDateTime.setDateTimeValue(date)
        writeCaracteristic(CommonUtils.UUID_CHARACTERISTIC_COMMAND, byteArray)
    }

    private fun onConnectionFailure(throwable: Throwable) {
        Toast.makeText(this, "Connection error: " + throwable, Toast.LENGTH_SHORT).show()
    }

    // Emits into the subject that takeUntil watches, which completes connectionObservable and
    // closes the link.
    private fun triggerDisconnect() {
        disconnectTriggerSubject.onNext(true)
    }

    // Only a BleScanException produces a message; other scan errors end the scan without any
    // toast.
    private fun onScanFailure(throwable: Throwable) {
        if (throwable is BleScanException) {
            handleBleScanException(throwable)
        }
    }

    // Called from doFinally whenever the scan stream ends, whether by disposal or by error. It
    // clears the state so isScanning() turns false and the list empties.
    private fun dispose() {
        scanDisposable = null
        resultsAdapter?.clearScanResults()
        updateButtonUIState()
    }

    private fun updateButtonUIState() {
        scan_toggle_btn?.setText(if (isScanning()) R.string.stopScan else R.string.scan)
    }

    // Returns false when no device has been chosen yet, because the null-safe call compares null
    // with CONNECTED.
    private fun isConnected(): Boolean {
        return bleDevice?.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED
    }

    /////////////////////////////////
    // Bluetooth Read, Write, Notification

    fun readCharacteristic(characteristicUuid: UUID) {
        // Takes the current connection once with firstOrError, reads the characteristic and
        // reports the result on the main thread.
        if (isConnected()) {
            connectionObservable
                    ?.firstOrError()
                    ?.flatMap { rxBleConnection -> rxBleConnection.readCharacteristic(characteristicUuid) }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(
                            { bytes -> onReadSuccess() },
                            { throwable -> onReadFailure(throwable) }
                    )
        }
    }

    // Follows the same path as the read: it takes one connection from the shared stream, writes
    // inputBytes once and reports the result on the main thread.
    fun writeCaracteristic(characteristicUuid: UUID, inputBytes: ByteArray) {
        if (isConnected()) {
            connectionObservable
                    ?.firstOrError()
                    ?.flatMap { rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUuid, inputBytes) }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(
                            { bytes -> onWriteSuccess() },
                            { throwable -> onWriteFailure(throwable) }
                    )
        }
    }

    fun notifyCaracteristic(characteristicUuid: UUID) {
        if (isConnected()) {
            // The first flatMap yields an Observable of notifications. doOnNext reports the setup
            // once that inner Observable arrives, and the second flatMap flattens it so each
            // changed value reaches onNotificationReceived.
            connectionObservable
                    ?.flatMap { rxBleConnection -> rxBleConnection.setupNotification(characteristicUuid) }
                    ?.doOnNext { runOnUiThread(Runnable { notificationHasBeenSetUp() }) }
                    ?.flatMap { notificationObservable -> notificationObservable }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(
                            { bytes -> onNotificationReceived(bytes) },
                            { throwable -> onNotificationSetupFailure(throwable) }
                    )
        }
    }

    // The value that was read is not passed here; only success is reported.
    private fun onReadSuccess() {
        Toast.makeText(this, "Read success", Toast.LENGTH_SHORT).show()
    }

    private fun onReadFailure(throwable: Throwable) {
        Toast.makeText(this, "Read error: " + throwable, Toast.LENGTH_SHORT).show()
    }

    private fun onWriteSuccess() {
        Toast.makeText(this, "Write success", Toast.LENGTH_SHORT).show()
    }

    private fun onWriteFailure(throwable: Throwable) {
        Toast.makeText(this, "Write error: " + throwable, Toast.LENGTH_SHORT).show()
    }

    // Shows the notified bytes as a hex string.
    private fun onNotificationReceived(bytes: ByteArray) {
        Toast.makeText(this, "Change: " + HexString.bytesToHex(bytes), Toast.LENGTH_SHORT).show()
    }

    private fun onNotificationSetupFailure(throwable: Throwable) {
        Toast.makeText(this, "Notifications error: " + throwable, Toast.LENGTH_SHORT).show()
    }

    fun notificationHasBeenSetUp() {
        Toast.makeText(this, "Notifications has been set up", Toast.LENGTH_SHORT).show()
    }
}
