package ir.cynovia.spike

import android.app.NotificationManager
import ir.cynovia.spike.stubs.PanelStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val panel = PanelStub()
    private val device = Device(panel)

    @After
    fun tearDown() {
        device.destroyService()
        panel.close()
    }

    @Test
    fun openShiftStartsTheHolderInTheForeground() {
        device.launch()
        device.openPanelAndLogIn()
        device.openShift()
        val service = device.startRequestedService()!!
        assertTrue(LocationHolderService.isShiftOpen(device.app))
        val notification = shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("location_holder", notification.channelId)
        assertEquals(R.drawable.ic_stat_location, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        device.bridge.markTrackingPageAlive()
        device.fix(35.7, 51.4)
        assertEquals(listOf(PanelStub.Fix("35.7, 51.4", panel.fixes[0].capturedAt, true)), panel.fixes)
    }
}
