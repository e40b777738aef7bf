/*
 * Displays the day's step, distance and calorie totals against a goal, a list of up to five recent
 * days with goal checkmarks, and a pager of weekly graph pages for a chosen month. The host
 * MainActivity drives it: a sync start shows a progress bar, a sync end hides it and reloads the
 * stored daily activities into the list and graph, and a received day fills the totals. The step
 * and sleep totals are kept in fields so that a goal or profile change can redraw the figures from
 * Session without new data. onCreate must run before onViewCreated, because the month and year
 * titles read the fields it sets.
 */
package eu.tordedex.applifit.fragments

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Context

import eu.tordedex.applifit.R
import eu.tordedex.applifit.Session
import eu.tordedex.applifit.activities.BaseActivity
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.adapters.GraphPagerAdapter
import eu.tordedex.applifit.custom.InputFilterMinMax
import eu.tordedex.applifit.model.WirstBandDailyActivities
import eu.tordedex.applifit.model.WirstBandDate
import eu.tordedex.applifit.util.UnityConverter
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import eu.tordedex.applifit.wirstbandutils.SetGoalValue

import io.realm.eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy

import java.util.Calendar
import java.util.Date

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment : Fragment() {
  /**
   * Singleton holding the goal, stride and weight values that the displayed figures are computed
   * from.
   */
  var session: Session = Session.getInstance()

  /**
   * One page per week of the displayed month; displayGraph clears and refills it on every call.
   */
  private val listGraphs = ArrayList<GraphFragment>()
  /**
   * Null until the first displayGraph call; a non-null value selects the branch that tears down
   * and rebuilds the existing pages.
   */
  var pagerAdapter: GraphPagerAdapter? = null
  private var infoType: Int = 0
  /**
   * Read only in onCreate, to pick the month and year shown first.
   */
  var dateNowInLong: Long = Date().time
  /**
   * Goal parsed by setGoal and held until onGoalSetted copies it into the session.
   */
  var newMax: Int = 0
  /**
   * Indexed by Calendar.MONTH (0 to 11); displayedMonth holds one element and is turned back into
   * an index with indexOf.
   */
  var months: Array<String>? = null
  lateinit var displayedMonth: String
  var displayedYear: Int = 0
  /**
   * Totals of the last received day, reused by onGoalSetted and onProfileSetted.
   */
  var totalStep: Int = 0
  var totalSleepMin: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val cal = Calendar.getInstance()
    cal.timeInMillis = dateNowInLong
    months = resources.getStringArray(R.array.months)
    // Calendar months start at 0, so for March the index is 2 and the third name in the array is
    // taken.
    displayedMonth = months!![cal.get(Calendar.MONTH)]
    displayedYear = cal.get(Calendar.YEAR)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_home, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Pull-to-refresh calls refresh, which does nothing but stop the spinner while a sync is
    // running.
    view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
      .setOnRefreshListener { refresh() }

    view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
      .setDistanceToTriggerSync(50)

    view.findViewById<TextView>(R.id.month_title).text = displayedMonth
    view.findViewById<TextView>(R.id.year_title).text = displayedYear.toString()
    val tabLayout = view.findViewById<TabLayout>(R.id.tabDots)
    // Links the dot indicator to the pager, so there is one dot for each week page.
    tabLayout.setupWithViewPager(view.findViewById(R.id.viewpager), true)
  }

  fun refresh() {
    // The fetch is skipped while the synchronization progress bar is visible. This keeps a
    // pull-to-refresh from starting a second request during a sync; the pull's spinner then stops.
    if (view!!.findViewById<LinearLayout>(R.id.synchro_progress)
        .visibility != View.VISIBLE
    ) {
      // The spinner started here is stopped at the end of onFirstActivityReceived.
      view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
      with(activity as MainActivity) {
        // Asks the activity for the entry at totalDays - 1 with false; onGetActivityCountReply
        // makes the same request with true.
        getActivity(totalDays - 1, false)
      }
    } else view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
  }

  /**
   * Input that is not a number throws, and the empty catch drops it, so nothing is written and
   * newMax keeps its old value.
   */
  fun setGoal(value: String) {
    try {
      newMax = Integer.parseInt(value)
      if (activity != null) {
        (activity as BaseActivity).bleManagerRX
          .bleWrite(
            CommonUtils.UUID_CHARACTERISTIC_COMMAND,
            SetGoalValue.setGoalValue(newMax)
          )
      }
    } catch (e: Exception) {
    }

  }

  fun onFirstActivityReceived(firstWirstBandDate: WirstBandDate) {
    totalStep = 0
    totalSleepMin = 0
    // Throws if the date has no activity list; each entry adds its steps and its sleep percentage
    // converted to minutes.
    for (wirstBandActivity in firstWirstBandDate.wirstBandActivities!!) {
      totalStep += wirstBandActivity.nb_step
      totalSleepMin = totalSleepMin + UnityConverter.percentToMin(wirstBandActivity.sleep_percent)
    }

    val hour = totalSleepMin / 60
    val min = totalSleepMin % 60

    view!!.findViewById<TextView>(R.id.text_view_nb_step).text =
      String.format("%d / %d", totalStep, session.goalValue)
    // Assuming a stride in centimetres, 8000 steps × 75 = 600000, and 600000 / 100000 gives "6.00
    // km".
    var distanceInKilometers = totalStep * session.strideValue / 100000f
    view!!.findViewById<TextView>(R.id.text_view_nb_km).text =
      String.format("%.2f km", distanceInKilometers)

    // Calories come from the session weight and the day's total steps.
    val calories = UnityConverter.getCaloriesSpent(Session.getInstance().weightValue, totalStep)
    view!!.findViewById<TextView>(R.id.text_view_nb_cal).text =
      String.format("%d kcal", calories.toInt())


    view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false

  }

  fun onGoalSetted() {
    // The step text is redrawn with the held totalStep, so no new day data is needed.
    session.goalValue = newMax
    view!!.findViewById<TextView>(R.id.text_view_nb_step).text =
      String.format("%d / %d", totalStep, session.goalValue)
  }

  fun onSetGoalClicked() {
    val dialogBuilder = AlertDialog.Builder(activity!!)
    val inflater = layoutInflater
    val dialogView = inflater.inflate(R.layout.dialog_set_goal, null)

    dialogBuilder.setView(dialogView)

    val edt = dialogView.findViewById<EditText>(R.id.edittext_set_goal)
    // Limits typed values to the range 0 to 9999999; the box starts with the current goal.
    edt.filters = arrayOf<InputFilter>(InputFilterMinMax("0", "9999999"))

    edt.setText(Session.getInstance().goalValue.toString())

    val titleTxt = dialogView.findViewById<TextView>(R.id.fragment_title)
    val messagetxt = dialogView.findViewById<TextView>(R.id.fragment_message)
    titleTxt.text = getString(R.string.daily_goal)
    messagetxt.text = getString(R.string.eidt_daily_goal)
    dialogBuilder.setPositiveButton(getString(R.string.ok)) { dialog, whichButton ->
      if (edt.text.toString() != "") {
        setGoal(edt.text.toString())
      }
    }
    dialogBuilder.setNegativeButton(getString(R.string.cancel)) { dialog, whichButton ->
    }
    val alertDialog = dialogBuilder.create()
    alertDialog.show()

  }

  fun onProfileSetted() {
    // Recomputes distance and calories from the held totalStep using the new stride and weight in
    // the session.
    val distanceInKilometers = totalStep * session.strideValue / 100000f
    view!!.findViewById<TextView>(R.id.text_view_nb_km).text =
      String.format("%.2f km", distanceInKilometers)

    val calories = UnityConverter.getCaloriesSpent(Session.getInstance().weightValue, totalStep)
    view!!.findViewById<TextView>(R.id.text_view_nb_cal).text =
      String.format("%d kcal", calories.toInt())

  }

  fun synchronizationStarted() {
    view!!.findViewById<LinearLayout>(R.id.synchro_progress)
      .visibility = View.VISIBLE

  }

  fun synchronizationFinished() {
    view!!.findViewById<LinearLayout>(R.id.synchro_progress)
      .visibility = View.INVISIBLE
    getData()
  }

  fun onGetActivityCountReply() {
    with(activity as MainActivity) {
      getActivity(totalDays - 1, true)
    }
  }

  private fun getData() {
    // The rows take at most the first five entries, for example 3 entries give subList(0, 3); the
    // graph gets the same list in reverse order.
    val wirstBandDailyActivities = (activity as MainActivity)
      .wirstBandDailyActivitiesByMacAddresses
    if (wirstBandDailyActivities != null) {
      if (wirstBandDailyActivities.size >= 5) {
        displayLastDays(wirstBandDailyActivities.subList(0, 5))
      } else {
        displayLastDays(
          wirstBandDailyActivities.subList(
            0,
            wirstBandDailyActivities.size
          )
        )
      }
      displayGraph(wirstBandDailyActivities.reversed())
    }
  }

  private fun displayLastDays(wirstBandDailyActivities: List<WirstBandDailyActivities>) {
    // Clears the old rows before adding one inflated row per entry.
    view!!.findViewById<LinearLayout>(R.id.ll_week_data).removeAllViews()
    for (i in 0 until wirstBandDailyActivities.size) {
      val inflater = context?.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
      ) as LayoutInflater
      // This local view hides the fragment's own view, so the container is reached through
      // this.view further down.
      val view = inflater.inflate(R.layout.row_day, null)
      val dayTitle = view.findViewById<TextView>(R.id.day_title)
      val dayValue = view.findViewById<TextView>(R.id.day_value)
      val box = view.findViewById<CheckBox>(R.id.day_goal_succeed)
      // Date and step count are read through the Realm proxy accessors, so each element must be a
      // managed Realm object.
      val dateInLong = (wirstBandDailyActivities[i] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy)
        .`realmGet$date`()

      val dateCalendar = Calendar.getInstance()
      dateCalendar.timeInMillis = dateInLong

      val date = DateFormat.format("EEEE, dd MMMM yyyy", dateCalendar).toString()
      // Makes the first letter upper case, because some locales give day names in lower case.
      dayTitle.text = date.capitalize()
      val nbStep = (wirstBandDailyActivities[i] as eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy)
        .`realmGet$nbStep`()
      dayValue.text = nbStep.toString()
      // The checkbox is ticked when the day's steps reach or pass the session goal.
      if (nbStep >= Session.getInstance().goalValue) {
        box.isChecked = true
      } else {
        box.isChecked = false
      }

      this.view!!.findViewById<LinearLayout>(R.id.ll_week_data).addView(view)
    }
  }

  private fun displayGraph(wirstBandDailyActivities: List<WirstBandDailyActivities>) {
    val currentMonthCalendar = Calendar.getInstance()

    currentMonthCalendar.set(Calendar.YEAR, displayedYear)
    currentMonthCalendar.set(Calendar.MONTH, months!!.indexOf(displayedMonth))
    currentMonthCalendar.set(Calendar.DAY_OF_MONTH, 1)
    val monthStartDay = currentMonthCalendar.get(Calendar.DAY_OF_YEAR)
    // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7; (dow + 5) % 7 maps Monday to 0 and
    // Sunday to 6. A 31-day month that starts on Wednesday (dow 4) gives (2 + 31 + 6) / 7 = 5
    // weeks.
    val dow = currentMonthCalendar.get(Calendar.DAY_OF_WEEK)
    // The displayed month's weeks, each from a Monday: the days before its 1st, as counted below,
    // then its own days.
    val weekNumber = ((dow + 5) % 7 + currentMonthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7
    // Move back to the Monday of the week containing the first day of the month
    if (dow != 1) {
      // Goes back dow - 2 days, for example 2 days from a Wednesday; a Sunday is 6 days after its
      // Monday, which is handled below.
      currentMonthCalendar.set(Calendar.DAY_OF_YEAR, monthStartDay - (dow - 2))
    } else {
      currentMonthCalendar.set(Calendar.DAY_OF_YEAR, monthStartDay - 6)
    }
    // GraphFragment counts days in the current year: the Monday is given as its day counted from
    // this year's 1 January, below 1 or past the year's end when it lies in another year.
    val thisYearStart = Calendar.getInstance()
    thisYearStart.set(Calendar.DAY_OF_YEAR, 1)
    // Both calendars keep the current time of day, so rounding takes care of a one-hour
    // daylight-saving offset; adding 1 makes 1 January day 1. A Monday of 29 December in the year
    // before gives 1 + (-3) = -2.
    var actualWeekFirstDay = 1 + Math.round((currentMonthCalendar.timeInMillis - thisYearStart.timeInMillis) / 86400000.0).toInt()
    // Page i starts on day actualWeekFirstDay + 7i and is numbered i + 1, in both branches.
    if (pagerAdapter == null) {
      listGraphs.clear()
      pagerAdapter = GraphPagerAdapter(childFragmentManager)

      view!!.findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter

      for (i in 0 until weekNumber) {
        listGraphs.add(GraphFragment.newInstance(actualWeekFirstDay + i * 7, i + 1))
      }

      (view!!.findViewById<ViewPager>(R.id.viewpager).adapter as GraphPagerAdapter)
        .setFragments(listGraphs)

      (view!!.findViewById<ViewPager>(R.id.viewpager).adapter as GraphPagerAdapter).notifyDataSetChanged()

      // Each rebuild goes back to the first week of the month.
      view!!.findViewById<ViewPager>(R.id.viewpager).currentItem = 0

    } else {
      // Destroys the existing pages from the last index down to 0, then empties the adapter before
      // new pages are added.
      for (i in listGraphs.size - 1 downTo 0) {
        (view!!.findViewById<ViewPager>(R.id.viewpager).adapter as GraphPagerAdapter)
          .destroyItem(
            view!!.findViewById(R.id.viewpager),
            i,
            (view!!.findViewById<ViewPager>(R.id.viewpager).adapter as GraphPagerAdapter).getItem(i)
          )
      }
      (view!!.findViewById<ViewPager>(R.id.viewpager).adapter as GraphPagerAdapter).clear()
      (view!!.findViewById<ViewPager>(R.id.viewpager).adapter as GraphPagerAdapter).notifyDataSetChanged()
      listGraphs.clear()

      for (i in 0 until weekNumber) {
        listGraphs.add(GraphFragment.newInstance(actualWeekFirstDay + i * 7, i + 1))
      }
      (view!!.findViewById<ViewPager>(R.id.viewpager).adapter as GraphPagerAdapter)
        .setFragments(listGraphs)

      (view!!.findViewById<ViewPager>(R.id.viewpager).adapter as GraphPagerAdapter)
        .notifyDataSetChanged()

      view!!.findViewById<ViewPager>(R.id.viewpager).currentItem = 0
    }

  }

  fun onShowPreviousMonthClicked() {
    // January (index 0) moves to December of the year before; only the graph is redrawn, and the
    // recent-days rows stay as they are.
    var monthIndex = months!!.indexOf(displayedMonth) - 1
    if (monthIndex == -1) {
      monthIndex = 11
      displayedYear--
      view!!.findViewById<TextView>(R.id.year_title).text = displayedYear.toString()
    }
    displayedMonth = months!![monthIndex]
    view!!.findViewById<TextView>(R.id.month_title).text = displayedMonth

    val wirstBandDailyActivities = (activity as MainActivity)
      .wirstBandDailyActivitiesByMacAddresses
    if (wirstBandDailyActivities != null) {
      displayGraph(wirstBandDailyActivities.reversed())
    }
  }

  fun onShowNextMonthClicked() {
    // December (index 11) moves to January of the next year and the year title is updated; after
    // that the graph is rebuilt the same way as for the previous month.
    var monthIndex = months!!.indexOf(displayedMonth) + 1
    if (monthIndex == 12) {
      monthIndex = 0
      displayedYear++
      view!!.findViewById<TextView>(R.id.year_title).text = displayedYear.toString()
    }
    displayedMonth = months!![monthIndex]
    view!!.findViewById<TextView>(R.id.month_title).text = displayedMonth

    val wirstBandDailyActivities = (activity as MainActivity)
      .wirstBandDailyActivitiesByMacAddresses
    if (wirstBandDailyActivities != null) {
      displayGraph(wirstBandDailyActivities.reversed())
    }
  }

  /**
   * Creates the fragment with no arguments; all of its state comes from onCreate and from calls
   * made by the activity.
   */
  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    @JvmStatic
    fun newInstance() = HomeFragment()
  }
}
