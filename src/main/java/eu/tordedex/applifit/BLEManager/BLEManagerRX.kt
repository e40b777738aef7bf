/*
 * Finds a BLE wristband, connects to it through RxAndroidBle and relays its traffic to the current
 * activity. Two scans filtered on the service UUID, one first-match and one all-matches, feed
 * accepted devices into establishConnection. That stops the scans, resolves the device from
 * macAddress and builds a shared connection observable, which connect() then subscribes to.
 * bleRead, bleWrite and bleNotify reuse that shared connection, and notification bytes are
 * dispatched by their first byte to activity callbacks. initialize must run before scanning, and
 * rxBleClient and currentActivity must be set, because scanning, connecting and every callback
 * depend on them.
 */
package eu.tordedex.applifit.BLEManager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.ParcelUuid
import android.util.Log
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.trello.rxlifecycle2.android.ActivityEvent

import eu.tordedex.applifit.R
import eu.tordedex.applifit.Session
import eu.tordedex.applifit.activities.BaseActivity
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.util.HexString
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import eu.qualitics.qualiticsgo.holder.SingletonHolder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import timber.log.Timber

class BLEManagerRX {

    private val TAG = "BLE Manager"

    /**
     * Must be assigned from outside before scanning; while it is null, both scans and getBleDevice
     * yield null, so nothing starts.
     */
    var rxBleClient: RxBleClient? = null
    var bleDevice: RxBleDevice? = null
    private var btAdapter: BluetoothAdapter? = null
    private var btManager: BluetoothManager? = null
    private var btScanner: BluetoothLeScanner? = null
    /**
     * This and scanAllMatchesDisposable stay non-null from subscription until dispose() resets
     * them, and isScanning and startScanRX rely on that.
     */
    var scanFirstMatchDisposable: Disposable? = null
    var scanAllMatchesDisposable: Disposable? = null
    /**
     * Built by prepareConnectionObservable; null after restartScanConnection, so reads and writes
     * have nothing to run on until a device is prepared again.
     */
    var connectionObservable: Observable<RxBleConnection>? = null

    /**
     * Starts as the MAC saved in Session and is replaced by each establishConnection(String) call;
     * establishConnection() and restartScanConnection read it.
     */
    var macAddress: String = Session.getInstance().macAddress
    /**
     * One emission completes the state observation and the connection observable through
     * takeUntil. A PublishSubject does not replay, so chains built later by
     * prepareConnectionObservable are not ended by earlier emissions.
     */
    val disconnectTriggerSubject = PublishSubject.create<Boolean>()

    /**
     * Receives every callback; most methods dereference it with !!, so it must be set before scans
     * report or the connection emits.
     */
    var currentActivity: BaseActivity? = null
    private var tentativeCount = 0
    /**
     * MACs that both scan callbacks pass over; restartScanConnection(true) adds to it without
     * checking for duplicates, which contains still handles.
     */
    var listMacToIgnore = ArrayList<String>()

    private val mHandler = Handler()

    /**
     * Supplies the shared instance through SingletonHolder with this factory and holds the context
     * and preferences used by every instance method.
     */
    companion object : SingletonHolder<BLEManagerRX>({ BLEManagerRX() }) {

        private var applicationContext: Context? = null
        private var prefs: SharedPreferences? = null

        // Synchronized on the companion, so concurrent calls set the context and preferences one
        // at a time.
        @Synchronized
        fun initialize(context: Context) {
            applicationContext = context
            prefs = context.getSharedPreferences(
                    "PREFS",
                    Context.MODE_PRIVATE
            )
            prefs!!.edit().commit()
            // RxJava 2 sends errors that can no longer reach a subscriber to this global handler;
            // with it they are logged through Timber instead of being rethrown on the thread.
            RxJavaPlugins.setErrorHandler { Timber.e(it) }
        }

    }

    fun isConnected(): Boolean {
        // False when bleDevice is null, since null never equals CONNECTED.
        return bleDevice?.connectionState == RxBleConnectionState.CONNECTED
    }

    fun isScanning(): Boolean {
        // Needs both disposables, so with one scan missing startScanRX still starts the missing
        // one.
        return scanFirstMatchDisposable != null && scanAllMatchesDisposable != null
    }

    private val SCAN_PERIOD: Long = 2 * 60 * 1000 // two minutes

    /**
     * Only delegates to startScanRX, which starts a scan only where none is held.
     */
    fun startScanAndReconnect() {
        startScanRX()
    }

    fun startScanRX() {
        // The cast needs applicationContext from initialize; btManager and btAdapter are set here
        // but not read by the shown scan chains.
        btManager = applicationContext?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btAdapter = btManager!!.adapter

        if (!this.isScanning()) {
            if(scanFirstMatchDisposable == null) {
                // The first-match scan reports a matching device once, when it is first seen.
                scanFirstMatchDisposable = rxBleClient?.scanBleDevices(
                        ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                                .build()
                        ,
                        // add filters if desired
                        ScanFilter.Builder()
                                .setServiceUuid(ParcelUuid(CommonUtils.UUID_SERVICE))
                                .build()
                )
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.retryWhen { attemps ->
                            attemps.flatMap { error ->
                                if (error is BleScanException) {
                                    // Only three reasons show a message, and the hardcoded texts
                                    // here differ from the string resources used by the second
                                    // scan. Every reason still reaches the delayed retry below.
                                    when (error.reason) {
                                        BleScanException.BLUETOOTH_NOT_AVAILABLE -> {
                                        }
                                        BleScanException.LOCATION_PERMISSION_MISSING -> {
                                        }
                                        BleScanException.LOCATION_SERVICES_DISABLED -> Toast.makeText(currentActivity, "Impossible de lancer le scan, veuillez activer votre géolocalisation", Toast.LENGTH_SHORT).show()
                                        BleScanException.BLUETOOTH_DISABLED -> Toast.makeText(currentActivity, "Impossible de lancer le scan, veuillez activer votre bluetooth", Toast.LENGTH_SHORT).show()
                                        BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> Toast.makeText(currentActivity, "Impossible de lancer le scan, veuillez passer en mode avion pendant quelques secondes", Toast.LENGTH_SHORT).show()
                                        BleScanException.UNKNOWN_ERROR_CODE, BleScanException.BLUETOOTH_CANNOT_START -> {
                                        }
                                        BleScanException.SCAN_FAILED_ALREADY_STARTED -> {
                                        }
                                        BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                                        }
                                        BleScanException.SCAN_FAILED_INTERNAL_ERROR -> {
                                        }
                                        BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED -> {
                                        }
                                    }
                                    // Each BleScanException resubscribes the scan after 15
                                    // seconds, so errors reaching onScanFailure from this chain
                                    // are of other types, which it ignores.
                                    Observable.timer(15, TimeUnit.SECONDS)
                                } else {
                                    Observable.error<Long>(error)
                                }
                            }
                        }
                        ?.doOnDispose { }
                        ?.subscribe(
                                { scanResult ->
                                    if (scanResult.bleDevice.name != null) {
                                        // A named device is accepted only if its name is exactly
                                        // "Wristband", with case counted. Named or not, a device
                                        // whose MAC is in listMacToIgnore is passed over.
                                        if (scanResult.bleDevice.name.equals("Wristband", ignoreCase = false) && !listMacToIgnore.contains(scanResult.bleDevice.macAddress)) {
                                            // establishConnection disposes both scans, so once a
                                            // device is accepted no further results arrive until
                                            // startScanRX runs again.
                                            establishConnection(scanResult)
                                        }
                                    } else if (!listMacToIgnore.contains(scanResult.bleDevice.macAddress)) {
                                        // A device with no advertised name is accepted on the
                                        // service UUID filter alone, unless its MAC is ignored.
                                        establishConnection(scanResult)
                                    }
                                },
                                this::onScanFailure
                        )
            }

            // The all-matches scan reports every advertisement of matching devices, and uses the
            // same acceptance rules as the first-match scan.
            if(scanAllMatchesDisposable == null) {
                scanAllMatchesDisposable = rxBleClient?.scanBleDevices(
                        ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .build()
                        ,
                        // add filters if desired
                        ScanFilter.Builder()
                                .setServiceUuid(ParcelUuid(CommonUtils.UUID_SERVICE))
                                .build()
                )
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.retryWhen { attemps ->
                            attemps.flatMap { error ->
                                if (error is BleScanException) {
                                    when (error.reason) {
                                        BleScanException.BLUETOOTH_NOT_AVAILABLE -> {
                                        }
                                        BleScanException.LOCATION_PERMISSION_MISSING -> {
                                        }
                                        // currentActivity!! throws if no activity is set when
                                        // these three reasons occur.
                                        BleScanException.LOCATION_SERVICES_DISABLED -> Toast.makeText(currentActivity, currentActivity!!.getString(R.string.error_start_geoloc), Toast.LENGTH_SHORT).show()
                                        BleScanException.BLUETOOTH_DISABLED -> Toast.makeText(currentActivity, currentActivity!!.getString(R.string.error_start_ble), Toast.LENGTH_SHORT).show()
                                        BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> Toast.makeText(currentActivity, currentActivity!!.getString(R.string.error_ble_ressources), Toast.LENGTH_SHORT).show()
                                        BleScanException.UNKNOWN_ERROR_CODE, BleScanException.BLUETOOTH_CANNOT_START -> {
                                        }
                                        BleScanException.SCAN_FAILED_ALREADY_STARTED -> {
                                        }
                                        BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                                        }
                                        BleScanException.SCAN_FAILED_INTERNAL_ERROR -> {
                                        }
                                        BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED -> {
                                        }
                                    }
                                    // This scan retries after 10 seconds, against 15 for the
                                    // first-match scan.
                                    Observable.timer(10, TimeUnit.SECONDS)
                                } else {
                                    Observable.error<Long>(error)
                                }
                            }
                        }
                        ?.doOnDispose { }
                        ?.subscribe(
                                { scanResult ->
                                    if(scanResult.bleDevice.name != null){
                                        // Same test as the first-match scan: the exact name, case
                                        // counted, and a MAC that is not ignored.
                                        if(scanResult.bleDevice.name.equals("Wristband", ignoreCase = false) && !listMacToIgnore.contains(scanResult.bleDevice.macAddress)){
                                            establishConnection(scanResult)
                                        }
                                    } else if(!listMacToIgnore.contains(scanResult.bleDevice.macAddress)){
                                        establishConnection(scanResult)
                                    }
                                },
                                this::onScanFailure
                        )
            }
        }
    }

    fun establishConnection(scanResult: ScanResult) {
        establishConnection(scanResult.bleDevice.macAddress)
    }

    /**
     * Stores the MAC first, because establishConnection() reads the field rather than taking a
     * parameter.
     */
    fun establishConnection(macAddress: String) {
        this.macAddress = macAddress
        establishConnection()
    }

    fun establishConnection() {
        // dispose() stops only the two scans; an existing connection is left to
        // disconnectTriggerSubject.
        dispose()
        // Needs rxBleClient; if it is null, bleDevice is null and the !! in
        // prepareConnectionObservable throws.
        bleDevice = rxBleClient?.getBleDevice(macAddress)
        prepareConnectionObservable()
    }

    fun restartScanConnection(tryOther: Boolean) {
        // The device and observable are cleared so that isConnected turns false and reads, writes
        // and notifications are skipped until a new device is prepared.
        dispose()
        bleDevice = null;
        connectionObservable = null;

        if(tryOther){
            // The MAC saved in Session is never put on the ignore list, so the saved wristband
            // stays eligible. If Session holds "", any other MAC is added.
            if(!macAddress.equals(Session.getInstance().macAddress)){
                listMacToIgnore.add(macAddress)
            }
        }

        this.startScanRX()
    }

    /**
     * Builds a log message for the reason, logs it and then restarts both scans at once.
     */
    fun handleBleScanException(bleScanException: BleScanException) {
        dispose()
        val text: String
        when (bleScanException.reason) {
            BleScanException.BLUETOOTH_NOT_AVAILABLE -> text = "Bluetooth is not available"
            BleScanException.BLUETOOTH_DISABLED -> text = "Enable bluetooth and try again"
            BleScanException.LOCATION_PERMISSION_MISSING -> text = "On Android 6.0 location permission is required. Implement Runtime Permissions"
            BleScanException.LOCATION_SERVICES_DISABLED -> text = "Location services needs to be enabled on Android 6.0"
            BleScanException.SCAN_FAILED_ALREADY_STARTED -> text = "Scan with the same filters is already started"
            BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> text = "Failed to register application for bluetooth scan"
            BleScanException.SCAN_FAILED_INTERNAL_ERROR -> text = "Scan failed due to internal error"
            BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED -> text = "Scan with specified parameters is not supported"
            BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> text = "Scan cannot start due to limited hardware resources"
            // scan throttled by the system
            BleScanException.UNDOCUMENTED_SCAN_THROTTLE ->
                text = String.format(Locale.getDefault(), "Android 7+ does not allow more scans. Try in %d seconds", secondsTill(bleScanException.retryDateSuggestion!!))
            BleScanException.UNKNOWN_ERROR_CODE, BleScanException.BLUETOOTH_CANNOT_START -> text = "Unable to start scanning"
            else -> text = "Unable to start scanning"
        }
        Log.w("EXCEPTION", text, bleScanException)
        Log.i(TAG, text)

        // dispose() above cleared both disposables, so startScanRX creates fresh scans right away
        // rather than waiting for the suggested date.
        startScanRX()
    }

    fun secondsTill(retryDateSuggestion: Date): Long {
        // toSeconds truncates toward zero: a date 30,500 ms ahead gives 30, and a date already
        // past gives zero or a negative count.
        return TimeUnit.MILLISECONDS.toSeconds(retryDateSuggestion.time - System.currentTimeMillis())
    }

    /**
     * The null checks are redundant with ?., and the resets to null are what let isScanning report
     * false and startScanRX subscribe again.
     */
    fun dispose() {
        if (scanAllMatchesDisposable != null) {
            scanAllMatchesDisposable?.dispose();
        }

        if (scanFirstMatchDisposable != null) {
            scanFirstMatchDisposable?.dispose();
        }

        scanAllMatchesDisposable = null;
        scanFirstMatchDisposable = null;
    }

    fun onScanFailure(throwable: Throwable) {
        // Other throwable types are dropped here without logging.
        if (throwable is BleScanException) {
            handleBleScanException(throwable);
        }
    }

    fun onConnectionStateChange(connectionState: RxBleConnectionState) {
        Log.i("ConnectionStateChanged", connectionState.toString())
        // Only DISCONNECTED acts; the other three states are just logged above.
        when (connectionState) {
            RxBleConnectionState.DISCONNECTING, RxBleConnectionState.CONNECTING, RxBleConnectionState.CONNECTED -> {
            }
            RxBleConnectionState.DISCONNECTED ->
                currentActivity!!.onBleDisconnection()
        }
    }

    fun onConnectionFailure(throwable: Throwable) {
        Log.i(TAG, "Connection error: " + throwable)

        // A GATT timeout ends the connection, adds the current MAC to the ignore list (unless it
        // is the saved one) and scans again.
        if (throwable is BleGattCallbackTimeoutException) {
            //Connexion impossible ou trop longue avec le périphérique
            onDisconnectAndTryOther()
        } else if (throwable is BleDisconnectedException) {
            // Trace: state 133 clears the saved MAC in Session, and since 133 is not 19 it then
            // also takes the retry path.
            if (throwable.state == 133) {
                Session.getInstance().macAddress = ""
            }
            // Any state other than 19 opens the retry path; 19 only informs the activity.
            // Throwables of other types are logged and nothing else.
            if (throwable.state != 19) {
                onDisconnectAndRetry()
            }else {
                //Cas où le périphérique est déconnecté
                currentActivity!!.onBleDisconnection()
            }
        }

    }

    fun onConnectionReceived(connection: RxBleConnection) {
        Log.i(TAG, "Connection received")
    }

    /**
     * Runs for each connection emitted to connect()'s subscriber.
     */
    fun onConnectionEstablished() {
        Log.i(TAG, "Connection established")
        currentActivity!!.onConnectionEstablished()
    }

    /**
     * The shared connection completes when disconnectTriggerSubject emits or the activity pauses,
     * through the operators set in prepareConnectionObservable.
     */
    fun onConnectionFinished() {
        Log.i(TAG, "Connection finished")
    }

    fun onNotificationReceived(bytes: ByteArray) {
        // The first byte is the command code, read through a hex string: a leading byte 0xB2 gives
        // "B2", which parses to 178 and matches COMMAND_REPLY_GET_HEARTRATE. An empty array makes
        // copyOfRange throw.
        var commandeInt = Integer.parseInt(CommonUtils.bytesToHexString(bytes.copyOfRange(0, 1)), 16)

        Log.i(TAG, "Change: " + HexString.bytesToHex(bytes))

        // Codes not listed here are logged above and otherwise ignored.
        when(commandeInt){
            CommonUtils.COMMAND_REPLY_GET_HEARTRATE -> {
                onGetHeartRateReply(bytes)
            }
            CommonUtils.COMMAND_REPLY_GET_ZOON -> {
                onGetZoonReply(bytes)
            }

            CommonUtils.COMMAND_REPLY_SET_DATE -> {
                onSetDateReply(bytes)
            }
            CommonUtils.COMMAND_REPLY_SET_DAY_MODE -> {
                onSetDayModeReply(bytes)
            }
            CommonUtils.COMMAND_REPLY_SET_ALARM -> {
                onSetAlarmReply(bytes)
            }
            CommonUtils.COMMAND_REPLY_SET_GOAL -> {
                onSetGoalReply(bytes)
            }
            CommonUtils.COMMAND_REPLY_SET_PROFILE -> {
                onSetProfileReply(bytes)
            }
            CommonUtils.COMMAND_REPLY_SET_LOST_FLAG -> {
                onSetLostFlagReply(bytes)
            }
            CommonUtils.COMMAND_REPLY_SET_SEDENTARY_FLAG -> {
                onSetSedentaryReply(bytes)
            }

            CommonUtils.COMMAND_REPLY_GET_ACTIVITY_COUNT -> {
                onGetActivityCountReply(bytes)
            }
            CommonUtils.COMMAND_REPLY_GET_ACTIVITY -> {
                onGetActivityReply(bytes)
            }
        }

    }

    fun onNotificationSetupFailure(throwable: Throwable) {
        currentActivity!!.onNotificationSetupFailure(throwable)
    }

    fun onNotificationHasBeenSetUp() {
        currentActivity!!.onNotificationHasBeenSetUp()
    }

    fun onReadSuccess(bytes: ByteArray) {
        currentActivity!!.onReadSuccess(bytes)
    }

    fun onReadFailure(throwable: Throwable) {
        currentActivity!!.onReadFailure(throwable)
        // The activity hears of the failure first; only a BleDisconnectedException goes on to the
        // retry path.
        if (throwable is BleDisconnectedException) {
            // A retry is offered unless the current activity is a paused MainActivity.
            if ((currentActivity as? MainActivity)?.paused != true) {
                onDisconnectAndRetry()
            }
        }
    }

    fun onWriteSuccess() {
        currentActivity!!.onWriteSuccess()
    }

    fun onWriteFailure(throwable: Throwable) {
        currentActivity!!.onWriteFailure(throwable)
        if (throwable is BleDisconnectedException) {
            if ((currentActivity as? MainActivity)?.paused != true) {
                onDisconnectAndRetry()
            }
        }
    }

    /**
     * Does nothing while not connected. firstOrError takes the connection that ReplayingShare
     * replays, so the read runs on the existing link.
     */
    fun bleRead(characteristicUuid: UUID) {
        if (isConnected()) {
            try{
                // The catch sees only exceptions raised while building and subscribing, such as a
                // null connectionObservable. Errors of the read itself, including a stream that
                // completes empty under firstOrError, go to onReadFailure.
                connectionObservable!!
                        .firstOrError()
                        .flatMap { rxBleConnection -> rxBleConnection.readCharacteristic(characteristicUuid) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ characteristicValue ->
                            onReadSuccess(characteristicValue)
                        }, { throwable ->
                            onReadFailure(throwable)
                        })
            }
            catch(e : Exception){
                Crashlytics.logException(e)
            }


        }
    }

    /**
     * Same pattern as bleRead. The bytes echoed back by writeCharacteristic are ignored, and only
     * success or failure is reported.
     */
    fun bleWrite(characteristicUuid: UUID, inputBytes: ByteArray) {
        if (isConnected()) {
            try{
                connectionObservable!!
                        .firstOrError()
                        .flatMap { rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUuid, inputBytes) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ characteristicValue ->
                            // Characteristic value confirmed.
                            onWriteSuccess()
                        }, { throwable ->
                            // Handle an error here.
                            onWriteFailure(throwable)
                        })
            }
            catch(e : Exception){
                Crashlytics.logException(e)
            }

        }
    }

    fun bleNotify(characteristicUuid: UUID) {
        if (isConnected()) {
            try{
                // flatMap over the whole connection stream sets up the notification on each
                // connection it emits. Any later error, a disconnection included, reaches
                // onNotificationSetupFailure.
                connectionObservable
                        ?.flatMap { rxBleConnection -> rxBleConnection.setupNotification(characteristicUuid) }
                        ?.doOnNext { notificationObservable -> currentActivity!!.runOnUiThread({ onNotificationHasBeenSetUp() }) }
                        ?.flatMap { notificationObservable -> notificationObservable }
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe({ bytes ->
                            // Given characteristic has been changes, here is the value.
                            onNotificationReceived(bytes!!)
                        }, { throwable ->
                            // Handle an error here.
                            onNotificationSetupFailure(throwable)
                        })
            }
            catch(e : Exception){
                Crashlytics.logException(e)
            }


        }
    }

    fun onGetActivityCountReply(bytes: ByteArray) {
        currentActivity!!.onGetActivityCountReply(bytes)
    }

    fun onGetActivityReply(bytes: ByteArray) {
        currentActivity!!.onGetActivityReply(bytes)
    }

    fun onSetSedentaryReply(bytes: ByteArray) {
        currentActivity!!.onSetSedentaryReply(bytes)
    }

    fun onSetProfileReply(bytes: ByteArray) {
        currentActivity!!.onSetProfileReply(bytes)

    }

    fun onSetLostFlagReply(bytes: ByteArray) {
        currentActivity!!.onSetLostFlagReply(bytes)
    }

    fun onSetGoalReply(bytes: ByteArray) {
        currentActivity!!.onSetGoalReply(bytes)
    }

    fun onSetDayModeReply(bytes: ByteArray) {
        currentActivity!!.onSetDayModeReply(bytes)
    }

    fun onSetDateReply(bytes: ByteArray) {
        currentActivity!!.onSetDateReply(bytes)
    }
    fun onSetAlarmReply(bytes: ByteArray) {
        currentActivity!!.onSetAlarmReply(bytes)
    }

    fun onGetZoonReply(bytes: ByteArray) {
        currentActivity!!.onGetZoonReply(bytes)
    }

    fun onGetHeartRateReply(bytes: ByteArray) {
        currentActivity!!.onGetHeartRateReply(bytes)
    }

    fun prepareConnectionObservable() {
        // State changes are observed until disconnectTriggerSubject emits. This subscription is
        // not stored, so it ends only on that emission or an error.
        bleDevice!!.observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(
                        disconnectTriggerSubject
                )
                .subscribe(
                        { connectionState -> this.onConnectionStateChange(connectionState) }
                ) { throwable -> this.onConnectionFailure(throwable) }

        // Nothing connects yet: the observable is lazy, and autoConnect false asks for a direct
        // attempt once something subscribes. ReplayingShare keeps one upstream connection and
        // replays the latest RxBleConnection to each later subscriber. bindUntilEvent completes
        // the stream when the activity pauses.
        connectionObservable = bleDevice!!.establishConnection(false)
                .takeUntil(disconnectTriggerSubject
                )
                .compose(currentActivity!!.bindUntilEvent(ActivityEvent.PAUSE))
                .compose(ReplayingShare.instance<RxBleConnection>())

        // Tells the activity that connect() can now be called.
        currentActivity!!.onPrepared()

    }

    fun connect() {
        // Subscribing here starts the real connection attempt. The Disposable is dropped, so the
        // link ends only through completion by the trigger or pause, or through an error.
        connectionObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                { connection ->
                    this.onConnectionEstablished()
                },
                { throwable ->
                    this.onConnectionFailure(throwable)
                },
                {
                    this.onConnectionFinished()
                }
        )

    }

    fun onDisconnect() {
        // Completing the takeUntil chains drops the shared subscription, and RxAndroidBle then
        // releases the connection.
        disconnectTriggerSubject.onNext(true)
    }

    /**
     * The scan result is unused; this behaves like onDisconnect().
     */
    fun onDisconnect( scanResult: android.bluetooth.le.ScanResult) {
        disconnectTriggerSubject.onNext(true)
    }

    fun onDisconnectAndTryOther() {
        // The trigger is sent before the restart, so the old connection chain ends before the
        // device and observable are cleared.
        disconnectTriggerSubject.onNext(true)
        restartScanConnection(true)
    }

    fun onDisconnectAndRetry(){
        disconnectTriggerSubject.onNext(true)

        // Outside MainActivity only the disconnection happens; no dialog or new attempt follows.
        if(currentActivity is MainActivity) {
            (currentActivity as MainActivity).showConnectionDialog();
        }
    }
}
