/*
 * Runs one whole shift under Robolectric and prints each step: launch, login, opening the shift
 * and starting the service. It then sends one GPS fix per line of the fixes file, one page fix,
 * and closeShift. It ends with the panel's GET /fixes listing, and use closes the server when run
 * returns.
 */
package ir.cynovia.spike

import android.app.NotificationManager
import ir.cynovia.spike.stubs.PanelStub
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric with the panel stand-in (README: "Start the app"), and feeds it
 * the GPS fixes of the file named by the setting `fixes`, one `lat, lng` a line.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() = PanelStub().use { panel ->
        val device = Device(panel)
        println("panel stand-in at https://${panel.host}")
        device.launch()
        device.openPanelAndLogIn()
        println("page finished at https://${panel.host}/, logged in; city = ${PanelHosts.getCityHost(device.app)}")
        device.openShift()
        device.startRequestedService()
        val notification = shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        println("notification: ${notification.extras.getString("android.title")} / ${notification.extras.getString("android.text")}")
        // The path comes from the system property fixes, else stubs/fixes.txt; blank lines are
        // skipped and each line splits at commas into lat and lng.
        val fixes = File(System.getProperty("fixes") ?: "stubs/fixes.txt").readLines().filter { it.isNotBlank() }
        for (line in fixes) {
            val (lat, lng) = line.split(',').map { it.trim().toDouble() }
            device.bridge.markTrackingPageAlive()
            device.fix(lat, lng)
            println("GPS fix $lat, $lng -> panel stored: ${panel.fixes.lastOrNull()}")
            // Waiting past the 5 s attempt window lets each following fix be sent.
            Thread.sleep(5_100)
        }
        device.bridge.submitFix("35.6892, 51.3890")
        device.settle()
        println("page fix 35.6892, 51.3890 -> panel stored: ${panel.fixes.lastOrNull()}")
        device.bridge.closeShift()
        // The service is destroyed only when closeShift asked for a stop, so the last line reports
        // whether it still runs.
        if (shadowOf(device.app).nextStoppedService != null) device.destroyService()
        print("panel lists (GET /fixes):\n" + URL("https://${panel.host}/fixes").readText())
        println("shift open: ${LocationHolderService.isShiftOpen(device.app)}; service running: ${device.serviceController != null}")
    }
}
