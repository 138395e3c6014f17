package ir.cynovia.spike

import android.content.Context

/**
 * میزبانِ panel شهرِ انتخاب‌شده و آدرس‌های آن.
 *
 * میزبان (که می‌تواند پورت هم داشته باشد) در فایل تنظیمات سرویس نگه داشته می‌شود.
 */
object PanelHosts {
    private const val CITY_HOST = "city_host"

    // صفحه‌ی ورود که تا انتخاب شهر باز می‌شود.
    const val LANDING_URL = "https://spike.cynovia.ir/"

    fun getCityHost(context: Context): String? =
        context.getSharedPreferences(LocationHolderService.PREFS, Context.MODE_PRIVATE)
            .getString(CITY_HOST, null)

    fun setCityHost(context: Context, cityHost: String) {
        context.getSharedPreferences(LocationHolderService.PREFS, Context.MODE_PRIVATE).edit()
            .putString(CITY_HOST, cityHost).apply()
    }

    fun originUrl(cityHost: String): String = "https://$cityHost"

    // آدرسی که POSTِ موقعیت را می‌گیرد.
    fun saveLocationUrl(cityHost: String): String = "${originUrl(cityHost)}/location/save"
}
