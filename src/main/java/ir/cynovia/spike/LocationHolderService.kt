package ir.cynovia.spike

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * سرویس پیش‌زمینه‌ی نگه‌دارنده‌ی موقعیت.
 *
 * • فقط وقتی «شیفت امروز باز است» کار می‌کند.
 * • با requestLocationUpdates(*, 5000ms) هر ~۵ ثانیه یک fix می‌گیرد.
 * • هر fix (و هر fix صف‌شده) را با cookie سشنِ WebView (CookieManager) به panel POST می‌کند.
 * • اگر POST شکست بخورد fix به صف می‌رود و بعداً ارسال می‌شود؛ با 401 دور انداخته می‌شود.
 *
 * همه‌ی I/O روی worker thread جداست.
 */
class LocationHolderService : Service() {

    private var listening = false
    // زمان آخرین fix غیرشبکه‌ای؛ fixهای network تا ۱۵ ثانیه بعد از آن ارسال نمی‌شوند.
    private var lastGoodFixMs = 0L
    // زمان آخرین تلاش ارسال؛ حداکثر یک تلاش در ۵ ثانیه.
    private var lastAttemptMs = 0L
    // آخرین گزارش موفق برای جلوگیری از ارسال تکراری.
    private var lastSentLatLng: String? = null

    private val locationManager: LocationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    // همه کارهای شبکه/صف روی یک thread پس‌زمینه.
    private val worker = Executors.newSingleThreadExecutor()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // اگر شیفت بسته شده، خودِ سرویس خاموش می‌شود.
        // From API 34 a location-type foreground start throws without the permission, so the
        // service also stops here without it, before it goes to the foreground.
        if (!isShiftOpen(this) || !hasLocationPermission()) {
            // The stop is marked intentional first, so onDestroy does not record it as a kill.
            stopIntentional()
            return START_NOT_STICKY
        }
        // submitFix reaches the running service through this field.
        instance = this
        startAsForeground()
        requestLocationUpdates()
        // After a restart the intent is null, and the shift check above runs again.
        return START_STICKY
    }

    override fun onDestroy() {
        // اگر سرویس بدون توقف عمدی، با شیفت باز و صفحه‌ی tracking زنده بسته شود،
        // کشته‌شدن آن ثبت می‌شود.
        val killedWhileTracking = !takeStopRequested() && isShiftOpen(this) && pageAliveRecently()
        if (killedWhileTracking) {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KILLED_WHILE_TRACKING, true).apply()
        }
        // A newer instance may already be registered, so the field is cleared only if it still
        // points here.
        if (instance === this) instance = null
        unregisterProviderReceiver()
        runCatching { locationManager.removeUpdates(locationListener) }
        listening = false
        // Fixes still waiting on the worker are discarded.
        worker.shutdownNow()
        Log.d(TAG, "holder stopped")
        super.onDestroy()
    }

    private fun startAsForeground() {
        createChannel()
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_location)
            .setContentTitle(getString(R.string.holder_notification_title))
            .setContentText(getString(R.string.holder_notification_text))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            },
        )
    }

    private fun createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.holder_notification_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    // ثبت listener روی همه‌ی providerهای روشن (GPS / network) با بازه‌ی ۵ ثانیه.
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        if (!hasLocationPermission()) {
            Log.w(TAG, "بدون مجوز موقعیت؛ سرویس بی\u200Cاثر است")
            stopIntentional()
            return
        }
        // Repeated onStartCommand calls reach this point, and this guard keeps the listener from
        // being registered twice.
        if (listening) return
        var registered = false
        // وقتی چند provider فعال است همه را ثبت کن؛ listener نوع fix را از خودِ
        // location.provider می‌گیرد.
        val providers = enabledProviders()
        // With no provider on, the service stays in the foreground with no listener until the
        // provider broadcast arrives.
        if (providers.isEmpty()) {
            Log.w(TAG, "هیچ provider موقعیتی روشن نیست (GPS خاموش است)")
            registerProviderReceiver()
            return
        }
        unregisterProviderReceiver()
        for (providerName in providers) {
            // A failure on one provider is logged only. One successful registration is enough to
            // start listening.
            val result = runCatching {
                locationManager.requestLocationUpdates(
                    providerName,
                    INTERVAL_MS,
                    0f,
                    locationListener,
                    Looper.getMainLooper(),
                )
            }
            result.exceptionOrNull()?.let { Log.e(TAG, "requestLocationUpdates failed", it) }
            if (result.isSuccess) {
                Log.d(TAG, "holder started on $providerName")
                registered = true
            }
        }
        if (!registered) {
            registerProviderReceiver()
            return
        }
        listening = true
        // ارسال فوریِ آخرین موقعیتِ معلومِ تازه.
        postFreshLastKnown(providers)
    }

    // providerهایی که روی گوشی روشن‌اند.
    private fun enabledProviders(): List<String> {
        val out = ArrayList<String>(2)
        if (runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            out.add(LocationManager.GPS_PROVIDER)
        }
        if (runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
            out.add(LocationManager.NETWORK_PROVIDER)
        }
        return out
    }

    // تازه‌ترین lastKnown که کمتر از ۳۰ ثانیه عمر دارد را بلافاصله ارسال می‌کند.
    @SuppressLint("MissingPermission")
    private fun postFreshLastKnown(providers: List<String>) {
        // Only fixes younger than 30 s count. The newest across all enabled providers wins, and
        // with none the method does nothing.
        val candidate = providers
            .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 30_000L }
            .maxByOrNull { it.time } ?: return
        val type = if (candidate.provider == LocationManager.GPS_PROVIDER) "gps" else "network"
        // A zero fix time falls back to the current time, the same as in onLocationChanged.
        val captured = if (candidate.time > 0L) candidate.time else System.currentTimeMillis()
        worker.execute {
            handleFix("${candidate.latitude}, ${candidate.longitude}", captured, type)
        }
    }

    private var waitingForProvider = false

    // وقتی هیچ provider روشن نیست، منتظر روشن‌شدن یکی می‌ماند تا requestLocationUpdates
    // دوباره تلاش کند.
    private fun registerProviderReceiver() {
        // This flag makes registration and unregistration idempotent, so no receiver is registered
        // twice or unregistered when absent.
        if (waitingForProvider) return
        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag is passed, and NOT_EXPORTED keeps other apps from sending
            // to this receiver.
            registerReceiver(providerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(providerReceiver, filter)
        }
        waitingForProvider = true
    }

    private fun unregisterProviderReceiver() {
        if (!waitingForProvider) return
        runCatching { unregisterReceiver(providerReceiver) }
        waitingForProvider = false
    }

    private val providerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Provider broadcasts are ignored until at least one provider is actually enabled.
            pickProvider() ?: return
            unregisterProviderReceiver()
            requestLocationUpdates()
        }
    }

    private fun stopIntentional() {
        noteIntentionalStop()
        stopSelf()
    }

    private val locationListener = object : LocationListener {
        @Suppress("DEPRECATION")
        override fun onLocationChanged(location: Location) {
            val latLng = "${location.latitude}, ${location.longitude}"
            val type = if (location.provider == LocationManager.GPS_PROVIDER) "gps" else "network"
            // زمان خودِ fix (نه زمان پردازش) به‌عنوان capturedAt.
            val capturedAt = if (location.time > 0L) location.time else System.currentTimeMillis()
            Log.d(TAG, "fix $latLng acc=${location.accuracy} provider=${location.provider}")
            worker.execute { handleFix(latLng, capturedAt, type) }
        }

        @Deprecated("در API 29 منسوخ شده ولی روی دستگاه\u200Cهای قدیمی هنوز صدا زده می\u200Cشود")
        @Suppress("DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) {
            Log.d(TAG, "provider enabled: $provider")
        }

        override fun onProviderDisabled(provider: String) {
            Log.d(TAG, "provider disabled: $provider")
        }
    }

    private fun pickProvider(): String? = when {
        runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false) -> {
            LocationManager.GPS_PROVIDER
        }
        runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false) -> {
            LocationManager.NETWORK_PROVIDER
        }
        else -> null
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun handleFix(latLng: String, capturedAtMs: Long, source: String) {
        // If the shift closes while fixes are pending, the next fix stops the service.
        if (!isShiftOpen(this)) {
            stopIntentional()
            return
        }

        // fixهای network تا ۱۵ ثانیه بعد از آخرین fix غیرشبکه‌ای ارسال نمی‌شوند؛
        // GPS/page همیشه پذیرفته می‌شوند.
        val now = System.currentTimeMillis()
        // Example: a GPS or page fix handled at t=100 s blocks network fixes handled before t=115
        // s. The gap is measured in handling time, not capturedAt.
        if (source == "network" && now - lastGoodFixMs < NETWORK_GAP_MS) return
        if (source != "network") lastGoodFixMs = now

        // بدون شهرِ انتخاب‌شده آدرس ارسال معلوم نیست.
        val cityHost = PanelHosts.getCityHost(this)
        if (cityHost == null) {
            Log.d(TAG, "skip no city")
            return
        }

        // All handleFix calls run on the single worker thread, so these time fields are touched by
        // one thread only. lastAttemptMs moves only when an attempt goes ahead, so skipped fixes
        // do not push the 5 s window forward.
        if (now - lastAttemptMs < INTERVAL_MS) return
        val queue = loadQueue()
        // موقعیت تکراری وقتی صف خالی است دوباره ارسال نمی‌شود.
        if (latLng == lastSentLatLng && queue.isEmpty()) return

        lastAttemptMs = now
        val saveUrl = PanelHosts.saveLocationUrl(cityHost)
        // An absent cookie becomes an empty string and fails the Token= check below.
        val cookie = CookieManager.getInstance().getCookie(PanelHosts.originUrl(cityHost)).orEmpty()
        when {
            !cookie.contains("Token=") -> {
                // بدون cookie سشن ارسالی انجام نمی‌شود.
                Log.d(TAG, "skip no Token")
            }
            else -> {
                // fixهای صف‌شده قبل از fix جدید با capturedAt خودشان ارسال می‌شوند.
                // اگر صف خالی نشود، همین fix هم وارد صف می‌شود.
                val drained = drainQueue(cookie, saveUrl)
                // When queued fixes remain, the new fix is queued without being posted, which
                // keeps capturedAt order on the server.
                if (!drained) {
                    enqueue(latLng, capturedAtMs)
                } else if (latLng == lastSentLatLng) {
                    // duplicate جلوگیری می‌کند.
                    reportNet(true)
                } else when (postLatLng(latLng, capturedAtMs, cookie, saveUrl)) {
                    PostResult.Ok -> {
                        lastSentLatLng = latLng
                        reportNet(true)
                    }
                    // A rejected session drops the fix instead of queueing it, so stale fixes do
                    // not pile up behind a dead cookie.
                    PostResult.Unauthorized -> Log.w(TAG, "401")
                    PostResult.RetryServer -> enqueue(latLng, capturedAtMs)
                    PostResult.RetryNetwork -> {
                        enqueue(latLng, capturedAtMs)
                        reportNet(false)
                    }
                }
            }
        }
    }

    // گزارش‌های صف‌شده را به ترتیب ارسال می‌کند. ادامه فقط روی موفقیت/401 انجام می‌شود؛
    // با خطای موقت صف ذخیره و ارسال متوقف می‌شود.
    private fun drainQueue(cookie: String, saveUrl: String): Boolean {
        val q = loadQueue()
        while (q.isNotEmpty()) {
            val item = q.first()
            // Success and 401 both remove the head and move on. Either retry result keeps the head
            // and everything after it for a later pass.
            when (postLatLng(item.latLng, item.capturedAtMs, cookie, saveUrl)) {
                PostResult.Ok -> {
                    q.removeFirst()
                    lastSentLatLng = item.latLng
                }
                PostResult.Unauthorized -> {
                    Log.w(TAG, "401")
                    q.removeFirst()
                }
                PostResult.RetryServer -> {
                    saveQueue(q)
                    return false
                }
                PostResult.RetryNetwork -> {
                    saveQueue(q)
                    reportNet(false)
                    return false
                }
            }
        }
        // The file is rewritten once after a full drain, and an empty queue leaves an empty file.
        saveQueue(q)
        return true
    }

    // موقعیتِ برابر با آخرین عضو صف دوباره صف نمی‌شود؛ صف حداکثر MAX_QUEUE عضو دارد.
    private fun enqueue(latLng: String, capturedAtMs: Long) {
        // Once the shift is closed, nothing is written back after clearQueue has run.
        if (!isShiftOpen(this)) return
        val q = loadQueue()
        // Only the newest queued entry is compared, so an equal position further back can still be
        // queued again.
        if (q.lastOrNull()?.latLng == latLng) return
        q.addLast(QueuedFix(capturedAtMs, latLng))
        // The oldest entries are dropped first. The 201st fix pushes out the first one.
        while (q.size > MAX_QUEUE) q.removeFirst()
        saveQueue(q)
        Log.d(TAG, "queued size=${q.size}")
    }

    // هر خط فایل صف: capturedAtMs<TAB>latLng
    private fun loadQueue(): ArrayDeque<QueuedFix> {
        val queue = ArrayDeque<QueuedFix>()
        val file = queueFile()
        if (!file.exists()) return queue
        runCatching {
            file.readLines().forEach { line ->
                val splitAt = line.indexOf('\t')
                // A line needs a non-empty timestamp before the tab and a non-blank position after
                // it. Any other line is skipped. If reading fails, the entries read so far are
                // still returned.
                if (splitAt > 0) {
                    val capturedAt = line.substring(0, splitAt).toLongOrNull()
                    val latLng = line.substring(splitAt + 1)
                    if (capturedAt != null && latLng.isNotBlank()) {
                        queue.addLast(QueuedFix(capturedAt, latLng))
                    }
                }
            }
        }.onFailure { Log.e(TAG, "queue read failed", it) }
        return queue
    }

    private fun saveQueue(queue: ArrayDeque<QueuedFix>) {
        val file = queueFile()
        runCatching {
            file.writeText(queue.joinToString("\n") { "${it.capturedAtMs}\t${it.latLng}" })
        }.onFailure { Log.e(TAG, "queue write failed", it) }
    }

    private fun queueFile(): File = File(filesDir, QUEUE_FILE)

    private fun postLatLng(
        latLng: String,
        capturedAtMs: Long,
        cookie: String,
        saveUrl: String,
    ): PostResult {
        var conn: HttpURLConnection? = null
        return try {
            // Only https URLs pass this cast. Any other URL throws inside the try and comes back
            // as RetryNetwork.
            conn = (URL(saveUrl).openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Cookie", cookie)
                doOutput = true
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // Redirects are not followed, so a 3xx response ends as RetryServer and the fix is
                // queued.
                instanceFollowRedirects = false
            }
            // pageAlive یعنی صفحه‌ی tracking در ۱۵ ثانیه‌ی اخیر زنده بوده است.
            val pageAlive =
                if (System.currentTimeMillis() - lastPageAliveMs < PAGE_ALIVE_MS) "&pageAlive=1" else ""
            // Example: "35.7, 51.4" with capturedAt 123456 sends
            // latLng=35.7%2C+51.4&capturedAt=123456, with &pageAlive=1 appended while the page is
            // alive.
            val payload = "latLng=" + URLEncoder.encode(
                latLng,
                StandardCharsets.UTF_8.name(),
            ) +
                "&capturedAt=" + capturedAtMs + pageAlive
            conn.outputStream.use { it.write(payload.toByteArray(StandardCharsets.UTF_8)) }
            val code = conn.responseCode
            when {
                code in 200..299 -> {
                    Log.d(TAG, "posted")
                    PostResult.Ok
                }
                code == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    Log.w(TAG, "401")
                    PostResult.Unauthorized
                }
                else -> {
                    Log.w(TAG, "http $code")
                    PostResult.RetryServer
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "post failed: ${e.javaClass.simpleName}")
            PostResult.RetryNetwork
        } finally {
            conn?.disconnect()
        }
    }

    private fun reportNet(ok: Boolean) {
        // The listener is invoked on the worker thread, not the main thread.
        netListener?.invoke(ok)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private data class QueuedFix(
        val capturedAtMs: Long,
        val latLng: String,
    )

    private enum class PostResult {
        Ok,
        Unauthorized,
        RetryNetwork,
        RetryServer,
    }

    companion object {
        const val TAG = "HOLDER"
        internal const val PREFS = "spike"
        private const val SHIFT = "work_shift_open"
        // روزی که شیفت باز شده؛ شیفتِ روزهای قبل باز حساب نمی‌شود.
        private const val SHIFT_DAY = "work_shift_day"

        // توقف عمدی را علامت می‌زند تا onDestroy آن را کشته‌شدن حساب نکند.
        @Volatile
        private var stopRequested = false
        fun noteIntentionalStop() {
            stopRequested = true
        }

        /**
         * Reading also clears the flag, so one intentional stop excuses exactly one onDestroy. A
         * later unexpected kill is judged fresh.
         */
        private fun takeStopRequested(): Boolean = stopRequested.also { stopRequested = false }

        const val CHANNEL_ID = "location_holder"
        const val NOTIFICATION_ID = 1
        const val INTERVAL_MS = 5_000L
        const val NETWORK_GAP_MS = 15_000L
        const val TIMEOUT_MS = 15_000
        const val PAGE_ALIVE_MS = 15_000L

        // آخرین زمانی که صفحه‌ی tracking زنده بودنش را اعلام کرد.
        @Volatile
        private var lastPageAliveMs = 0L

        @Volatile
        private var instance: LocationHolderService? = null

        @Volatile
        private var netListener: ((Boolean) -> Unit)? = null

        const val KILLED_WHILE_TRACKING = "samsung_killed_while_tracking"
        const val SLEEP_HINT_SHOWN = "samsung_sleep_hint_shown"

        const val QUEUE_FILE = "location_queue.txt"
        const val MAX_QUEUE = 200
        fun markTrackingPageAlive() {
            lastPageAliveMs = System.currentTimeMillis()
        }

        fun pageAliveRecently(): Boolean {
            val t = lastPageAliveMs
            // A zero timestamp means the page never reported. The window is 15000 * 4 / 3 = 20000
            // ms, wider than the 15 s used for the pageAlive form field.
            return t > 0L && System.currentTimeMillis() - t <= PAGE_ALIVE_MS * 4 / 3
        }

        fun submitFix(latLng: String) {
            // When no service is running the page fix is dropped. Its capturedAt is the time of
            // submission.
            val service = instance ?: return
            service.worker.execute {
                service.handleFix(latLng, System.currentTimeMillis(), "page")
            }
        }

        fun isShiftOpen(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A shift opened on an earlier local calendar day counts as closed after midnight,
            // even though the flag is still true.
            if (!prefs.getBoolean(SHIFT, false)) return false
            // شیفت فقط در همان روزی که باز شده باز می‌ماند.
            return prefs.getString(SHIFT_DAY, null) == todayDate()
        }

        fun setShiftOpen(context: Context, open: Boolean) {
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            if (open) editor.putBoolean(SHIFT, true).putString(SHIFT_DAY, todayDate())
            else editor.putBoolean(SHIFT, false).remove(SHIFT_DAY)
            editor.apply()
            // با بستن شیفت صف پاک می‌شود.
            if (!open) clearQueue(context)
        }

        // بستن شیفت و توقف سرویس.
        fun closeShift(context: Context) {
            // The flag must be set before stopService so that onDestroy sees it.
            noteIntentionalStop()
            setShiftOpen(context, false)
            context.stopService(Intent(context, LocationHolderService::class.java))
        }

        // فقط سرویس را متوقف می‌کند و شیفت باز می‌ماند.
        fun pauseKeepingShift(context: Context) {
            noteIntentionalStop()
            context.stopService(Intent(context, LocationHolderService::class.java))
        }

        // آیا cookie سشنِ panel شهر فعلی وجود دارد.
        fun hasSessionCookie(context: Context): Boolean {
            val cityHost = PanelHosts.getCityHost(context) ?: return false
            val cookie = CookieManager.getInstance().getCookie(PanelHosts.originUrl(cityHost)).orEmpty()
            return cookie.contains("Token=")
        }

        fun clearQueue(context: Context) {
            runCatching { File(context.filesDir, QUEUE_FILE).delete() }
        }

        private fun todayDate(): String {
            val c = Calendar.getInstance()
            // Calendar months start at 0, hence the +1. The result is zero-padded year-month-day
            // in local time.
            return String.format(
                "%04d-%02d-%02d",
                c[Calendar.YEAR],
                c[Calendar.MONTH] + 1,
                c[Calendar.DAY_OF_MONTH],
            )
        }

        // شنونده‌ی وضعیت شبکه‌ی ارسال‌ها.
        fun setNetListener(listener: ((Boolean) -> Unit)?) {
            netListener = listener
        }
    }
}
