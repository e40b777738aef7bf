/*
 * Draws a seven-day column chart of wristband activity, starting at a day-of-year index passed in
 * through the fragment arguments. newInstance stores that index in a Bundle and onCreate reads it
 * back. Once the view exists, onViewCreated reverses the activity list held by MainActivity and
 * hands it to setData. setData finds each day's entry by date and builds steps, distance and
 * calories subcolumns. It then sets the chart's vertical range itself instead of letting the chart
 * compute it, and it needs the fragment's view, so it must run after onCreateView.
 */
package eu.tordedex.applifit.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import eu.tordedex.applifit.R
import eu.tordedex.applifit.Session
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.model.WirstBandDailyActivities
import eu.tordedex.applifit.util.UnityConverter

import io.realm.eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy

import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Column
import lecho.lib.hellocharts.model.ColumnChartData
import lecho.lib.hellocharts.model.SubcolumnValue
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.util.ChartUtils
import lecho.lib.hellocharts.view.ColumnChartView

import java.util.Calendar

class GraphFragment : Fragment() {
    /**
     * First day of the year shown; it stays 0 when the arguments bundle is empty.
     */
    private var dayIndex: Int = 0
    private var data: ColumnChartData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was created without a bundle; newInstance always sets
        // one.
        if (!arguments!!.isEmpty) {
            dayIndex = arguments!!.getInt(ARG_DAY_OF_YEAR)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_graph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mainActivity = activity as MainActivity

        if (mainActivity.wirstBandDailyActivitiesByMacAddresses != null) {
            // Because the list is reversed, the first-match search in setData picks whichever
            // entry came last in MainActivity's list when several entries share a day.
            setData(dayIndex, mainActivity.wirstBandDailyActivitiesByMacAddresses!!.reversed())
        }
    }

    fun setData(startDayIndex: Int, wirstBandDailyActivities: List<WirstBandDailyActivities>) {
        // The end is exclusive, so a start of 100 covers days 100 to 106.
        val endVal = startDayIndex + 7
        val axisX = Axis()
        val axisY = Axis()
        val axisValues = ArrayList<AxisValue>()
        val columns = ArrayList<Column>()
        axisX.name = getString(R.string.date)
        var wirstActivity: WirstBandDailyActivities?
        var max = Session.getInstance().goalValue
        // Integer division adds a fifth of the goal as headroom, so a goal of 10000 gives a
        // ceiling of 12000.
        max += max / 5
        // This stays 0 unless at least one day in the range has an entry.
        var maxAxis = 0

        for (i in startDayIndex until endVal) {
            val columnDay = Calendar.getInstance()
            // Calendar is lenient by default, so a day past the year's end rolls into the next
            // year, and one below 1 into the year before.
            columnDay.set(Calendar.DAY_OF_YEAR, i)
            val values = ArrayList<SubcolumnValue>()
            var j = 0
            val len = wirstBandDailyActivities.size
            // Reset for every column so the previous day's match is not reused.
            wirstActivity = null

            while (j < len) {
                val day = Calendar.getInstance()
                // The cast assumes every entry is a Realm proxy object; any other instance throws
                // ClassCastException.
                day.timeInMillis = (wirstBandDailyActivities[j] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy).`realmGet$date`()

                // The day and its year are compared, and the first matching entry in list order
                // wins.
                if (columnDay.get(Calendar.YEAR) == day.get(Calendar.YEAR) && columnDay.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                    wirstActivity = wirstBandDailyActivities[j]
                    break
                }
                ++j
            }

            if (wirstActivity != null) {
                val proxy = wirstActivity as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy
                var steps = proxy.`realmGet$nbStep`()
                // The ceiling only grows; 15000 steps raises it to 18000.
                if (steps > max)
                    max = steps + steps / 5
                if (steps > maxAxis)
                    maxAxis = steps + steps / 5
                val value = SubcolumnValue(steps.toFloat(), ChartUtils.COLOR_BLUE)
                value.setLabel(steps.toString())
                values.add(value)

                // Meters are plotted raw on the same axis as steps, while the label shows
                // kilometers: 2500 becomes "2.50 km". The decimal separator follows the default
                // locale.
                val meters = proxy.`realmGet$nbMetersWalked`().toFloat()
                val meterValue = SubcolumnValue(meters, ChartUtils.COLOR_ORANGE)
                meterValue.setLabel(String.format("%.2f km", meters / 1000))
                values.add(meterValue)

                var calories = proxy.`realmGet$nbCaloriesSpent`().toInt()
                val calValue = SubcolumnValue(calories.toFloat(), ChartUtils.COLOR_RED)
                calValue.setLabel(calories.toString())
                values.add(calValue)
                val column = Column(values)
                column.setHasLabels(true)
                columns.add(column)
            } else {
                // A day without an entry still gets the same three subcolumns, built from zero
                // steps, so every column has the same shape; its labels are hidden.
                val value = SubcolumnValue(0f, ChartUtils.COLOR_BLUE)
                value.setLabel(0.toString())
                values.add(value)
                val meters = (Session.getInstance().strideValue * 0).toFloat()
                val meterValue = SubcolumnValue(meters / 100000, ChartUtils.COLOR_ORANGE)
                meterValue.setLabel(String.format("%.2f km", meters))
                values.add(meterValue)
                // Calories for the empty day come from UnityConverter with the session weight and
                // zero steps.
                val calories = UnityConverter.getCaloriesSpent(Session.getInstance().weightValue, 0).toInt()
                val calValue = SubcolumnValue(calories.toFloat(), ChartUtils.COLOR_RED)
                calValue.setLabel(calories.toString())
                values.add(calValue)
                val column = Column(values)
                column.setHasLabels(false)
                columns.add(column)
            }
        }

        // Labels are rebuilt from the same day indices, so label i sits under column i.
        for (i in 0..6) {
            val day = Calendar.getInstance()
            day.set(Calendar.DAY_OF_YEAR, startDayIndex + i)
            axisValues.add(AxisValue(i.toFloat(), DateFormat.format("dd/MM", day).toString().toCharArray()))
        }
        axisX.setValues(axisValues)
        // Six characters fit the five-character "dd/MM" label.
        axisX.setMaxLabelChars(6)
        data = ColumnChartData(columns)
        data!!.setAxisXBottom(axisX)
        data!!.setAxisYLeft(axisY.setHasLines(true))
        view!!.findViewById<ColumnChartView>(R.id.chart).setColumnChartData(data)
        view!!.findViewById<ColumnChartView>(R.id.chart).setZoomEnabled(false)
        // The maximum viewport spans from 0 up to the goal-based ceiling, or higher if a day
        // exceeded it.
        var v = Viewport(view!!.findViewById<ColumnChartView>(R.id.chart).maximumViewport)
        v.top = max.toFloat()
        v.bottom = 0f
        view!!.findViewById<ColumnChartView>(R.id.chart).maximumViewport = v
        // When any day had data, the visible top becomes that day's peak plus a fifth; otherwise
        // it stays at the ceiling.
        if (maxAxis != 0)
            v.top = maxAxis.toFloat()
        view!!.findViewById<ColumnChartView>(R.id.chart).currentViewport = v
        // With calculation off, the chart keeps the viewports set above instead of recomputing
        // them from the data.
        view!!.findViewById<ColumnChartView>(R.id.chart).setViewportCalculationEnabled(false)
    }

    /**
     * Splits a minute count into hours and minutes, so 135 gives "02:15".
     */
    private fun minutesToString(min: Int): String {
        val hours = min / 60
        val minutes = min % 60
        return String.format("%02d:%02d", hours, minutes)
    }

    companion object {
        private var ARG_DAY_OF_YEAR = "day_of_year"
        private var ARG_WEEK_OF_MONTH = "week_of_month"

        @JvmStatic
        fun newInstance(dayIndex: Int, weekIndex: Int): GraphFragment {
            // The day index stored here is read back in onCreate under the same key.
            val fragment = GraphFragment()
            val args = Bundle(1)
            args.putInt(ARG_DAY_OF_YEAR, dayIndex)
            args.putInt(ARG_WEEK_OF_MONTH, weekIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
