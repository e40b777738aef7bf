// Stand-in for the wristband, a device (RxAndroidBle's RxBleDevice and RxBleConnection): it answers each frame written on 0000fff1 with a notification on 0000fff2.
package wristband

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Proxy
import java.util.UUID

/** One day the band holds: its date and its 24 hourly values (steps below 0xFF00, sleep as 0xFF00 + percent). */
class BandDay(val year: Int, val month: Int, val day: Int, val hours: IntArray)

/**
 * [name] is what the band advertises (null: none), [deviceName] what it answers on 0x2a00.
 * [days] are its records, oldest first: the last one is today.
 */
class StandInBand(
    private val name: String?,
    private val macAddress: String,
    private val deviceName: String = name ?: "",
    val days: List<BandDay> = emptyList()
) : RxBleDevice {
    val services = listOf(CommonUtils.UUID_SERVICE)
    /** Scans find the band only while it is in range. */
    var inRange = true
    /** Every frame the app wrote on 0000fff1, in order. */
    val written = ArrayList<ByteArray>()
    private val state = BehaviorSubject.createDefault(RxBleConnectionState.DISCONNECTED)
    private var link: PublishSubject<RxBleConnection>? = null

    override fun getName() = name
    override fun getMacAddress() = macAddress
    override fun getConnectionState(): RxBleConnectionState = state.value!!
    /** Changes only, as RxAndroidBle gives them: the state at subscription is not repeated. */
    override fun observeConnectionStateChanges(): Observable<RxBleConnectionState> = state.distinctUntilChanged().skip(1)
    override fun getBluetoothDevice() = throw UnsupportedOperationException()
    override fun establishConnection(autoConnect: Boolean, operationTimeout: Timeout) = establishConnection(autoConnect)

    /** One connection at a time, up until it is disposed or dropped. */
    override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> = Observable.defer {
        if (link != null) return@defer Observable.error<RxBleConnection>(BleAlreadyConnectedException(macAddress))
        val dropped = PublishSubject.create<RxBleConnection>()
        link = dropped
        state.onNext(RxBleConnectionState.CONNECTING)
        state.onNext(RxBleConnectionState.CONNECTED)
        Observable.just(connection()).concatWith(dropped).doFinally {
            link = null
            state.onNext(RxBleConnectionState.DISCONNECTED)
        }
    }

    /** Goes out of range: the connection ends from the band's side (GATT status 8 by default). */
    fun drop(status: Int = 8) {
        inRange = false
        link?.onError(BleDisconnectedException(macAddress, status))
    }

    private fun connection(): RxBleConnection {
        val notifications = PublishSubject.create<ByteArray>()
        return Proxy.newProxyInstance(RxBleConnection::class.java.classLoader, arrayOf(RxBleConnection::class.java)) { _, method, args ->
            val uuid = args?.get(0)
            when {
                method.name == "readCharacteristic" && uuid == DEVICE_NAME -> Single.just(deviceName.toByteArray())
                method.name == "writeCharacteristic" && uuid == CommonUtils.UUID_CHARACTERISTIC_COMMAND ->
                    Single.just(args[1] as ByteArray).doOnSuccess {
                        written.add(it)
                        notifications.onNext(reply(it))
                    }
                method.name == "setupNotification" && uuid == CommonUtils.UUID_CHARACTERISTIC_NOTIF_REPLY ->
                    Observable.just(notifications.hide()).concatWith(Observable.never())
                else -> throw UnsupportedOperationException(method.name)
            }
        } as RxBleConnection
    }

    /** The request code with bit 7 set (0xB2 for heart rate), then what the request asked for. */
    private fun reply(frame: ByteArray): ByteArray {
        val code = frame[0].toInt() and 0xFF
        val reply = ByteArray(CommonUtils.COMMAND_HANDLE_LENGTH)
        reply[0] = (if (code == CommonUtils.COMMAND_SET_HEARTRATE_MODE) CommonUtils.COMMAND_REPLY_GET_HEARTRATE else code or 0x80).toByte()
        when (code) {
            CommonUtils.COMMAND_GET_ACTIVITY_COUNT -> reply[2] = days.size.toByte()
            CommonUtils.COMMAND_GET_ACTIVITY_VALUE -> record(frame[1].toInt() and 0xFF, frame[2].toInt() and 0xFF, reply)
        }
        return reply
    }

    /** Six hours of one day from the first hour asked: 0xFF in bytes 1 and 2 when the band has no such record. */
    private fun record(dayIndex: Int, firstHour: Int, reply: ByteArray) {
        val day = days.getOrNull(dayIndex)
        if (day == null || firstHour >= day.hours.size) {
            reply[1] = 0xFF.toByte()
            reply[2] = 0xFF.toByte()
            return
        }
        val header = intArrayOf(day.year / 100, day.year % 100, day.month, day.day, firstHour)
        header.forEachIndexed { i, value -> reply[1 + i] = value.toByte() }
        for (i in 0..5) {
            val value = day.hours.getOrElse(firstHour + i) { CommonUtils.STEP_SLEEP_BOUNDARY }
            reply[6 + 2 * i] = (value shr 8).toByte()
            reply[7 + 2 * i] = value.toByte()
        }
    }

    companion object {
        val DEVICE_NAME: UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")
    }
}
