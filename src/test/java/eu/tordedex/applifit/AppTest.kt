/*
 * Starts the app with no band in range and checks that the home tab shows first. It also checks
 * that the bottom navigation switches the visible fragment, that the application has the expected
 * class, and that the BLE manager singleton points at the started activity.
 */
package eu.tordedex.applifit

import android.support.design.widget.BottomNavigationView
import android.view.View
import eu.tordedex.applifit.BLEManager.BLEManagerRX
import eu.tordedex.applifit.fragments.HomeFragment
import eu.tordedex.applifit.fragments.MyProfileFragment
import eu.tordedex.applifit.fragments.SleepTimeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startsOnHomeAndTheNavigationSwitchesTabs() {
        val home = startWith()
        assertTrue(RuntimeEnvironment.getApplication() is RunningPlusApplication)
        assertEquals(home, BLEManagerRX.instance.currentActivity)
        val tabs = listOf(HomeFragment::class.java, MyProfileFragment::class.java, SleepTimeFragment::class.java)
        // Lists only the fragments whose isVisible is true, so each assertion checks that exactly
        // one tab is shown.
        fun shown() = tabs.filter { home.fragment(it).isVisible }
        assertEquals(listOf(HomeFragment::class.java), shown())

        val navigation = home.findViewById<BottomNavigationView>(R.id.navigation)
        navigation.findViewById<View>(R.id.navigation_my_profile).performClick()
        // Fragment transactions run on the main looper, so the looper is drained before visibility
        // is read.
        idle()
        assertEquals(listOf(MyProfileFragment::class.java), shown())
        navigation.findViewById<View>(R.id.navigation_sleep_time).performClick()
        idle()
        assertEquals(listOf(SleepTimeFragment::class.java), shown())
        navigation.findViewById<View>(R.id.navigation_home).performClick()
        idle()
        assertEquals(listOf(HomeFragment::class.java), shown())
    }
}
