// The start: the app under Robolectric (the Android host here), with the wristband stand-in of stubs/ in place of the radio.
package start

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import eu.tordedex.applifit.BLEManager.BLEManagerRX
import eu.tordedex.applifit.R
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wristband.BandDay
import wristband.StandInBand
import wristband.StandInBleClient
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val lines = File(System.getProperty("band", "stubs/band-days.txt")).readLines().filter { it.isNotBlank() }
        phone(StandInBand("Wristband", "C4:7C:8D:6A:00:01", days = bandDays(lines)))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        fun text(id: Int) = home.findViewById<TextView>(id).text
        println("Aujourd'hui : ${text(R.id.text_view_nb_step)} pas, ${text(R.id.text_view_nb_km)}, ${text(R.id.text_view_nb_cal)}")
        val rows = home.findViewById<ViewGroup>(R.id.ll_week_data)
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            val met = if (row.findViewById<CheckBox>(R.id.day_goal_succeed).isChecked) "objectif atteint" else "objectif manqué"
            println("${row.findViewById<TextView>(R.id.day_title).text} : ${row.findViewById<TextView>(R.id.day_value).text} pas, $met")
        }
    }
}

/** The host as a phone has it (BLE feature, location permission, location on), with the bands in place of the radio. */
fun phone(vararg bands: StandInBand) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    BLEManagerRX.instance.rxBleClient = StandInBleClient(*bands)
}

/** A line a day, oldest first and the last one today, of 24 hourly values each ("s80": slept 80 %). */
fun bandDays(lines: List<String>): List<BandDay> = lines.mapIndexed { i, line ->
    val date = Calendar.getInstance()
    date.add(Calendar.DAY_OF_YEAR, i - lines.size + 1)
    val hours = line.trim().split(Regex("\\s+")).map { if (it.startsWith("s")) CommonUtils.STEP_SLEEP_BOUNDARY + it.drop(1).toInt() else it.toInt() }
    BandDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), hours.toIntArray())
}
