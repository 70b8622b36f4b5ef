/*
 * Adds loadSecureUrl to WebView, which optionally rewrites the URL through PageUrlUtils, then
 * loads it plainly or with extra headers from DeviceUtils, as UrlValidator decides.
 */
package app.util.web

import android.webkit.WebView
import app.util2.DeviceUtils
import app.util2.PageUrlUtils
import app.util2.UrlValidator

// 加载 URL，按需附加请求头
fun WebView.loadSecureUrl(pwd: String, url: String, origin: Boolean = false, loadImgPolicy: Boolean = true) {
    val url2load = if (origin) {
        url
    } else {
        PageUrlUtils.processUrl(url, loadImgPolicy)
    }
    if (UrlValidator.isWithoutHeaders(url2load)) {
        loadUrl(url2load)
    } else {
        loadUrl(url2load, DeviceUtils.getEnhancedHead(pwd, url2load))
    }
}
