package eu.tordedex.applifit

import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState.CONNECTED
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState.DISCONNECTED
import eu.tordedex.applifit.activities.TestActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import start.phone
import wristband.StandInBand

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {

    @Test
    fun scansConnectsWritesTheDateAndDisconnects() {
        val band = wristband()
        // Two bands are in range, yet only one row is expected after the scan.
        phone(StandInBand("Autre", "00:11:22:33:44:03"), band)
        val test = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val toggle = test.findViewById<Button>(R.id.scan_toggle_btn)
        val list = test.findViewById<RecyclerView>(R.id.scan_results)

        toggle.performClick()
        idle()
        assertEquals("Arrêter le scan", toggle.text.toString())
        assertEquals(1, list.adapter!!.itemCount)
        // Lays the list out at 480 by 800 so that it creates its row views for getChildAt(0)
        // below.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)

        list.getChildAt(0).performClick()
        idle()
        assertEquals(CONNECTED, band.connectionState)
        // Only the first five bytes of the last frame written are compared; copyOf(5) drops the
        // rest.
        assertArrayEquals(byteArrayOf(0x01, 20, 16, 7, 13), band.written.last().copyOf(5))
        assertEquals("Write success", ShadowToast.getTextOfLatestToast())

        list.getChildAt(0).performClick()
        idle()
        assertEquals(DISCONNECTED, band.connectionState)

        toggle.performClick()
        idle()
        assertEquals("Scanner", toggle.text.toString())
        assertEquals(0, list.adapter!!.itemCount)
    }
}
