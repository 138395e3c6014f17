/*
 * Acts out everything around the app under Robolectric: the launch of MainActivity, the panel
 * page's WebView and bridge calls, login to a PanelStub over HTTPS, the answer to the permission
 * prompt, starting the requested service and delivering fixes. State passes through shared places
 * rather than return values. The city host and cookie go to SharedPreferences and CookieManager,
 * and the service intent waits in Robolectric's queue until startRequestedService takes it. settle
 * drains the service's worker before any result is read.
 */
package ir.cynovia.spike

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import ir.cynovia.spike.stubs.PanelStub
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import javax.net.ssl.HttpsURLConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Plays the parts outside the app: Android, the device that trusts the panel, the user, and the
 * panel page in the WebView with its bridge calls.
 */
class Device(val panel: PanelStub) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activityController: ActivityController<MainActivity>
    var serviceController: ServiceController<LocationHolderService>? = null
    val activity get() = activityController.get()
    val webView get() = activity.findViewById<WebView>(R.id.webView)!!
    val bridge get() = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE) as MainActivity.Bridge
    val queueFile get() = File(app.filesDir, LocationHolderService.QUEUE_FILE)

    init {
        // Connections opened after this, such as the login below, accept this PanelStub's
        // self-signed certificate, so it must run before any HTTPS call.
        HttpsURLConnection.setDefaultSSLSocketFactory(panel.trustingSocketFactory())
        // The service keeps these in statics, which outlive one test in Robolectric's sandbox.
        for ((name, value) in listOf("stopRequested" to false, "lastPageAliveMs" to 0L)) {
            LocationHolderService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    fun launch(): MainActivity {
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    // The panel page finishes loading, and the user logs in there.
    fun openPanelAndLogIn() {
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://${panel.host}/")
        val login = URL("https://${panel.host}/login").openConnection() as HttpsURLConnection
        login.requestMethod = "POST"
        login.doOutput = true
        login.outputStream.use { it.write("user=driver".toByteArray()) }
        check(login.responseCode == 200)
        // The panel answers with Token=<uuid>; Path=/; Secure; HttpOnly, and only Token=<uuid> is
        // kept, set for the city origin so the session cookie check finds it.
        val token = login.getHeaderField("Set-Cookie").substringBefore(';')
        CookieManager.getInstance().setCookie(PanelHosts.originUrl(panel.host), token)
    }

    // The page opens the shift, and the user answers the permission request.
    fun openShift(grant: Boolean = true) {
        bridge.openShift()
        // No request is recorded when the permission is already granted, because openShift then
        // starts the service directly.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        // The grant has to come before the result so that later permission checks pass.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    // Android starts the service that the app asked for.
    fun startRequestedService(): LocationHolderService? {
        // Robolectric only records the start request, so the intent is taken from its queue and
        // the service is created and given onStartCommand with start id 1.
        val intent = shadowOf(app).nextStartedService ?: return null
        serviceController = Robolectric.buildService(LocationHolderService::class.java, intent).create().startCommand(0, 1)
        return serviceController!!.get()
    }

    fun startTracking(): LocationHolderService {
        launch()
        openPanelAndLogIn()
        openShift()
        return startRequestedService()!!
    }

    fun destroyService() {
        serviceController?.destroy()
        serviceController = null
    }

    fun fix(lat: Double, lng: Double, provider: String = LocationManager.GPS_PROVIDER) {
        val location = Location(provider).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = System.nanoTime()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
        settle()
    }

    // Waits for the service's worker to finish what it was given.
    fun settle() {
        val service = serviceController?.get() ?: return
        val worker = LocationHolderService::class.java.getDeclaredField("worker").apply { isAccessible = true }
        (worker.get(service) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stored() = panel.fixes.map { it.latLng }
}
