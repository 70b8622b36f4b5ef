/*
 * A chrome client for the main activity's video-capable web view that pushes page events back into
 * MainActivity. Each received title is stored on the activity and passed to
 * MainActivity.onTitleReceived. Each progress update is stored, shown on the app bar's progress
 * bar, and at 100 triggers onPageLoadFinished and clears ignoreNextError.
 */
package org.dravenex.szmj.activity

import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.widget.LinearLayoutCompat
import org.dravenex.szmj.extend.VideoEnabledWebView
import app.util2.Logger
import org.dravenex.szmj.extend.VideoEnabledWebChromeClient

class MainActivityWebChromeClient(
    loadingView: View, private val activity: MainActivity,
    nonVideoLayout: LinearLayoutCompat, videoLayout: RelativeLayout,
    webView: VideoEnabledWebView,
) : VideoEnabledWebChromeClient(
    nonVideoLayout, videoLayout, loadingView, webView
) {
    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title is stored as an empty string.
        activity.articleTitle = title ?: ""
        Logger.i("onReceivedTitle: ${activity.articleTitle}")

        MainActivity.onTitleReceived(activity)
    }

    override fun onProgressChanged(view: WebView?, loadingProgress: Int) {
        Logger.d(MainActivity.getTag(activity), "PRG: loadingProgress=$loadingProgress")
        // The raw progress percentage, from 0 to 100, is stored in pageIndex.
        activity.pageIndex = loadingProgress
        MainActivity.getBinding(activity).incAppBarMain.progressBar.progress = loadingProgress
        MainActivity.getBinding(activity).incAppBarMain.progressBar.run {
            // The bar is hidden only at exactly 100; any other value, such as 45, keeps it visible
            // at that level.
            visibility = if (loadingProgress == 100) {
                View.GONE
            } else View.VISIBLE

        }
        super.onProgressChanged(view, loadingProgress)

        if (loadingProgress == 100) {
            MainActivity.onPageLoadFinished(activity)
            // 当网页加载完成时，重置该标志。
            activity.ignoreNextError = false
        }
    }
}
