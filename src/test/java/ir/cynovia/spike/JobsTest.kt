/*
 * Checks the shift and location flow end to end, with Device playing Android, the user and the
 * panel page, and a fresh PanelStub per test receiving the POSTs. Each test starts tracking and
 * then drives the bridge, the activity lifecycle, the location shadow or the queue file. It then
 * reads what reached the panel, the queue file, the notification or the preferences. tearDown
 * destroys the service before it stops the server.
 */
package ir.cynovia.spike

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import ir.cynovia.spike.stubs.PanelStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val panel = PanelStub()
    private val device = Device(panel)
    private val app = device.app
    private val locations = shadowOf(app.getSystemService(android.location.LocationManager::class.java))
    private val prefs = app.getSharedPreferences(LocationHolderService.PREFS, Context.MODE_PRIVATE)

    @After
    fun tearDown() {
        device.destroyService()
        panel.close()
    }

    @Test
    fun openShiftStartsTheHolderInTheForeground() {
        device.startTracking()
        assertTrue(LocationHolderService.isShiftOpen(app))
        // Exactly one notification must exist, and its channel, icon, title and tap target show
        // that the service runs in the foreground and opens MainActivity.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("location_holder", notification.channelId)
        assertEquals(R.drawable.ic_stat_location, notification.smallIcon.resId)
        assertEquals(app.getString(R.string.holder_notification_title), notification.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun trackListensOnEveryProviderAndSendsAFreshLastKnownFix() {
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        // A last known fix stamped now counts as fresh, so it is sent at start with no new fix,
        // arriving as 1.0, 2.0; each provider also gets one 5000 ms request.
        val lastKnown = Location(NETWORK_PROVIDER).apply {
            latitude = 1.0
            longitude = 2.0
            time = System.currentTimeMillis()
        }
        locations.setLastKnownLocation(NETWORK_PROVIDER, lastKnown)
        device.startTracking()
        device.settle()
        for (provider in listOf(GPS_PROVIDER, NETWORK_PROVIDER)) {
            assertEquals(5_000L, locations.getLegacyLocationRequests(provider).single().intervalMillis)
        }
        assertEquals(listOf("1.0, 2.0"), device.stored())
    }

    @Test
    fun fixIsPostedWithItsTimeAndTheSessionCookie() {
        device.startTracking()
        device.fix(35.7, 51.4)
        val fix = panel.fixes.single()
        // capturedAt is copied from the result because its exact value is unknown, then bounded to
        // the last 5 s; pageAlive is false because the page never reported.
        assertEquals(PanelStub.Fix("35.7, 51.4", fix.capturedAt, false), fix)
        assertTrue(System.currentTimeMillis() - fix.capturedAt in 0..5_000)
    }

    @Test
    fun fixThePanelDidNotTakeIsQueuedAndSentFirstLater() {
        device.startTracking()
        // Nothing from the panel answers on port 1 of loopback, so the send fails and the fix is
        // queued as a time, a tab, then 1.0, 1.0.
        PanelHosts.setCityHost(app, "127.0.0.1:1")
        device.fix(1.0, 1.0)
        assertTrue(device.queueFile.readText().endsWith("\t1.0, 1.0"))
        // Sleeping past the 5 s window lets the next fix be tried, with the queued one sent first
        // and the file left empty.
        Thread.sleep(5_100)
        PanelHosts.setCityHost(app, panel.host)
        device.fix(2.0, 2.0)
        assertEquals(listOf("1.0, 1.0", "2.0, 2.0"), device.stored())
        assertEquals("", device.queueFile.readText())
    }

    @Test
    fun pageFixIsSentByTheRunningService() {
        device.startTracking()
        device.bridge.submitFix("35.1, 51.2")
        device.settle()
        assertEquals(listOf("35.1, 51.2"), device.stored())
    }

    @Test
    fun pageAliveIsSentWithTheFix() {
        device.startTracking()
        device.bridge.markTrackingPageAlive()
        device.fix(35.7, 51.4)
        assertTrue(panel.fixes.single().pageAlive)
    }

    @Test
    fun closeShiftStopsTheHolderAndClearsTheQueue() {
        val service = device.startTracking()
        // closeShift must both stop the service and delete the queue, and a start command that
        // arrives after the close makes the service stop itself.
        device.queueFile.writeText("1\t1, 1")
        device.bridge.closeShift()
        assertNotNull(shadowOf(app).nextStoppedService)
        assertFalse(device.queueFile.exists())
        device.serviceController!!.startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun resumeRestartsTheHolderWithASessionAndPausesItWithout() {
        device.startTracking()
        // With the shift open and a cookie, resume starts the service; once cookies are gone,
        // resume stops it through pauseKeepingShift while the shift stays open.
        device.activityController.pause().resume()
        assertNotNull(shadowOf(app).nextStartedService)
        CookieManager.getInstance().removeAllCookies(null)
        device.activityController.pause().resume()
        assertNotNull(shadowOf(app).nextStoppedService)
        assertTrue(LocationHolderService.isShiftOpen(app))
    }

    @Test
    fun holderStartsListeningWhenAProviderIsSwitchedOn() {
        locations.setProviderEnabled(GPS_PROVIDER, false)
        device.startTracking()
        // With GPS off nothing listens, and enabling it then idling the main looper registers
        // exactly one GPS listener.
        assertTrue(locations.locationUpdateListeners.isEmpty())
        locations.setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size)
    }

    @Test
    fun refusedPermissionIsToldAndTheHolderStopsWithoutIt() {
        device.launch()
        device.openPanelAndLogIn()
        device.openShift(grant = false)
        assertEquals(app.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        // The shift was marked open before the prompt, so resume still starts the service, but
        // without the permission it stops itself and never posts a foreground notification.
        device.activityController.pause().resume()
        val service = shadowOf(device.startRequestedService())
        assertTrue(service.isStoppedBySelf)
        assertNull(service.lastForegroundNotification)
    }

    @Test
    fun killWhileTrackingShowsTheSleepHintOnce() {
        device.startTracking()
        // Reporting the page alive before the destroy makes this a kill while tracking; the next
        // launch shows the hint, and the launch after that shows no new dialog.
        device.bridge.markTrackingPageAlive()
        device.destroyService()
        assertTrue(prefs.getBoolean(LocationHolderService.KILLED_WHILE_TRACKING, false))
        device.launch()
        val hint = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.samsung_sleep_title), shadowOf(hint).title)
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(device.activity).nextStartedActivity.action)
        device.launch()
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun intentionalStopIsNoKill() {
        device.startTracking()
        device.bridge.markTrackingPageAlive()
        // An intentional pause before the destroy leaves the kill flag unwritten.
        LocationHolderService.pauseKeepingShift(app)
        device.destroyService()
        assertFalse(prefs.contains(LocationHolderService.KILLED_WHILE_TRACKING))
    }

    @Test
    fun sendResultIsHandedToThePage() {
        device.startTracking()
        device.fix(35.7, 51.4)
        // A successful save reaches the page as onHolderNet(true) through the net listener.
        assertEquals("window.onHolderNet && window.onHolderNet(true)", shadowOf(device.webView).lastEvaluatedJavascript)
    }

    @Test
    fun panelPageChoosesTheCityThatOpensAtStart() {
        device.launch()
        assertEquals(PanelHosts.LANDING_URL, shadowOf(device.webView).lastLoadedUrl)
        // A page under LANDING_URL sets no city, so only the panel page's host is loaded on the
        // next launch.
        shadowOf(device.webView).webViewClient.onPageFinished(device.webView, PanelHosts.LANDING_URL + "cities")
        assertNull(PanelHosts.getCityHost(app))
        device.openPanelAndLogIn()
        device.launch()
        assertEquals(PanelHosts.originUrl(panel.host), shadowOf(device.webView).lastLoadedUrl)
    }

    // The 5 s attempt window, the 15 s network gap and no repeat of the last sent position.
    @Test
    fun attemptRules() {
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        device.startTracking()
        // Trace: 1.0, 1.0 is sent; 2, 2 comes inside the 5 s window and is dropped; after the
        // sleep, network fix 3.0, 3.0 is within 15 s of a GPS fix and is dropped; 1.0, 1.0 repeats
        // the last sent position and is dropped; 4, 4 is sent.
        device.fix(1.0, 1.0)
        device.bridge.submitFix("2, 2")
        device.settle()
        Thread.sleep(5_100)
        device.fix(3.0, 3.0, NETWORK_PROVIDER)
        device.fix(1.0, 1.0)
        device.bridge.submitFix("4, 4")
        device.settle()
        assertEquals(listOf("1.0, 1.0", "4, 4"), device.stored())
    }

    // Malformed queue lines are skipped, the newest is not queued twice, and at most 200 stay.
    @Test
    fun queueRules() {
        device.startTracking()
        PanelHosts.setCityHost(app, "127.0.0.1:1")
        // This writes two hundred valid lines plus three malformed ones: one with no tab, one with
        // an empty time and one with a blank position. The failed 200, 0 drops the malformed lines
        // without adding a second 200, 0. After the window, 201, 0 is added and 1, 0 falls off,
        // keeping 200.
        device.queueFile.writeText((1..200).joinToString("\n") { "$it\t$it, 0" } + "\nbad\n\t9, 9\n7\t ")
        device.bridge.submitFix("200, 0")
        device.settle()
        assertEquals((1..200).map { "$it, 0" }, device.queueFile.readLines().map { it.substringAfter('\t') })
        Thread.sleep(5_100)
        device.bridge.submitFix("201, 0")
        device.settle()
        assertEquals((2..201).map { "$it, 0" }, device.queueFile.readLines().map { it.substringAfter('\t') })
    }

    @Test
    fun unauthorizedFixIsDropped() {
        device.startTracking()
        // A token the panel never issued gets 401, and the fix is dropped rather than queued, so
        // the queue stays empty.
        CookieManager.getInstance().setCookie(PanelHosts.originUrl(panel.host), "Token=unknown")
        device.fix(1.0, 1.0)
        assertEquals(listOf<String>(), device.stored())
        assertEquals("", device.queueFile.readText())
    }

    @Test
    fun noCityOrNoTokenSendsNothing() {
        device.startTracking()
        // With no city host, or later with no cookie, nothing is sent and the queue file is never
        // created.
        prefs.edit().remove("city_host").commit()
        device.bridge.submitFix("1, 1")
        device.settle()
        PanelHosts.setCityHost(app, panel.host)
        CookieManager.getInstance().removeAllCookies(null)
        device.bridge.submitFix("2, 2")
        device.settle()
        assertEquals(listOf<String>(), device.stored())
        assertFalse(device.queueFile.exists())
    }

    @Test
    fun shiftOpenedOnAnEarlierDayCountsAsClosed() {
        // A shift stored as open on a long past day reads as closed.
        prefs.edit().putBoolean("work_shift_open", true).putString("work_shift_day", "2000-01-01").commit()
        assertFalse(LocationHolderService.isShiftOpen(app))
    }
}
