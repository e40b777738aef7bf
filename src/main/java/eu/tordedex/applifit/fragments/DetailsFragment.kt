/*
 * Shows a dialog that charts one daily metric as a line: steps, sleep minutes, kilometres or
 * calories. It covers each day stored for the session's wristband, plus today's running total.
 * newInstance puts the metric code into the arguments, onCreate reads it into infoType, and
 * onViewCreated calls getData to build the main chart data and a darkened copy for the preview
 * chart below it. Each viewport change on the preview chart is copied to the main chart through
 * ViewportListener, since the main chart's own zoom and scroll are switched off. onResume
 * stretches the dialog window to full width.
 */
package eu.tordedex.applifit.fragments

import android.os.Bundle
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.DialogFragment
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import eu.tordedex.applifit.R
import eu.tordedex.applifit.Session
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.model.WirstBandDailyActivities
import eu.tordedex.applifit.util.UnityConverter
import io.realm.eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy
import lecho.lib.hellocharts.gesture.ZoomType
import lecho.lib.hellocharts.listener.ViewportChangeListener
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.util.ChartUtils
import lecho.lib.hellocharts.view.LineChartView
import lecho.lib.hellocharts.view.PreviewLineChartView
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * A simple [DialogFragment] subclass.
 * Use the [DetailsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DetailsFragment : DialogFragment() {
    /**
     * Metric code from the arguments. STEP, SLEEP and WALK select their branches, and any other
     * value is charted as calories, but the line colour is only set when it equals CALORIE.
     */
    private var infoType: Int = 0
    /**
     * Main chart data filled by getData; it stays null when there is no stored day, and null is
     * then handed to the chart.
     */
    private var data: LineChartData? = null
    /**
     * Preview chart data, built from data with points and labels hidden and a darker line colour.
     */
    private var previewData: LineChartData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was created without arguments; newInstance always
        // supplies a bundle, and infoType keeps 0 (STEP) only if that bundle is empty.
        if (!arguments!!.isEmpty) {
            infoType = arguments!!.getInt(ARG_INFOTYPE)

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment machinery adds the returned view itself.
        return inflater.inflate(R.layout.fragment_details_step, container, false)
    }

    // The support library's Fragment has no requireView(): this one throws while no view exists.
    private fun requireView(): View = view!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removes the dialog's title bar; Window.requestFeature only takes effect before the
        // window's content is added.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Must come first: getData fills data and previewData and switches between the graph and
        // no-data views that the next lines touch.
        getData()
        requireView().findViewById<LineChartView>(R.id.chart).lineChartData = data
        requireView().findViewById<LineChartView>(R.id.chart).isZoomEnabled = false
        requireView().findViewById<LineChartView>(R.id.chart).isScrollEnabled = false
        requireView().findViewById<PreviewLineChartView>(R.id.chart_preview).lineChartData = previewData
        requireView().findViewById<PreviewLineChartView>(R.id.chart_preview).setViewportChangeListener(ViewportListener())
        // Starts the preview selection on the middle half of the x range without animation and
        // limits preview zooming to the horizontal axis.
        previewX(false)
    }

    private fun getData() {
        var count = 0
        // The cast throws unless the host is a MainActivity; a null list leaves count at 0, which
        // shows the no-data text.
        var results: List<WirstBandDailyActivities>? = (activity as MainActivity).wirstBandDailyActivitiesByMacAddresses
        if (results != null) {
            // Stored days come newest first: reversed, they run oldest first up to today's slot.
            results = results.reversed()
            // One extra slot for today's value, which is not stored yet. Example: 6 stored days
            // give count 7, with indices 0–5 for stored days and 6 for today. An empty list gives
            // count 1 and still shows the no-data text.
            count = results.size + 1
        }
        val valuesX = ArrayList<PointValue>()
        val axisX = Axis()
        val axisY = Axis()
        // X labels (days of the month ..)
        val axisValuesLable = ArrayList<AxisValue>()

        // Needs at least one stored day; today's value alone is never charted.
        if (count > 1) {
            requireView().findViewById<PercentRelativeLayout>(R.id.layout_graph).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textview_no_data).visibility = View.GONE
            // The index is also the x coordinate. A stored day from another MAC address adds no
            // point and no label, so its x slot stays empty on the axis.
            for (index in 0 until count) {
                var xNext: PointValue
                val axisLable: AxisValue

                // Last item = Daily step not inserted in the database yet.
                if (index == count - 1) {
                    // Today's date from the device clock, formatted day/month like the stored
                    // days.
                    val millis = Date().time
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = millis
                    val formattedDate = DateFormat.format("dd/MM", calendar).toString()
                    if (infoType == STEP) {
                        // Today's figures come from the home fragment's running totals rather than
                        // the database.
                        val step = (activity as MainActivity).mHomeFragment.totalStep
                        xNext = PointValue(index.toFloat(), step.toFloat())
                        xNext.setLabel(step.toString())
                        axisY.name = getString(R.string.total_steps)
                        axisX.name = getString(R.string.date)
                    } else if (infoType == SLEEP) {
                        val minSlept = (activity as MainActivity).mHomeFragment.totalSleepMin
                        xNext = PointValue(index.toFloat(), minSlept.toFloat())
                        xNext.setLabel(minutesToString(minSlept))
                        axisY.name = getString(R.string.total_sleep)
                        axisX.name = getString(R.string.date)
                    } else if (infoType == WALK) {
                        val step = (activity as MainActivity).mHomeFragment.totalStep
                        // Converted with the session's stride value: 10000 steps and a stride
                        // value of 70 give 10000 × 70 / 100000 = 7.
                        val nbKmWalked = step * Session.getInstance().strideValue / 100000
                        xNext = PointValue(index.toFloat(), nbKmWalked.toFloat())
                        xNext.setLabel(nbKmWalked.toString())
                        axisY.name = getString(R.string.total_kms)
                        axisX.name = getString(R.string.date)
                    } else {
                        // Calories are derived from the session weight and today's steps, then
                        // truncated by toInt.
                        val calories = UnityConverter.getCaloriesSpent(Session.getInstance().weightValue, (activity as MainActivity).mHomeFragment.totalStep).toInt()
                        xNext = PointValue(index.toFloat(), calories.toFloat())
                        xNext.setLabel(calories.toString())
                        axisY.name = getString(R.string.total_calories_burned)
                        axisX.name = getString(R.string.date)
                    }
                    valuesX.add(xNext)
                    axisLable = AxisValue(index.toFloat(), formattedDate.toCharArray())
                    axisValuesLable.add(axisLable)
                } else if (Session.getInstance().macAddress.equals((results!![index] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy).`realmGet$macAddress`())) {
                    // The stored date is read as epoch milliseconds, feeding the same dd/MM label
                    // as today's point.
                    val millis = (results!![index] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy).`realmGet$date`()
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = millis
                    val formattedDate = DateFormat.format("dd/MM", calendar).toString()
                    if (infoType == STEP) {
                        val step = (results!![index] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy).`realmGet$nbStep`()
                        xNext = PointValue(index.toFloat(), step.toFloat())
                        xNext.setLabel(step.toString())
                        axisY.name = getString(R.string.total_steps)
                        axisX.name = getString(R.string.date)
                    } else if (infoType == SLEEP) {
                        val minutesSlept = (results!![index] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy).`realmGet$nbMinutesSlept`()
                        xNext = PointValue(index.toFloat(), minutesSlept.toFloat())
                        // Sleep labels read as hours and minutes, for example 135 minutes shows
                        // "02:15", while the y value stays in minutes.
                        xNext.setLabel(minutesToString(minutesSlept))
                        axisY.name = getString(R.string.total_sleep)
                        axisX.name = getString(R.string.date)
                    } else if (infoType == WALK) {
                        // Stored days keep meters: they are divided down to kilometres, as today's
                        // point is.
                        val nbKmWalked = (results!![index] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy).`realmGet$nbMetersWalked`() / 1000
                        xNext = PointValue(index.toFloat(), nbKmWalked.toFloat())
                        xNext.setLabel(nbKmWalked.toString())
                        axisY.name = getString(R.string.total_kms)
                        axisX.name = getString(R.string.date)
                    } else {
                        val calories = (results!![index] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy).`realmGet$nbCaloriesSpent`().toInt()
                        xNext = PointValue(index.toFloat(), calories.toFloat())
                        xNext.setLabel(calories.toString())
                        axisY.name = getString(R.string.total_calories_burned)
                        axisX.name = getString(R.string.date)
                    }
                    valuesX.add(xNext)
                    axisLable = AxisValue(index.toFloat(), formattedDate.toCharArray())
                    axisValuesLable.add(axisLable)
                }

            }

            // Labels exist only at the plotted x positions, so skipped days show no date.
            axisX.values = axisValuesLable
            val lineX = Line(valuesX)
            // Cubic lines are drawn as smooth curves through the points rather than straight
            // segments.
            lineX.isCubic = true
            // A metric code outside the four constants leaves the Line's default colour.
            if (infoType == STEP) {
                lineX.color = ChartUtils.COLOR_BLUE
            } else if (infoType == SLEEP) {
                lineX.color = ChartUtils.COLOR_VIOLET
            } else if (infoType == WALK) {
                lineX.color = ChartUtils.COLOR_ORANGE
            } else if (infoType == CALORIE) {
                lineX.color = ChartUtils.COLOR_RED
            }
            lineX.setHasPoints(true)
            lineX.setHasLabels(true)
            val lines = ArrayList<Line>()
            lines.add(lineX)

            data = LineChartData(lines)
            data!!.axisXBottom = axisX
            // setHasLines adds horizontal grid lines at the y axis values.
            data!!.axisYLeft = axisY.setHasLines(true)

            // Built through LineChartData's copy constructor, then only the first line is
            // restyled: no points, no labels, darker colour.
            previewData = LineChartData(data)
            previewData!!.lines[0].setHasPoints(false).setHasLabels(false)
            previewData!!.lines[0].color = ChartUtils.DEFAULT_DARKEN_COLOR
        } else {
            requireView().findViewById<PercentRelativeLayout>(R.id.layout_graph).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textview_no_data).visibility = View.VISIBLE
        }

    }

    /**
     * Example: 1500 minutes give "25:00", because hours are not wrapped at 24.
     */
    private fun minutesToString(minSlept: Int): String {
        val hours = minSlept / 60
        val min = minSlept % 60
        return String.format("%02d:%02d", hours, min)
    }

    /**
     * Viewport listener for the preview chart (lower one). It applies the area selected
     * on the preview chart to the viewport of the main chart.
     */
    private inner class ViewportListener : ViewportChangeListener {

        /**
         * Fired on each change of the preview selection; this is the only path that moves the main
         * chart, since its zoom and scroll are disabled.
         */
        override fun onViewportChanged(newViewport: Viewport) {
            requireView().findViewById<LineChartView>(R.id.chart).currentViewport = newViewport
        }

    }

    /**
     * Selects the middle half vertically by insetting a quarter of the height on each side. A
     * maximum viewport 400 high gives dy 100 and keeps the band 100 to 300.
     */
    private fun previewY() {

        // A copy is taken so the main chart's maximum viewport is not changed by inset.
        val tempViewport = Viewport(requireView().findViewById<LineChartView>(R.id.chart).maximumViewport)
        val dy = tempViewport.height() / 4
        tempViewport.inset(0f, dy)
        requireView().findViewById<PreviewLineChartView>(R.id.chart_preview).setCurrentViewportWithAnimation(tempViewport)
        requireView().findViewById<PreviewLineChartView>(R.id.chart_preview).zoomType = ZoomType.VERTICAL
    }

    /**
     * A maximum viewport from 0 to 6 on x gives dx 1.5 and a selection from 1.5 to 4.5. animate
     * chooses between the animated and immediate setter.
     */
    private fun previewX(animate: Boolean) {
        val tempViewport = Viewport(requireView().findViewById<LineChartView>(R.id.chart).maximumViewport)
        val dx = tempViewport.width() / 4
        tempViewport.inset(dx, 0f)
        if (animate) {
            requireView().findViewById<PreviewLineChartView>(R.id.chart_preview).setCurrentViewportWithAnimation(tempViewport)
        } else {
            requireView().findViewById<PreviewLineChartView>(R.id.chart_preview).setCurrentViewport(tempViewport)
        }
        requireView().findViewById<PreviewLineChartView>(R.id.chart_preview).zoomType = ZoomType.HORIZONTAL
    }

    /**
     * Insets both axes by a quarter of their range but leaves the preview's zoom type as it was.
     */
    private fun previewXY() {
        // Better to not modify viewport of any chart directly so create a copy.
        val tempViewport = Viewport(requireView().findViewById<LineChartView>(R.id.chart).maximumViewport)
        // Make temp viewport smaller.
        val dx = tempViewport.width() / 4
        val dy = tempViewport.height() / 4
        tempViewport.inset(dx, dy)
        requireView().findViewById<PreviewLineChartView>(R.id.chart_preview).setCurrentViewportWithAnimation(tempViewport)
    }

    override fun onResume() {
        super.onResume()
        // full width, height fitting the content
        val params = dialog.window!!.attributes
        // Reapplied on each resume so the dialog spans the screen width instead of its default
        // size, with height fitting the content.
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = params
    }

    companion object {
        /**
         * Plain values, not const. Callers pass one of these four to newInstance.
         */
        val STEP = 0
        val SLEEP = 1
        val WALK = 2
        val CALORIE = 3
        private const val ARG_INFOTYPE = "info_type"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param type Type of information to chart
         * @return A new instance of fragment DetailsFragment.
         */
        @JvmStatic
        fun newInstance(type: Int): DetailsFragment {
            // The type travels in the arguments bundle, which the fragment manager restores when
            // it recreates the fragment, so onCreate can read it again.
            val fragment = DetailsFragment()
            val args = Bundle(1)
            args.putInt(ARG_INFOTYPE, type)
            fragment.arguments = args
            return fragment
        }
    }
}
