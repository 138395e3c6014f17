package ir.cynovia.spike

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * WebView روی panel شهر.
 *
 * • صفحه‌ی panel از راه bridge جاوااسکریپت شیفت را باز و بسته می‌کند و fix و زنده‌بودنش را می‌دهد.
 * • با آمدن برنامه به جلو، با شیفت باز سرویس دوباره راه می‌افتد یا (بدون cookie سشن) متوقف می‌شود.
 */
class MainActivity : Activity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // میزبانِ صفحه‌ی panel (نه landing) شهرِ انتخاب‌شده می‌شود.
                val uri = Uri.parse(url)
                val host = uri.authority
                if (uri.scheme == "https" && host != null && !url.startsWith(PanelHosts.LANDING_URL)) {
                    PanelHosts.setCityHost(this@MainActivity, host)
                }
            }
        }
        webView.addJavascriptInterface(Bridge(), BRIDGE)
        // نتیجه‌ی ارسال‌ها روی main thread به صفحه داده می‌شود.
        LocationHolderService.setNetListener { ok ->
            runOnUiThread { webView.evaluateJavascript("window.onHolderNet && window.onHolderNet($ok)", null) }
        }
        val cityHost = PanelHosts.getCityHost(this)
        webView.loadUrl(if (cityHost != null) PanelHosts.originUrl(cityHost) else PanelHosts.LANDING_URL)
    }

    override fun onResume() {
        super.onResume()
        if (LocationHolderService.isShiftOpen(this)) {
            // بدون cookie سشن سرویس متوقف می‌شود و شیفت باز می‌ماند.
            if (LocationHolderService.hasSessionCookie(this)) startHolder()
            else LocationHolderService.pauseKeepingShift(this)
        }
        showSleepHintOnce()
    }

    override fun onDestroy() {
        LocationHolderService.setNetListener(null)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startHolder()
        else Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_LONG).show()
    }

    private fun startHolder() {
        ContextCompat.startForegroundService(this, Intent(this, LocationHolderService::class.java))
    }

    // اگر سرویس با شیفت باز کشته شده باشد، راهنمای خواب باتری یک بار نشان داده می‌شود.
    private fun showSleepHintOnce() {
        val prefs = getSharedPreferences(LocationHolderService.PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(LocationHolderService.KILLED_WHILE_TRACKING, false)) return
        if (prefs.getBoolean(LocationHolderService.SLEEP_HINT_SHOWN, false)) return
        prefs.edit().putBoolean(LocationHolderService.SLEEP_HINT_SHOWN, true).apply()
        AlertDialog.Builder(this)
            .setTitle(R.string.samsung_sleep_title)
            .setMessage(R.string.samsung_sleep_message)
            .setPositiveButton(R.string.samsung_sleep_action) { _, _ ->
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
            .show()
    }

    // صفحه‌ی panel این متدها را از جاوااسکریپت صدا می‌زند (روی thread خودِ WebView).
    inner class Bridge {
        @JavascriptInterface
        fun openShift() = runOnUiThread {
            LocationHolderService.setShiftOpen(this@MainActivity, true)
            val granted = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) startHolder()
            else requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }

        @JavascriptInterface
        fun closeShift() = LocationHolderService.closeShift(this@MainActivity)

        @JavascriptInterface
        fun markTrackingPageAlive() = LocationHolderService.markTrackingPageAlive()

        @JavascriptInterface
        fun submitFix(latLng: String) = LocationHolderService.submitFix(latLng)
    }

    companion object {
        const val BRIDGE = "SpikeApp"
        private const val REQUEST_LOCATION = 1
    }
}
