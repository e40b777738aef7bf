/*
 * Checks the profile and sleep tabs. Values edited through their dialogs are written to the band
 * when "Enregistrer" is clicked, stored in the session, and confirmed with a toast. Each edit
 * opens a dialog, sets its field or time, confirms with the positive button and drains the looper.
 */
package eu.tordedex.applifit

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.fragments.MyProfileFragment
import eu.tordedex.applifit.fragments.SleepTimeFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Selects a bottom navigation tab and lets the fragment switch run.
     */
    private fun tab(home: MainActivity, id: Int) {
        home.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun theProfileGoesToTheBandAndIsStoredOnItsReply() {
        val band = wristband(day(100))
        val home = startWith(band)
        tab(home, R.id.navigation_my_profile)
        val profile = home.fragment(MyProfileFragment::class.java).view!!
        fun edit(field: Int, value: String) {
            profile.findViewById<View>(field).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.edittext_set_goal)!!.setText(value)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        edit(R.id.edittext_my_profile_age, "30")
        edit(R.id.edittext_my_profile_stride, "70")
        // An empty weight keeps the current value, which is still 65 below.
        edit(R.id.edittext_my_profile_weight, "")
        profile.click("Enregistrer")

        // The profile frame starts with 0x0C, then 165, which needs toByte because it is over 127.
        // The next two bytes are 0 in this case.
        assertArrayEquals(byteArrayOf(0x0C, 165.toByte(), 0, 0), band.written.last().copyOf(4))
        val session = Session.getInstance()
        // The order is age, stride, height, weight.
        assertEquals(listOf(30, 70, 165, 65), listOf(session.ageValue, session.strideValue, session.heightValue, session.weightValue))
        assertEquals("65", profile.findViewById<TextView>(R.id.edittext_my_profile_weight).text.toString())
        assertEquals("Profil enregistré", ShadowToast.getTextOfLatestToast())
        // Today's 2300 steps at a stride of 70 give 161000, shown as 1.61 km.
        assertEquals("1.61 km", home.findViewById<TextView>(R.id.text_view_nb_km).text.toString())
    }

    @Test
    fun theSleepTimeGoesToTheBandAndIsStoredOnItsReply() {
        val band = wristband(day(100))
        val home = startWith(band)
        tab(home, R.id.navigation_sleep_time)
        val sleep = home.fragment(SleepTimeFragment::class.java).view!!
        fun pick(label: Int, hour: Int, minute: Int) {
            sleep.findViewById<View>(label).performClick()
            val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
            // Sets the picker and then confirms, so the dialog's listener receives the time.
            dialog.updateTime(hour, minute)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        pick(R.id.textview_sleep_start, 23, 30)
        pick(R.id.textview_sleep_stop, 6, 15)
        sleep.click("Enregistrer")

        // Only the hours are written: byte 1 is 6 from the stop time and byte 2 is 23 from the
        // start time. The minutes are dropped.
        assertArrayEquals(byteArrayOf(0x02, 6, 23), band.written.last().copyOf(3))
        // The stored times keep only the hours, with the minutes as 00.
        assertEquals(listOf("23:00", "06:00"), listOf(Session.getInstance().sleepStart, Session.getInstance().sleepStop))
        assertEquals("Nuit enregistrée", ShadowToast.getTextOfLatestToast())
    }
}
