package app.util2

import android.content.Context
import android.net.Uri
import app.mivitec.WebPreferences

/** 设备与请求头 */
object DeviceUtils {
    fun getDisplayMetrics(context: Context): android.util.DisplayMetrics = context.resources.displayMetrics

    fun isLargeScreen(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /** 增强请求方式开启时，站点请求附加的请求头 */
    fun getEnhancedHead(pwd: String, url: String): Map<String, String> {
        if (!WebPreferences.enhancedRequestMethod) return emptyMap()
        val uri = Uri.parse(url)
        return mapOf("Referer" to "${uri.scheme}://${uri.authority}/", "X-Key" to pwd)
    }
}
