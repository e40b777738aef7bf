/*
 * Lets the user choose a sleep window, shown as "HH:MM" text and on a circular timer view.
 * onViewCreated loads the stored start and stop strings from Session, splits them on ":" to set
 * the circle, and keeps the text views in step with drags on the circle. The change handlers open
 * 24-hour time pickers whose chosen hour updates the fields, the text and the circle. Saving sends
 * the stop and start hours to the wristband over BLE, and onSleeptimeSetted copies the displayed
 * text back into Session.
 */
package eu.tordedex.applifit.fragments

import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import com.yinglan.circleviewlibrary.CircleAlarmTimerView

import eu.tordedex.applifit.R
import eu.tordedex.applifit.Session
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import eu.tordedex.applifit.wirstbandutils.SetDayMode

import java.util.Calendar

class SleepTimeFragment : Fragment() {

    /**
     * These defaults (22:00 to 7:00) stay in effect until a picker changes them, since
     * onViewCreated reads Session but never sets these fields.
     */
    var hourStart = 22
    var minStart = 0
    var hourStop = 7
    var minStop = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sleep_time, container, false)
    }

    /**
     * Takes no arguments because the times shown come from Session, not from fragment arguments.
     */
    companion object {
        @JvmStatic
        fun newInstance(): SleepTimeFragment {
            return SleepTimeFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<TextView>(R.id.textview_sleep_start).text = Session.getInstance().sleepStart
        this.view!!.findViewById<TextView>(R.id.textview_sleep_stop).text = Session.getInstance().sleepStop
        // Session values must be "hour:minute" with numeric parts, e.g. "22:30" gives 22 and 30; a
        // string without ":" or with non-digits makes the index or toInt throw.
        this.view!!.findViewById<CircleAlarmTimerView>(R.id.circletimerview).setStartHourMinute(Session.getInstance().sleepStart.split(":")[0].toInt(),
            Session.getInstance().sleepStart.split(":")[1].toInt()
        )
        this.view!!.findViewById<CircleAlarmTimerView>(R.id.circletimerview).setEndHourMinute(Session.getInstance().sleepStop.split(":")[0].toInt(),
            Session.getInstance().sleepStop.split(":")[1].toInt()
        )

        // Drags on the circle update only the two text views; the fields and Session stay
        // unchanged until a picker or onSleeptimeSetted runs.
        this.view!!.findViewById<CircleAlarmTimerView>(R.id.circletimerview).setOnTimeChangedListener(object: CircleAlarmTimerView.OnTimeChangedListener {
            override fun start(starting: String) {
                this@SleepTimeFragment.view!!.findViewById<TextView>(R.id.textview_sleep_start).text = starting
            }

            override fun end(ending: String) {
                this@SleepTimeFragment.view!!.findViewById<TextView>(R.id.textview_sleep_stop).text = ending
            }

        })
    }

    fun onChangeStartClicked() {
        val cal = Calendar.getInstance()
        val hour = cal[Calendar.HOUR_OF_DAY]
        val minute = cal[Calendar.MINUTE]
        val timeSetListener = TimePickerDialog.OnTimeSetListener { timePicker: TimePicker?, hourOfDay: Int, minuteOfDay: Int ->
            hourStart = hourOfDay
            minStart = minuteOfDay
            // The format keeps only the hour, so picking 23:45 shows "23:00" and the circle gets
            // 23 and 0, while minStart still holds 45.
            view!!.findViewById<TextView>(R.id.textview_sleep_start).text = String.format("%02d:00", hourOfDay)
            view!!.findViewById<CircleAlarmTimerView>(R.id.circletimerview).setStartHourMinute(view!!.findViewById<TextView>(R.id.textview_sleep_start).text.split(":")[0].toInt(),
                view!!.findViewById<TextView>(R.id.textview_sleep_start).text.split(":")[1].toInt())
        }
        // The picker opens at the current clock time rather than the stored start, and true
        // selects 24-hour mode.
        TimePickerDialog(activity, timeSetListener, hour, minute, true).show()
    }

    fun onChangeStopClicked() {
        val cal = Calendar.getInstance()
        val hour = cal[Calendar.HOUR_OF_DAY]
        val minute = cal[Calendar.MINUTE]
        val timeSetListener = TimePickerDialog.OnTimeSetListener { timePicker: TimePicker?, hourOfDay: Int, minuteOfDay: Int ->
            hourStop = hourOfDay
            minStop = minuteOfDay
            // Same hour-only formatting as the start picker, e.g. 6:30 shows "06:00".
            view!!.findViewById<TextView>(R.id.textview_sleep_stop).text = String.format("%02d:00", hourOfDay)
            view!!.findViewById<CircleAlarmTimerView>(R.id.circletimerview).setEndHourMinute(view!!.findViewById<TextView>(R.id.textview_sleep_stop).text.split(":")[0].toInt(),
                view!!.findViewById<TextView>(R.id.textview_sleep_stop).text.split(":")[1].toInt())
        }
        TimePickerDialog(activity, timeSetListener, hour, minute, true).show()
    }

    /**
     * Only hours are sent, stop first and then start, so minutes never reach the device; outside
     * MainActivity nothing is written.
     */
    fun OnSaveSleepTimeClicked() {
        if (activity is MainActivity) {
            (activity as MainActivity).bleManagerRX.bleWrite(CommonUtils.UUID_CHARACTERISTIC_COMMAND, SetDayMode.setDayModeValue(hourStop, hourStart))
        }
    }

    fun onSleeptimeSetted() {
        // Stores whatever text is shown, so a picker choice is saved with ":00" while a circle
        // drag keeps the minutes the circle reported.
        Session.getInstance().sleepStart = view!!.findViewById<TextView>(R.id.textview_sleep_start).text.toString()
        Session.getInstance().sleepStop = view!!.findViewById<TextView>(R.id.textview_sleep_stop).text.toString()
        Toast.makeText(context, getString(R.string.night_saved), Toast.LENGTH_SHORT).show()

    }



}
