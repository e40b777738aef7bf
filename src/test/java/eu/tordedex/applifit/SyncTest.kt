/*
 * Checks how the main activity syncs day records from the band and shows them. The first sync
 * shows today and stores the earlier days newest first, and a later launch requests fewer days.
 * Pull to refresh and the timer both read today again. parseActivity is fed raw record frames to
 * check how bytes become dated hourly activities and how records merge into one day.
 * onNotificationReceived is fed replies to check dispatch on the first byte.
 */
package eu.tordedex.applifit

import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import eu.tordedex.applifit.BLEManager.BLEManagerRX
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.adapters.GraphPagerAdapter
import eu.tordedex.applifit.fragments.HomeFragment
import eu.tordedex.applifit.model.WirstBandActivity
import eu.tordedex.applifit.model.WirstBandDate
import lecho.lib.hellocharts.view.ColumnChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import start.bandDays
import wristband.BandDay
import wristband.StandInBand
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private fun text(home: MainActivity, id: Int) = home.findViewById<TextView>(id).text.toString()

    @Test
    fun theFirstSyncShowsTodayAndStoresEveryEarlierDay() {
        val band = wristband(day(100), day(200), day(300), day(500), day(200))
        val home = startWith(band)

        // Today is day(200): 23 × 200 = 4600 steps against the 10000 goal.
        assertEquals("4600 / 10000", text(home, R.id.text_view_nb_step))
        // 4600 × 55 = 253000, shown as 2.53 km.
        assertEquals("2.53 km", text(home, R.id.text_view_nb_km))
        // This matches getCaloriesSpent(65, 4600) in FramesTest.
        assertEquals("249 kcal", text(home, R.id.text_view_nb_cal))
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.synchro_progress).visibility)
        // The earlier days, newest first: day(500) gives 11500, followed by 6900, 4600 and 2300.
        // Today is not in this list.
        assertEquals(listOf(11500, 6900, 4600, 2300), home.wirstBandDailyActivitiesByMacAddresses!!.map { it.nbStep })
        val rows = home.findViewById<ViewGroup>(R.id.ll_week_data)
        assertEquals(4, rows.childCount)
        assertEquals("11500", (rows.getChildAt(0).findViewById<TextView>(R.id.day_value)).text)
        // Only 11500 reaches the 10000 goal.
        assertEquals(listOf(true, false, false, false), (0 until 4).map { rows.getChildAt(it).findViewById<CheckBox>(R.id.day_goal_succeed).isChecked })

        // Yesterday's column in the weekly graphs, the month shown being yesterday's.
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        // On the first day of a month, yesterday falls in the previous month, so the header is
        // moved back first.
        if (yesterday.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) home.findViewById<View>(R.id.swipe_refresh).click("<")
        assertTrue(graphPages(home).flatten().contains(String.format("%02d/%02d", yesterday.get(Calendar.DAY_OF_MONTH), yesterday.get(Calendar.MONTH) + 1) to "11500"))
    }

    /** The weekly graph pages of the month shown: each day's "dd/MM" with its steps, or null where none are stored. */
    private fun graphPages(home: MainActivity): List<List<Pair<String, String?>>> {
        val pager = home.findViewById<ViewPager>(R.id.viewpager)
        // Each page is made current and the looper drained, so its fragment has a view to read.
        return (0 until pager.adapter!!.count).map { page ->
            pager.currentItem = page
            idle()
            val data = (pager.adapter as GraphPagerAdapter).getItem(page).view!!.findViewById<ColumnChartView>(R.id.chart).columnChartData
            data.columns.mapIndexed { i, column ->
                String(data.axisXBottom.values[i].labelAsChars) to (if (column.hasLabels()) String(column.values[0].labelAsChars) else null)
            }
        }
    }

    @Test
    fun eachMonthHasItsWholeWeeksAndEachStoredDayItsOwnYear() {
        // bandDays supplies the hours of two days. The first of them is then given a date one year
        // back.
        val days = bandDays(listOf(day(300), day(100)))
        val yearAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }
        val home = startWith(StandInBand("Wristband", "C4:7C:8D:6A:FF:10", days = listOf(
            BandDay(yearAgo.get(Calendar.YEAR), yearAgo.get(Calendar.MONTH) + 1, yearAgo.get(Calendar.DAY_OF_MONTH), days[0].hours), days[1])))
        fun dayLabel(date: Calendar) = String.format("%02d/%02d", date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1)

        val shown = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        // Thirteen months are checked, from the current month back to the same month a year
        // earlier.
        for (back in 0..12) {
            val pages = graphPages(home)
            // The first page holds the 1st of the month and the last page holds its last day.
            assertTrue(pages.first().any { it.first == dayLabel(shown) })
            val last = (shown.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }
            assertTrue(pages.last().any { it.first == dayLabel(last) })
            // The day stored a year ago shows a year back, and not on today's date.
            val stored = pages.flatten().filter { it.second != null }
            // Today is not in the stored list, so the current month has no labelled column.
            if (back == 0) assertEquals(emptyList<Pair<String, String?>>(), stored)
            // day(300) gives 6900 steps, shown only on its own date a year back.
            if (back == 12) assertEquals(listOf(dayLabel(yearAgo) to "6900"), stored)
            home.findViewById<View>(R.id.swipe_refresh).click("<")
            shown.add(Calendar.MONTH, -1)
        }
    }

    @Test
    fun aLaterSyncStopsAtTheFirstDayAlreadyStored() {
        val band = wristband(day(100), day(200), day(300), day(500), day(100))
        startWith(band)
        // Ends the connection, then clears the write log so that only the second launch's frames
        // are counted.
        BLEManagerRX.instance.onDisconnect()
        idle()
        band.written.clear()

        // A new activity with the same band and the same store.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Frames starting with 0x13 carry a day index in byte 1. The second launch requests only 4
        // and then 3, and four earlier days are still listed.
        val dayIndexes = band.written.filter { it[0].toInt() == 0x13 }.map { it[1].toInt() }.distinct()
        assertEquals(listOf(4, 3), dayIndexes)
        assertEquals(4, home.wirstBandDailyActivitiesByMacAddresses!!.size)
    }

    @Test
    fun pullToRefreshAndTheTimerReadTodayAgain() {
        val band = wristband(day(100), day(100))
        val home = startWith(band)
        // The band's array for today. Changing it changes the next reply.
        val today = band.days.last().hours
        // Hour 23 goes from 100 to 1000: 2300 - 100 + 1000 = 3200.
        today[23] = 1000
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh listener is a private field, so it is read by reflection and called the way
        // a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertEquals("3200 / 10000", text(home, R.id.text_view_nb_step))
        assertTrue(!swipe.isRefreshing)

        // A pull during a sync fetches nothing, and its spinner stops.
        home.fragment(HomeFragment::class.java).synchronizationStarted()
        val frames = band.written.size
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(frames, band.written.size)
        assertTrue(!swipe.isRefreshing)

        // Hour 22 changes as well: 3200 - 100 + 1000 = 4100, which shows once refreshTask has run.
        today[22] = 1000
        // A positive scheduled time shows that the task has been scheduled.
        assertTrue(home.refreshTask.scheduledExecutionTime() > 0)
        home.refreshTask.run()
        idle()
        assertEquals("4100 / 10000", text(home, R.id.text_view_nb_step))
    }

    /**
     * Builds a 20-byte record: 0x93, year bytes 20 and 26, month 12, the given day and hour, then
     * up to seven 16-bit values written high byte first.
     */
    private fun record(day: Int, hour: Int, vararg values: Int): ByteArray {
        val bytes = byteArrayOf(0x93.toByte(), 20, 26, 12, day.toByte(), hour.toByte()) + ByteArray(14)
        values.forEachIndexed { i, value ->
            bytes[6 + 2 * i] = (value shr 8).toByte()
            bytes[7 + 2 * i] = value.toByte()
        }
        return bytes
    }

    @Test
    fun recordsAreParsedAndMergedByDay() {
        val home = startWith()
        // With 0xFF in both year bytes and as the day, nothing is added to the list.
        home.parseActivity(record(0xFF, 0).also { it[1] = 0xFF.toByte(); it[2] = 0xFF.toByte() })
        assertTrue(home.listWirstBandDate.isEmpty())

        // 0xFEFF gives 65279 steps and 0 sleep, 0xFF00 gives 0 and 0, and 0xFF01 gives 0 steps
        // with sleep 1.
        home.parseActivity(record(5, 0, 0xFEFF, 0xFF00, 0xFF01, 0, 0, 0))
        val day = home.listWirstBandDate.single()
        // The fields are stored as decimal strings, so day 5 is "5".
        assertEquals(listOf("2026", "12", "5", "0"), listOf(day.year, day.month, day.day, day.beginHour))
        assertEquals(listOf(65279, 0, 0), day.wirstBandActivities.take(3).map { it.nb_step })
        assertEquals(listOf(0, 0, 1), day.wirstBandActivities.take(3).map { it.sleep_percent })

        home.parseActivity(record(5, 6, 10, 0, 0, 0, 0, 0))
        // A record for the same day at hour 6 adds its six hours to that day, for 12 in all.
        assertEquals(12, home.listWirstBandDate.single().wirstBandActivities.size)
    }

    @Test
    fun aFullDayIsResetByItsNextRecord() {
        val home = startWith()
        val full = WirstBandDate()
        full.year = "2026"; full.month = "12"; full.day = "5"
        // The day already holds 24 hours.
        repeat(24) { full.wirstBandActivities.add(WirstBandActivity(100, 0)) }
        home.listWirstBandDate.add(full)
        home.parseActivity(record(5, 0, 10, 0, 0, 0, 0, 0))
        // The full day is emptied and then gets the new record's six hours.
        assertEquals(6, full.wirstBandActivities.size)
        assertEquals(10, full.wirstBandActivities[0].nb_step)
    }

    @Test
    fun repliesAreDispatchedOnTheirFirstByte() {
        val home = startWith()
        val manager = BLEManagerRX.instance
        fun reply(code: Int, vararg rest: Int) = manager.onNotificationReceived(ByteArray(20).also { frame ->
            frame[0] = code.toByte()
            rest.forEachIndexed { i, value -> frame[1 + i] = value.toByte() }
        })
        // A 0x90 reply with 7 in byte 2 sets totalDays.
        reply(0x90, 0, 7)
        assertEquals(7, home.totalDays)
        reply(0x8C)
        assertEquals("Profil enregistré", ShadowToast.getTextOfLatestToast())
        reply(0x82)
        assertEquals("Nuit enregistrée", ShadowToast.getTextOfLatestToast())
        // 0x55 changes nothing and shows no toast, so there are two toasts in all.
        reply(0x55, 0, 3)
        assertEquals(7, home.totalDays)
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
