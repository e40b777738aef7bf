package eu.tordedex.applifit

import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.tordedex.applifit.BLEManager.BLEManagerRX
import eu.tordedex.applifit.activities.MainActivity
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import start.bandDays
import start.phone
import wristband.StandInBand

private var bandCount = 0

/** A band named "Wristband" with a MAC of its own, holding [days]: oldest first, the last one today. */
fun wristband(vararg days: String) =
    StandInBand("Wristband", String.format("C4:7C:8D:6A:%02X:%02X", ++bandCount / 256, bandCount % 256), days = bandDays(days.toList()))

/** One hour slept at 50 % (30 minutes), then 23 hours of [steps] steps each. */
fun day(steps: Int) = "s50 " + "$steps ".repeat(23)

/**
 * The app launched in a new process, as the start does, with [bands] in range and the phone then changed by [before].
 * The manager and the Realm store outlive each test's app: the manager starts unconnected and the store empty.
 */
fun startWith(vararg bands: StandInBand, before: () -> Unit = {}): MainActivity {
    BLEManagerRX.instance.apply { bleDevice = null; connectionObservable = null; listMacToIgnore.clear(); dispose() }
    (Realm::class.java.getDeclaredField("STORES").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    phone(*bands)
    before()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : Fragment> MainActivity.fragment(type: Class<T>): T = supportFragmentManager.fragments.filterIsInstance(type).first()

/** Clicks the view under this one that shows [text], as a user does. */
fun View.click(text: String) {
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    find(this)!!.performClick()
    idle()
}
