/*
 * Sends one request through UrlValidator's client to learn the address a URL ends at.
 */
package utils

import app.util2.UrlValidator
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

object HttpUtils {
    /** url 经跳转后的最终地址；请求失败时为 "" */
    fun fetchLastLink(url: String, followRedirects: Boolean, timeoutMs: Int): String = try {
        // newBuilder keeps the shared client's pool and settings and changes only redirects and
        // the timeout; use closes the response.
        UrlValidator.clientFactory().newBuilder().followRedirects(followRedirects)
            .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
            .newCall(Request.Builder().url(url).build()).execute()
            .use { if (it.isSuccessful) it.request.url.toString() else "" }
    } catch (e: IOException) {
        ""
    }
}
