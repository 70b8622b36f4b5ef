package org.dravenex.szmj

import android.net.Uri
import android.webkit.WebResourceRequest

/** A WebView main-frame request for [url], as a page link hands it to the WebViewClient. */
fun mainFrameRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
