// Stand-in for the phone's Bluetooth LE radio (RxAndroidBle's RxBleClient), a device that cannot be had here: its scan finds the StandInBand devices it is given.
package wristband

import android.os.ParcelUuid
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.internal.ScanResultInterface
import com.polidea.rxandroidble2.scan.IsConnectable
import com.polidea.rxandroidble2.scan.ScanCallbackType
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanRecord
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import java.lang.reflect.Proxy
import java.util.UUID

class StandInBleClient(private vararg val bands: StandInBand) : RxBleClient() {

    /**
     * An address not among the bands throws NoSuchElementException here, where RxAndroidBle
     * returns a device for any valid address.
     */
    override fun getBleDevice(macAddress: String): RxBleDevice = bands.first { it.macAddress == macAddress }

    /** Each band in range is seen once, if a filter matches it; the scan then runs until it is disposed. */
    override fun scanBleDevices(scanSettings: ScanSettings, vararg scanFilters: ScanFilter): Observable<ScanResult> =
        Observable.fromArray(*bands)
            .filter { it.inRange }
            .map { band -> band to advertisement(band) }
            .filter { (_, seen) -> scanFilters.isEmpty() || scanFilters.any { it.matches(seen) } }
            .map { (band, seen) -> ScanResult(band, seen.rssi, seen.timestampNanos, seen.scanCallbackType, seen.scanRecord, IsConnectable.CONNECTABLE) }
            .concatWith(Observable.never())

    private fun advertisement(band: StandInBand): ScanResultInterface {
        val record = Proxy.newProxyInstance(ScanRecord::class.java.classLoader, arrayOf(ScanRecord::class.java)) { _, method, _ ->
            when (method.name) {
                "getDeviceName" -> band.name
                "getServiceUuids" -> band.services.map { ParcelUuid(it) }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as ScanRecord
        return object : ScanResultInterface {
            override fun getAddress() = band.macAddress
            override fun getDeviceName() = band.name
            /**
             * A fixed signal strength of -60, where a real scan reports the strength at which each
             * advertisement was received.
             */
            override fun getRssi() = -60
            override fun getScanRecord() = record
            override fun getTimestampNanos() = System.nanoTime()
            override fun getScanCallbackType() = ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES
        }
    }

    /**
     * These throw in this stub, whereas RxAndroidBle's client answers them.
     */
    override fun getBondedDevices(): Set<RxBleDevice> = throw UnsupportedOperationException()
    override fun getConnectedPeripherals(): Set<RxBleDevice> = throw UnsupportedOperationException()
    override fun scanBleDevices(vararg filterServiceUUIDs: UUID) = throw UnsupportedOperationException()
    override fun getBackgroundScanner() = throw UnsupportedOperationException()
    override fun observeStateChanges() = throw UnsupportedOperationException()
    override fun getState() = throw UnsupportedOperationException()
    override fun isScanRuntimePermissionGranted() = throw UnsupportedOperationException()
    override fun isConnectRuntimePermissionGranted() = throw UnsupportedOperationException()
    override fun getRecommendedScanRuntimePermissions() = throw UnsupportedOperationException()
    override fun getRecommendedConnectRuntimePermissions() = throw UnsupportedOperationException()
}
