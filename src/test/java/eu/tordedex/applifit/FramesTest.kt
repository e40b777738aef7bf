/*
 * Checks the 20-byte frames that the wristband helpers build and parse, along with the unit
 * conversions and the numeric input filter. Request frames are compared as a command byte followed
 * by their values, with zeros in all remaining bytes. Reply parsing reads values at fixed offsets
 * and treats bytes as unsigned.
 */
package eu.tordedex.applifit

import android.text.SpannedString
import eu.tordedex.applifit.custom.InputFilterMinMax
import eu.tordedex.applifit.util.UnityConverter
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import eu.tordedex.applifit.wirstbandutils.GetActivityData
import eu.tordedex.applifit.wirstbandutils.GetBlueName
import eu.tordedex.applifit.wirstbandutils.GetHeartRate
import eu.tordedex.applifit.wirstbandutils.SetAlarm
import eu.tordedex.applifit.wirstbandutils.SetDayMode
import eu.tordedex.applifit.wirstbandutils.SetGoalValue
import eu.tordedex.applifit.wirstbandutils.SetProfile
import eu.tordedex.applifit.wirstbandutils.SetReminderFlags
import eu.tordedex.applifit.wirstbandutils.SetWristDateTime
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FramesTest {

    /**
     * Builds a 20-byte frame from the given leading values, with zeros after them. Each Int keeps
     * only its low 8 bits, so 0xFF is stored as the byte -1.
     */
    private fun frame(vararg head: Int) = ByteArray(20).also { head.forEachIndexed { i, b -> it[i] = b.toByte() } }

    @Test
    fun requestFrames() {
        // 10000 is 0x2710, written high byte first: 0x27, then 0x10. The value 255 becomes 0x00,
        // 0xFF.
        assertArrayEquals(frame(0x0B, 1, 0x27, 0x10), SetGoalValue.setGoalValue(10000))
        assertArrayEquals(frame(0x0B, 1, 0x00, 0xFF), SetGoalValue.setGoalValue(255))
        val date = Calendar.getInstance()
        date.set(2026, Calendar.DECEMBER, 17, 21, 5, 9)
        // The year is written as two bytes, 20 and 26. The month is then 12, although
        // Calendar.DECEMBER is 11, followed by day, hour, minute and second.
        assertArrayEquals(frame(0x01, 20, 26, 12, 17, 21, 5, 9), SetWristDateTime.setDateTimeValue(date))
        assertArrayEquals(frame(0x0C, 1, 30, 180), SetProfile.setProfileValue(1, 30, 180))
        assertArrayEquals(frame(0x02, 7, 22), SetDayMode.setDayModeValue(7, 22))
        assertArrayEquals(frame(0x03, 6, 30, 2), SetAlarm.setAlarmValue(6, 30, 2))
        assertArrayEquals(frame(0x10), GetActivityData.getActivityCount())
        // Both arguments go unchanged into bytes 1 and 2.
        assertArrayEquals(frame(0x13, 4, 18), GetActivityData.getActivityValue(4, 18))
        assertArrayEquals(frame(0x41), GetBlueName.getBlueNameValue())
        assertArrayEquals(frame(0x31, 1), GetHeartRate.setHeartRateModeValue(1))
        assertArrayEquals(frame(0x70, 1), SetReminderFlags.setSedentaryReminderValue(1))
        assertArrayEquals(frame(0x43, 0), SetReminderFlags.setLostReminderValue(0))
    }

    @Test
    fun alarmRepeatBitsRunFromSundayToMondayWithZeroMeaningOn() {
        // Seven zeros give "01111111": a zero argument turns its bit on, and the leading bit stays
        // 0. The first argument controls the last bit and the seventh controls the second bit.
        assertEquals("01111111", SetAlarm.setRepeatDateBinary(0, 0, 0, 0, 0, 0, 0))
        assertEquals("01111110", SetAlarm.setRepeatDateBinary(1, 0, 0, 0, 0, 0, 0))
        assertEquals("00111111", SetAlarm.setRepeatDateBinary(0, 0, 0, 0, 0, 0, 1))
    }

    @Test
    fun replyParsing() {
        assertEquals(5, GetActivityData.parseActivityCount(frame(0x90, 0, 5)))
        // 200 does not fit in a signed byte, so byte 2 must be read as unsigned.
        assertEquals(200, GetActivityData.parseActivityCount(frame(0x90, 0, 200)))
        // The name comes back as uppercase hex of bytes 2 to 5, and the 00 byte is kept.
        assertEquals("0AB100FF", GetBlueName.parseBlueName(frame(0xC1, 0, 0x0A, 0xB1, 0x00, 0xFF)))
        assertEquals(172, GetHeartRate.parseHeartRate(frame(0xB2, 172)))
        assertEquals("0AFF", CommonUtils.bytesToHexString(byteArrayOf(0x0A, 0xFF.toByte())))
        // Both lowercase letters and a space are accepted.
        assertArrayEquals(byteArrayOf(0x0A, 0xFF.toByte()), CommonUtils.hexStringToBytes("0a ff"))
        // -16 and 0xFF is 240. It is stored as the byte -16 and read back as 240.
        assertEquals(240, CommonUtils.bytesToPositiveInts(frame(0, -16 and 0xFF))[1])
        assertEquals("00000101", CommonUtils.byteToBinaryString(5))
    }

    @Test
    fun unityConverter() {
        // Results are whole numbers, rounded down: 3 kg is about 6.6 lbs and becomes 6, while 70
        // lbs is about 31.8 kg and becomes 31.
        assertEquals(6, UnityConverter.kgToLbs(3))
        assertEquals(31, UnityConverter.lbsToKg(70f))
        assertEquals(272, UnityConverter.calculCaloriesSpent(70, 5f))
        assertEquals(30, UnityConverter.percentToMin(50))
        // 1 % of an hour is 0.6 minutes, which becomes 0. 50 % gives 30 minutes.
        assertEquals(0, UnityConverter.percentToMin(1))
        assertEquals(249.0, UnityConverter.getCaloriesSpent(65, 4600), 0.0)
        // 5 km is about 3.10686 miles, checked to within 1e-5.
        assertEquals(3.10686, UnityConverter.kmToMiles(5f), 1e-5)
    }

    @Test
    fun inputFilterMinMax() {
        fun filter(filter: InputFilterMinMax, current: String, typed: String) =
            filter.filter(typed, 0, typed.length, SpannedString(current), current.length, current.length)
        // Here the bounds are given as strings. The tests below also pass them as ints and in
        // reverse order.
        val age = InputFilterMinMax("0", "125")
        // Null lets the typed text through, while an empty string rejects it. "12" plus "5" gives
        // 125, which is at the bound; "126" is over it.
        assertNull(filter(age, "12", "5"))
        assertEquals("", filter(age, "12", "6"))
        assertNull(filter(age, "", "0"))
        // Bounds in reverse order give the same range.
        assertNull(filter(InputFilterMinMax(125, 0), "12", "5"))
        assertEquals("", filter(InputFilterMinMax(125, 0), "", "-1"))
        // A non-digit, or an empty result, is rejected.
        assertEquals("", filter(age, "1", "a"))
        assertEquals("", filter(age, "", ""))
        // The text as the edit leaves it counts, wherever the cursor is and whatever is selected.
        assertEquals("", age.filter("5", 0, 1, SpannedString("12"), 0, 0))
        // Replacing all of "120" with "9" gives "9", which is inside the range.
        assertNull(age.filter("9", 0, 1, SpannedString("120"), 0, 3))
        // Below a lower bound, a digit stays while more digits can still reach the range.
        assertNull(filter(InputFilterMinMax(10, 250), "", "2"))
        assertEquals("", filter(InputFilterMinMax(10, 15), "", "2"))
    }
}
