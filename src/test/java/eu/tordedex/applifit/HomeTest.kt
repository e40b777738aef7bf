/*
 * Checks the home screen: the daily goal dialog, the month header with its arrows, and the detail
 * charts. A goal typed in the dialog is written to the band, stored in the session and shown in
 * the step text. An empty goal writes nothing. Each check reads the views back after a click and a
 * looper drain.
 */
package eu.tordedex.applifit

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.fragments.DetailsFragment
import lecho.lib.hellocharts.view.LineChartView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private fun text(home: MainActivity, id: Int) = home.findViewById<TextView>(id).text.toString()

    /**
     * Opens the goal dialog through the view showing "Objectif", types the value and confirms with
     * the positive button.
     */
    private fun enterGoal(home: MainActivity, goal: String) {
        home.findViewById<View>(R.id.swipe_refresh).click("Objectif")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edittext_set_goal)!!.setText(goal)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun theDailyGoalGoesToTheBandAndChangesOnItsReply() {
        val band = wristband(day(100))
        val home = startWith(band)
        enterGoal(home, "12000")
        // 12000 is 0x2EE0, so the last written frame starts with 0x0B, 1, 0x2E, 0xE0.
        assertArrayEquals(byteArrayOf(0x0B, 1, 0x2E, 0xE0.toByte()), band.written.last().copyOf(4))
        assertEquals(12000, Session.getInstance().goalValue)
        // day(100) gives 23 hours of 100 steps, so today shows 2300 against the new goal.
        assertEquals("2300 / 12000", text(home, R.id.text_view_nb_step))

        val frames = band.written.size
        enterGoal(home, "")
        // An empty goal writes no frame, and the stored goal stays the same.
        assertEquals(frames, band.written.size)
        assertEquals(12000, Session.getInstance().goalValue)
    }

    @Test
    fun monthsWrapAcrossTheYearEnd() {
        val home = startWith()
        val months = home.resources.getStringArray(R.array.months)
        val now = Calendar.getInstance()
        assertEquals(months[now.get(Calendar.MONTH)], text(home, R.id.month_title))
        val root = home.findViewById<View>(R.id.swipe_refresh)
        // Twelve minus the month index clicks lead from the current month to January of next year.
        // From December (index 11), one click is enough.
        repeat(12 - now.get(Calendar.MONTH)) { root.click(">") }
        assertEquals(listOf("Janvier", "${now.get(Calendar.YEAR) + 1}"), listOf(text(home, R.id.month_title), text(home, R.id.year_title)))
        // One step back crosses the year end again.
        root.click("<")
        assertEquals(listOf("Décembre", "${now.get(Calendar.YEAR)}"), listOf(text(home, R.id.month_title), text(home, R.id.year_title)))
    }

    @Test
    fun detailChartsShowTheStoredDaysAndToday() {
        val home = startWith(wristband(day(100), day(300), day(200)))
        fun points(tag: String) = (home.supportFragmentManager.findFragmentByTag(tag) as DetailsFragment).view!!
            .findViewById<LineChartView>(R.id.chart).lineChartData.lines[0].values.map { it.y.toInt() }

        home.findViewById<View>(R.id.text_view_nb_step).performClick()
        idle()
        // The days in stored order are 2300, 6900 and 4600 steps, with today last.
        assertEquals(listOf(2300, 6900, 4600), points("fragment_details_step"))
        home.findViewById<View>(R.id.swipe_refresh).click("Sommeil")
        // Each day has one hour slept at 50 %, which is 30 minutes.
        assertEquals(listOf(30, 30, 30), points("fragment_details_sleep"))
        home.findViewById<View>(R.id.text_view_nb_km).performClick()
        idle()
        // The values are whole kilometres, computed as steps × 55 / 100 / 1000 with integer
        // division: 2300 gives 1, 6900 gives 3 and 4600 gives 2.
        assertEquals(listOf(2300 * 55 / 100 / 1000, 6900 * 55 / 100 / 1000, 4600 * 55 / 100000), points("fragment_details_walked"))
    }
}
