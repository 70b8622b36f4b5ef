/*
 * Shows a web page whose address is a fetched channel's base URL plus a page path, replaces the
 * channel when a load stalls or fails, and lets the user bookmark the page. onViewCreated sets up
 * the WebView and starts a channel fetch on a worker thread; fetchFinalPathTask stores the channel
 * and calls loadChannelUrl, which loads the page on the UI thread and starts a one-second load
 * timer. Timer timeouts, WebView error callbacks and the HTML that the injected script sends back
 * all feed dispatchPathState, whose states switch the channel, offer to quit or fetch again. The
 * isGettingPath guard, skipNextReload and loadingProgress are shared between the UI thread, the
 * timer thread and the worker threads. Bookmark changes run on their own thread and then refresh
 * the menu icon.
 */
package org.dravenex.szmj.fragment

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.bridge.PathManager
import app.bridge.PathRecord
import app.bridge.UsageScene
import app.catalog.CatalogRepository
import compat.CutoutModeHelper
import app.util.web.loadSecureUrl
import app.util.ui.showDialog
import app.util.ui.showStatus
import app.util.ui.showToast
import org.jsoup.Jsoup
import app.media.Bookmark
import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.activity.BookmarksActivity
import org.dravenex.szmj.databinding.FragmentWebViewBinding
import app.storage.BookmarkData
import app.storage.DatabaseHelper
import app.util2.DateUtils
import app.util2.UrlValidator
import app.util2.Logger
import utils.NetworkUtils
import catalog.MediaRules
import app.util2.PageUrlUtils
import app.util2.PathUtils
import org.dravenex.szmj.extend.VideoEnabledWebChromeClient
import app.mivitec.WebPreferences
import java.util.Timer
import java.util.TimerTask

/**
 * Meant to be created through newInstance; without arguments pageId and pagePath stay empty and
 * bookmarkId and category stay 0.
 */
class WebViewFragment : Fragment() {

    private val TAG = "WebViewFragment"
    /**
     * Starts as the pageID argument. onPageStarted clears it after the first navigation or when it
     * is longer than 8 characters, and saving a bookmark replaces it with the id derived from the
     * channel URL and currentUrl.
     */
    private var pageId = ""
    private lateinit var binding: FragmentWebViewBinding
    /**
     * Row id of this page's bookmark; 0 means none, and onPageStarted then shows the outline icon.
     */
    private var bookmarkId = 0L
    private var category = 0
    private var isBookmarked = false
    /**
     * Written by the chrome client on the UI thread and read on the load timer's thread to spot a
     * stalled load; startLoadTimer resets it to 0.
     */
    var loadingProgress = 0
    /**
     * Counts navigations seen by handleUrl; once it is above 0 the shown page is no longer treated
     * as the bookmarked one.
     */
    private var loadingTimes = 0
    private var hasNetworkError = false
    /**
     * Set by loadChannelUrl and by every onPageStarted; saveOrRemoveBookmark combines it with the
     * channel URL to derive the page id.
     */
    private var currentUrl = ""
    private var pageTitle = ""
    private var bookmarkListener: OnBookmarkChangedListener? = null
    /**
     * Path appended to the channel base URL on every channel load; unlike pageId it is never
     * cleared.
     */
    private var pagePath = ""
    /**
     * videoId and videoSrc are filled by JsObject.notifyVideoStart from the page's play events.
     */
    var videoId = ""
    var videoSrc = ""
    /**
     * At most one timer runs: startLoadTimer stops any earlier one first, and stopLoadTimer sets
     * this back to null.
     */
    private var loadTimer: Timer? = null
    /**
     * Consecutive ticks with progress between 0 and 30; any tick above 30 resets it to 0.
     */
    private var slowLoadCount = 0

    /**
     * Assigned in initWebView; handleVideoBackPressed checks isInitialized before using it.
     */
    private lateinit var videoChromeClient: VideoEnabledWebChromeClient
    private var bookmarkMenuItem: MenuItem? = null
    /**
     * Channel whose URL is the base of every load and the host that checkHtmlTitle looks for.
     */
    private var currentPath: PathRecord? = null

    /**
     * Whole seconds since startLoadTimer; compared with the timeout in seconds.
     */
    private var elapsedSeconds = 0

    /**
     * Written on the fetch worker thread and read on the UI thread, which is why it is volatile.
     */
    @Volatile
    private var isGettingPath = false
    /**
     * Set when an error title appears on a page that has history; it makes the next back press
     * skip two entries and stops checkErrorInHtml from checking again until that press clears it.
     */
    private var hasTitleError = false
    /**
     * Set by handleOnReceiveError and consumed by checkLoadComplete, so one failure leads to one
     * channel change.
     */
    private var skipNextReload = false
    /**
     * The first successful fetch announces the channel with state 2 ("using"); later fetches use
     * state 0 ("switching to").
     */
    private var isFirstPathFetch = true
    private var isLoadingPage = false

    /**
     * Called on the bookmark worker thread started by toggleBookmark, with the action "add" or
     * "remove".
     */
    interface OnBookmarkChangedListener {
        fun onBookmarkChanged(bookmark: Bookmark, action: String)
    }

    companion object {
        /**
         * onCreate reads these arguments once. pageID becomes both pageId and pagePath, and a
         * nonzero bookmarkId makes the first page start with the solid bookmark icon.
         */
        fun newInstance(pageId: String, bookmarkId: Long = 0L, category: Int = 0): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle().apply {
                putString("pageID", pageId)
                putLong("bookmarkID", bookmarkId)
                putInt("category", category)
            }
            fragment.arguments = args
            return fragment
        }
    }

    // region LifeCycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The channel current when the fragment is created; fetchFinalPathTask replaces it with
        // each channel it fetches.
        currentPath = CatalogRepository.pathRecord

        arguments?.let { args ->
            pageId = args.getString("pageID") ?: ""
            pagePath = pageId
            bookmarkId = args.getLong("bookmarkID")
            category = args.getInt("category")
        }

        // Without this call the fragment's menu, and with it the bookmark and channel actions,
        // would not be shown.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_fragment_bookmark, menu)
        // Kept so the icon can change later; it is null until the menu exists, so every icon
        // update uses a null-safe call.
        bookmarkMenuItem = menu.findItem(R.id.action_bookmark)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentWebViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restored history does not last: once a channel is fetched, loadChannelUrl clears the
        // history and loads the page again.
        if (savedInstanceState != null) {
            binding.webView.restoreState(savedInstanceState)
        }

        // The clients and the JavaScript bridge must be in place before startFetchingPath leads to
        // the first load.
        initWebView()
        startFetchingPath()
    }

    override fun onResume() {
        binding.webView.onResume()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
    }

    override fun onDestroyView() {
        // The timer is stopped before the WebView is destroyed, so a late tick cannot start a
        // channel switch on a dead view.
        super.onDestroyView()
        stopLoadTimer()

        binding.webView.run {
            stopLoading()
            this.webChromeClient = null
            tag = null
            clearHistory()
            removeAllViews()
            destroy()
        }

        binding.nonVideoLayout.removeView(binding.webView)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webView.saveState(outState)
    }

    // endregion

    // region Private Methods

    private fun shouldHandleHttpError(url: String, statusCode: Int, description: String): Boolean {
        return false
    }

    /**
     * Called from the fetch worker thread, so all WebView work is posted to the UI thread. With no
     * channel URL it shows a message and loads nothing. The address is the resolved base, then "/"
     * only when pagePath lacks a leading slash: if resolveUrl gives "base", pagePath "12345"
     * becomes "base/12345" and "/12345" becomes "base/12345" too.
     */
    private fun loadChannelUrl() {
        activity?.let { ui ->
            ui.runOnUiThread {
                val sourceAddress = currentPath?.url ?: ""

                if (sourceAddress.isEmpty()) {
                    showMessageOnUi(1, "未找到可用的通道，无法打开网页！")
                    return@runOnUiThread
                }

                // Drops the previous load and its back history before the new channel's page is
                // loaded.
                binding.webView.run {
                    stopLoading()
                    tag = null
                    clearHistory()
                }

                // Gives the page 60 seconds in all; the timer also treats a load stuck at low
                // progress for 10 seconds as failed.
                startLoadTimer(60000L)

                val separator = if (pagePath.startsWith("/")) {
                    ""
                } else {
                    "/"
                }

                val resolvedPath = PathUtils.resolveUrl(sourceAddress) + separator + pagePath

                currentUrl = resolvedPath
                Logger.d("webviewfragment loadurl = $resolvedPath")

                binding.webView.loadSecureUrl(
                    PathUtils.decodeData("61cd77a282dd558e61c54e5b002aa375"),
                    resolvedPath,
                )
            }
        }
    }

    /**
     * Stops the timer and any load on the UI thread and shows the loading overlay before the fetch
     * starts. isGettingPath is set here and cleared only in fetchFinalPathTask's finally block, so
     * calls that arrive meanwhile return at once.
     */
    private fun startFetchingPath() {
        if (isGettingPath) return

        Logger.d("prepareToGetPath -> 准备切换通道, isGettingPath = $isGettingPath")

        activity?.let { ui ->
            ui.runOnUiThread {
                stopLoadTimer()
                binding.webView.stopLoading()
            }
        }

        showLoadingState(0, "正在获取通道，请稍后...")
        if (isGettingPath) return

        isGettingPath = true
        fetchOneFinalPath()
    }

    /**
     * Runs on the UI thread, posted by switchChannel. It clears the WebView the same way
     * loadChannelUrl does, then starts a fetch.
     */
    private fun resetAndFetchPath() {
        stopLoadTimer()
        val webView = binding.webView

        webView.stopLoading()
        webView.tag = null
        webView.clearHistory()

        startFetchingPath()
    }

    @Suppress("DEPRECATION")
    private fun initWebView() {
        // Remote debugging of page contents is turned on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        binding.webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
            domStorageEnabled = true

            // Cached copies are used whenever they exist, even stale ones; the network is used
            // only when the cache has no copy.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        }

        // The name jsFunctions must match the calls made by the script in injectVideoScript.
        binding.webView.addJavascriptInterface(JsObject(requireContext()), "jsFunctions")
        binding.webView.webViewClient = object : WebViewClient() {

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()

                Log.d(TAG, "shouldOverrideUrlLoading21 --> $url")
                return handleUrl(url)
            }

            // Navigations that arrive through this overload are not counted by handleUrl.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }

            // From the second counted navigation on, the icon goes back to the outline, because
            // the new page is not the bookmarked one.
            private fun handleUrl(url: String): Boolean {
                Logger.d("WebViewFragment: handleUrl = $url")

                isLoadingPage = false
                loadingTimes++

                if (loadingTimes > 1) {
                    bookmarkMenuItem?.setIcon(R.drawable.ic_bookmark_border_white)
                }

                return false
            }

            // A finished page ends the timeout watch; the script injected here reports the HTML
            // for the error check and hooks the page's video elements.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isLoadingPage = false

                injectVideoScript()
                stopLoadTimer()
            }

            // Example: with bookmarkId 5, pageId "12345" and loadingTimes 0, the solid icon is
            // shown and isBookmarked becomes true. After one link click (loadingTimes 1), or with
            // a pageId of 9 or more characters, pageId is cleared and isBookmarked becomes false.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isLoadingPage = false

                Logger.e(TAG, "onPageStarted url -> $url")

                currentUrl = url ?: ""

                Logger.d(TAG, "loadingTimes -> $loadingTimes")

                var bookmarked = false
                if (loadingTimes <= 0 && pageId.length <= 8) {
                    if (bookmarkId == 0L) {
                        bookmarkMenuItem?.setIcon(R.drawable.ic_bookmark_border_white)
                    } else {
                        bookmarkMenuItem?.setIcon(R.drawable.ic_bookmark_solid)
                        bookmarked = true
                    }
                } else {
                    pageId = ""
                }
                isBookmarked = bookmarked
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                // From API 23 on, the request-based overload below handles errors, so this one
                // returns. Here isForMainFrame is false, so only the TTL and connection-reset case
                // can take over the error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return
                val desc = description ?: "未知错误"
                val url = failingUrl ?: ""

                Logger.d("PD: vw-onReceivedError(<23)" +
                        ".....ErrorCode=$errorCode, description=$description")

                if (!handleOnReceiveError(url, errorCode, desc, false)) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                Logger.d("PD[E11]: vw-onReceivedError(>=23), ErrorCode=${error?.errorCode}, description=${error?.description}, isForMainFrame = ${request?.isForMainFrame}")

                // A null error gives code -99, and only a non-null main-frame request counts as a
                // main-frame error.
                if (!handleOnReceiveError(
                        url = request?.url.toString(),
                        errorCode = error?.errorCode ?: -99,
                        desc = error?.description.toString(),
                        isForMainFrame = request != null && request.isForMainFrame,
                    )
                ) {
                    super.onReceivedError(view, request, error)
                }
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                Logger.d("PD[E21]: vw-onReceivedHttpError(), url = ${view?.url}" +
                        ", StatusCode= ${errorResponse?.statusCode}, errorResponse=" +
                        "${errorResponse?.reasonPhrase}, isForMainFrame = ${request?.isForMainFrame}")

                // HTTP errors of subresources are only logged.
                if (request != null && request.isForMainFrame) {
                    val errUrl = view?.url ?: ""
                    val errCode = errorResponse?.statusCode ?: -1
                    val errDesc = errorResponse?.reasonPhrase ?: "未知错误"

                    if (!shouldHandleHttpError(errUrl, errCode, errDesc)) {
                        super.onReceivedHttpError(view, request, errorResponse)
                    }
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                Logger.d("onReceivedSslError.....${error?.primaryError}, info=$error")
                // Cancelling makes the WebView drop the load that failed certificate checks
                // instead of continuing it.
                handler?.cancel()
            }

            // Returns true only when it has taken over the error: it shows the error page and
            // refetches a channel. Only then is skipNextReload set, so the next checkLoadComplete
            // from the load timer does not start a second switch for the same failure. The 200 ms
            // sleep blocks the UI thread, so it is taken only for main-frame errors.
            private fun handleOnReceiveError(
                url: String,
                errorCode: Int,
                desc: String,
                isForMainFrame: Boolean,
            ): Boolean {
                if (isForMainFrame) PathUtils.sleepQuietly(200L)

                // While offline the WebView's own error handling runs and no channel switch is
                // made.
                if (!NetworkUtils.isNetworkAvailable()) {
                    hasNetworkError = true
                    return false
                }

                when {
                    Regex("(?i)net::ERR(OR)?_NAME_NOT_RESOLVED").matches(desc)
                            && Regex("http[s]?://([a-zA-Z0-9]+\\.){2,3}([a-zA-Z0-9]+)/\\w{4,8}\\?[a-z0-9]+").containsMatchIn(url)
                            && isForMainFrame -> {
                        Logger.d(
                            "handleOnReceiveError >>> 网页提示出现错误：" +
                                    "$errorCode - $desc，切换通道【11】..."
                        )
                    }

                    // Here the frame does not matter. matches() needs the whole description, such
                    // as "net::ERR_CONNECTION_RESET", matched case-insensitively and also with
                    // "ERROR_".
                    Regex("(?i)net::ERR(OR)?_(TTL|CONNECTION_RESET)").matches(desc) -> {
                        Logger.d(
                            "handleOnReceiveError >>> 网页提示出现错误：" +
                                    "$errorCode - $desc，切换通道【12】..."
                        )
                    }

                    else -> {
                        // Any other error is left to the WebView's default handling.
                        return false
                    }
                }

                skipNextReload = true
                // Shows the error page, then state 2 starts a new channel fetch.
                dispatchOnReceiveError(url, errorCode, desc)

                return true
            }
        }

        val loadingView = layoutInflater.inflate(R.layout.view_loading_video, null)

        videoChromeClient = object : VideoEnabledWebChromeClient(
            binding.nonVideoLayout,
            binding.fullscreenLayout,
            loadingView,
            binding.webView,
        ) {
            // Hides the progress bar only at exactly 100; the stored value is what the load timer
            // checks.
            override fun onProgressChanged(view: WebView?, progress: Int) {
                Logger.i(TAG, "PRG: loadingProgress=${progress}")

                loadingProgress = progress
                binding.loadingProgress.progress = progress
                binding.loadingProgress.visibility = if (progress == 100) View.GONE else View.VISIBLE
                super.onProgressChanged(view, progress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)

                // A null title is ignored; otherwise sanitizeTitle cleans it and then checks
                // whether it is an error title.
                val subject = title ?: return
                if (isLoadingPage) return

                Logger.d("onReceivedTitle >>> 网页标题：$subject")
                pageTitle = subject

                sanitizeTitle()
            }
        }

        // Fullscreen video changes are passed to applyFullscreen.
        videoChromeClient.setFullscreenListener(object : VideoEnabledWebChromeClient.FullscreenListener {
            override fun onFullscreenChanged(fullscreen: Boolean) {
                applyFullscreen(fullscreen)
            }
        })

        binding.webView.webChromeClient = videoChromeClient
    }

    /**
     * The Timer ticks on its own thread every second after a one-second delay; the timeout check
     * comes first. With 60000 ms the timeout is 60 ticks. If progress stays at 20, slowLoadCount
     * reaches 10 on the tenth tick and checkLoadComplete runs. A tick at 35 resets the count.
     * checkLoadComplete cancels this timer from within its own tick.
     */
    private fun startLoadTimer(timeOutMs: Long) {
        Log.d(TAG, "startTimerOpenWeb")

        loadingProgress = 0
        elapsedSeconds = 0
        slowLoadCount = 0

        val timeOut = timeOutMs / 1000

        if (loadTimer != null)  stopLoadTimer()
        loadTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    elapsedSeconds++

                    when {
                        elapsedSeconds >= timeOut -> {
                            Logger.e(TAG, "startTimerOpenWeb：超時了")
                            checkLoadComplete()
                            return
                        }
                        // progress stuck in 0..30 for 10 ticks counts as a stalled load
                        loadingProgress in 0..30 -> {
                            slowLoadCount++
                            if (slowLoadCount < 10)  return

                            Logger.e(TAG, "startTimerOpenWeb：[10..40]區間加載時常超過 10秒了")
                            checkLoadComplete()
                            return
                        }
                        else -> slowLoadCount = 0
                    }
                }
            }, 1000L, 1000L)
        }
    }

    /**
     * Can be called when no timer runs; setting the field to null tells startLoadTimer that none
     * is active.
     */
    private fun stopLoadTimer() {
        Log.d(TAG, "stopTimerOpenWeb")
        loadTimer?.cancel()
        loadTimer?.purge()
        loadTimer = null
    }

    /**
     * Returns true when the WebView had history and went back. After an error title it steps back
     * two entries instead of one; clearing the flag first limits this to the first press.
     */
    fun handleBackPressed(): Boolean = binding.webView.run {
        if (canGoBack()) {
            if (hasTitleError) {
                hasTitleError = false
                goBackTwoPages()
            } else {
                goBack()
            }
            true
        } else {
            false
        }
    }

    /**
     * Acts only when the host is a BookmarksActivity. Entering fullscreen sets the fullscreen and
     * keep-screen-on window flags and hides the system bars and action bar. From API 28 it lets
     * content reach the cutout edges, and from API 30 a swipe shows the bars for a moment. Leaving
     * undoes each of these steps.
     */
    private fun applyFullscreen(enable: Boolean) {
        val activity = activity as? BookmarksActivity ?: return

        if (enable) {
            // 进入全屏
            activity.window.attributes = activity.window.attributes.apply {
                flags = flags or WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    CutoutModeHelper.setCutoutMode(this, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                }
            }
            binding.rootLayout.fitsSystemWindows = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.setDecorFitsSystemWindows(false)
                activity.window.insetsController?.apply {
                    hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                binding.rootLayout.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
            activity.supportActionBar?.hide()
        } else {
            // 退出全屏
            activity.window.attributes = activity.window.attributes.apply {
                // Each flag is cleared with an inverse mask, so other window flags stay as they
                // were.
                flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() and
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
            }
            binding.rootLayout.fitsSystemWindows = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.setDecorFitsSystemWindows(true)
                activity.window.insetsController?.show(
                    WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
                )
            } else {
                @Suppress("DEPRECATION")
                // 兼容老版本系统
                binding.rootLayout.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }

            activity.supportActionBar?.show()
        }
    }

    /**
     * The script sends the document's HTML to showSource for the error check and adds play and
     * ended listeners to each video element present when the page finishes. On play it reports the
     * element id and a source: a script src inside a 'video_fit_container' element if there is
     * one, else a playlist URL built from a parent element's data attribute, else the video's src
     * or its first child's src.
     */
    private fun injectVideoScript() =
        binding.webView.loadUrl("javascript:(function(){jsFunctions.showSource('<head>'+ document.getElementsByTagName('html')[0].innerHTML+'</head>');var videos = document.getElementsByTagName('video');var video;for(var i=0;i<videos.length;i++){video = videos[i];if (video != undefined) {video.addEventListener('play', function(){var _tsrc = this.src; var m3u8_js_url = ''; try {m3u8_js_url = document.getElementsByClassName('video_fit_container')[0].getElementsByTagName('script')[0].src;} catch (e) {} if (m3u8_js_url == null || m3u8_js_url.length==0) {try {m3u8_js_url = 'https://' + parent.document.getElementById('livesteam').getAttribute('data') + '/playlist.m3u8?';} catch (e) {m3u8_js_url = '';}}if (_tsrc == null || _tsrc.length==0) {_tsrc =this.children[0].src;}jsFunctions.notifyVideoStart(this.id, m3u8_js_url ? m3u8_js_url : _tsrc);});video.addEventListener('ended', function(){jsFunctions.notifyVideoEnd();});}}})()")

    /**
     * Runs on the timer thread. If handleOnReceiveError has already taken over this load's
     * failure, the flag is consumed and nothing more happens; otherwise state 0 switches the
     * channel.
     */
    private fun checkLoadComplete() {
        stopLoadTimer()
        PathUtils.sleepQuietly(200L)

        if (skipNextReload) {
            skipNextReload = false
            return
        }
        dispatchPathState(0)
    }

    /**
     * Examples: "News | Site" becomes "News"; "a/b:c" becomes "a_b_c"; "a//" becomes "a_" and then
     * "a"; "|x" is not cut, because the index must be above 0, and becomes "_x". An empty result,
     * or a title that contains the channel URL, becomes "untitled" plus the current time. The
     * result is then checked as an error title.
     */
    private fun sanitizeTitle() {
        if (pageTitle.isEmpty()) {
            pageTitle = "无标题-" + DateUtils.formatNow(DateUtils.dateTimeSdf)
        } else {
            val index = pageTitle.indexOf("|")
            if (index > 0) {
                pageTitle = pageTitle.substring(0, index).trim()
                if (pageTitle.isEmpty()) {
                    pageTitle = "无标题-" + DateUtils.formatNow(DateUtils.dateTimeSdf)
                    return
                }
            }

            pageTitle = Regex("[/\\\\:*\"<>|]+").replace(pageTitle, "_")
            if (pageTitle.endsWith("_")) {
                pageTitle = pageTitle.substring(0, pageTitle.length - 1)
            }

            val url = currentPath?.url ?: ""
            if (url.isNotEmpty() && pageTitle.contains(url)) {
                pageTitle = "无标题-" + DateUtils.formatNow(DateUtils.dateTimeSdf)
            }
        }
        dispatchTitleOnError(pageTitle)
    }

    private fun checkHtmlTitle(html: String) {
        // Runs on the UI thread, posted by checkErrorInHtml. The checks run in order: the channel
        // URL text (-101), then the host of the original URL (-102), then the host of the current
        // URL (-103). The first match shows the page's own HTML with that host masked and then
        // switches the channel.
        val host = currentPath?.url
        if (host != null && html.contains(host)) {
            Logger.d("HTML: Found error= -101 \n  -->$host")
            showWebViewError(
                -101,
                maskHostInHtml(html, host),
                toastOnly = false,
                needFetch = true,
                rawHtml = true,
            )
            return
        }

        var originalHost =
            binding.webView.originalUrl ?: ""
        // When the URL has no host, the whole string is searched for instead.
        originalHost = Uri.parse(originalHost).host ?: originalHost
        if (originalHost.isNotEmpty() && html.contains(originalHost, ignoreCase = true)) {
            Logger.d("HTML: Found error= -102, originalHost = $originalHost")
            showWebViewError(
                -102,
                maskHostInHtml(html, originalHost),
                toastOnly = false,
                needFetch = true,
                rawHtml = true,
            )
            return
        }

        var currentHost = binding.webView.url ?: ""
        currentHost = Uri.parse(currentHost).host ?: currentHost
        if (currentHost.isNotEmpty() && html.contains(currentHost, ignoreCase = true)) {
            Logger.d("HTML: Found error= -103, currentHost = $currentHost")
            showWebViewError(
                -103,
                maskHostInHtml(html, currentHost),
                toastOnly = false,
                needFetch = true,
                rawHtml = true,
            )
        }
    }

    /**
     * Renames the page, then replaces each exact-case occurrence of the host with "***".
     */
    private fun maskHostInHtml(html: String, host: String): String {
        val doc = Jsoup.parse(html)
        doc.title("网络错误2")
        return doc.html().replace(host, "***")
    }

    /**
     * When needFetch is false nothing happens. When toastOnly is true a toast replaces the page.
     * When rawHtml is true, description is already a full HTML page. Either way a channel switch
     * (state 0) is posted 200 ms later.
     */
    private fun showWebViewError(
        statusCode: Int,
        description: String,
        toastOnly: Boolean,
        needFetch: Boolean,
        rawHtml: Boolean,
    ) {
        if (!needFetch) return

        if (!toastOnly) {
            var html = description

            if (!rawHtml) {
                html = """
                    <html>
                        <head>
                            <title>遇到錯誤，正在處理中</title>
                            <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
                        </head>
                        <body>
                            <br /><br />
                            <p style="text-align:center">不可恢复的网络错误：<br/>$description
                            <br/>正在尝试切换通道，请稍后...
                            </p>
                        </body>
                    </html>
                """.trimIndent()
            }
            // Base64 keeps "#" and "%" of the page as they are.
            binding.webView.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64")
        } else {
            activity?.showToast("遇到不可恢复的网络错误", false)
        }

        Handler(Looper.getMainLooper()).postDelayed({
            dispatchPathState(0)
        }, 200L)
    }

    /**
     * Logs the history from the current entry down to the first, then moves back two entries.
     */
    private fun goBackTwoPages() = binding.webView.run {
        // 打印历史记录
        val history = copyBackForwardList()
        var currentIndex = history.currentIndex
        while (currentIndex > -1) {
            val item = history.getItemAtIndex(currentIndex)
            Logger.d("returnToRecentRightPage[$currentIndex]: title = ${item.title}, url = ${item.url}, originalUrl = ${item.originalUrl}")
            currentIndex--
        }

        goBackOrForward(-2)
    }

    /**
     * Shows the error page, then state 2 starts a fetch, which returns at once if one is already
     * running.
     */
    private fun dispatchOnReceiveError(tag: String, statusCode: Int, description: String) {
        Logger.d("dispatchOnReceiveError" +
                "[遇到网络错误]：url = ${tag}, statusCode = $statusCode, description = $description")

        showErrorPage(binding.webView, statusCode, description)
        dispatchPathState(2)
    }

    /**
     * The database work runs on a new thread; the icon follows its result.
     */
    private fun toggleBookmark() {
        // An empty title means the page has not loaded far enough, so nothing is saved.
        if (pageTitle.isEmpty()) {
            activity?.showToast("文章加载可能没有完成，标题为空，故不能添加标签！")
            return
        }

        Thread {
            saveOrRemoveBookmark(this)
        }.start()
    }

    /**
     * Shows the icon for the current state: a bookmarked page gets the solid icon.
     */
    private fun updateBookmarkIcon(fragment: WebViewFragment) {
        val menuItem = fragment.bookmarkMenuItem ?: return
        if (fragment.isBookmarked) {
            menuItem.setIcon(R.drawable.ic_bookmark_solid)
        } else {
            menuItem.setIcon(R.drawable.ic_bookmark_border_white)
        }
    }

    /**
     * insert returns -2 when the bookmark exists, -1 on failure, otherwise the new row id. After a
     * successful removal bookmarkId becomes 0. isBookmarked changes only when the database did.
     */
    private fun saveOrRemoveBookmark(fragment: WebViewFragment) {
        if (!fragment.isBookmarked) {
            val mParamPath = fragment.currentPath?.url ?: ""
            // With no channel URL the method returns before the icon refresh at its end; only the
            // message is shown.
            if (mParamPath.isEmpty()) {
                showMessageOnUi(
                    1,
                    "添加书签时意外出现通道错误，以致无法保存书签！"
                )
                return
            }

            Logger.d(fragment.TAG, "mParamPageID origin -> ${fragment.pageId}")
            Logger.d(fragment.TAG, "mParamPath -> $mParamPath")
            Logger.d(fragment.TAG, "currentUrl -> ${fragment.currentUrl}")
            Logger.d(fragment.TAG, "mParamPageID new -> ${fragment.pageId}")

            // The page id is derived again on every save from the channel URL and the current page
            // URL.
            fragment.pageId = PageUrlUtils.getPageId2(mParamPath, fragment.currentUrl)

            val bookmark = Bookmark(
                pageID = fragment.pageId,
                title = fragment.pageTitle,
                category = fragment.category
            )

            val result = MyApp.dbHandler.insert(
                BookmarkData(bookmark)
            )

            val message = when (result) {
                // Bookmarked already: keep that row's id, so a later removal finds it.
                -2L -> "书签已经存在！".also {
                    fragment.bookmarkId = MyApp.dbHandler.getBookmarks().first { it.pageID == fragment.pageId }.id.toLong()
                    fragment.isBookmarked = true
                }
                -1L -> "保存书签失败！"
                else -> "保存书签成功！".also {
                    fragment.bookmarkId = result
                    bookmark.id = result.toInt()
                    fragment.isBookmarked = true
                    // The listener hears only about rows inserted now; an existing bookmark is not
                    // reported.
                    fragment.bookmarkListener?.onBookmarkChanged(bookmark, "add")
                }
            }
            showMessageOnUi(1, message)
        } else {
            // Deletes by the stored id; an id of 0 makes this a removal failure message if no row
            // has that id.
            val rows = MyApp.dbHandler.deleteById(
                DatabaseHelper.TableType.BOOKMARK,
                fragment.bookmarkId.toInt()
            )
            val message = if (rows > 0) {
                val id = fragment.bookmarkId.toInt()
                val bookmark = Bookmark(id = id)

                fragment.bookmarkListener?.onBookmarkChanged(bookmark, "remove")
                fragment.bookmarkId = 0L
                fragment.isBookmarked = false
                "刪除书签成功！"
            } else "刪除书签失败！"
            showMessageOnUi(1, message)
        }

        // The menu icon may only change on the UI thread.
        activity?.runOnUiThread { updateBookmarkIcon(fragment) }
    }

    private fun fetchOneFinalPath() {
        Logger.d("MA: fetchOneFinalPath()....")

        // Starts one worker thread per call; startFetchingPath's isGettingPath guard keeps fetches
        // from overlapping.
        Thread { fetchFinalPathTask(this) }.start()
    }

    /**
     * Runs on the worker thread started by fetchOneFinalPath. The finally block always clears
     * isGettingPath, so a successful fetch also releases the guard once loadChannelUrl has been
     * posted. An exception is handled as no path: the overlay is hidden and the quit dialog shown.
     */
    private fun fetchFinalPathTask(fragment: WebViewFragment) {
        try {
            // prepare is called before each fetchPath.
            PathManager.getInstance().prepare()
            val path = PathManager.getInstance().fetchPath(UsageScene.FOR_BROWSER)
            if (path != null) {
                Logger.d("MA: fetchOneFinalPath(): ${path.pathSourceName}....")

                // A path whose source name is PathManager.STOP means no more channels. The overlay
                // is hidden and state 1 raises the quit dialog instead of loading anything.
                if (path.pathSourceName == PathManager.STOP) {
                    fragment.showLoadingState(1)
                    fragment.dispatchPathState(1)
                    return
                }

                // Storing the channel in CatalogRepository makes later fragments start with it in
                // onCreate.
                CatalogRepository.pathRecord = path
                fragment.currentPath = path
                Logger.d("MA: 获得了一个 path = ${path.url}")

                fragment.showLoadingState(1)

                fragment.showMessageOnUi(
                    state = if (fragment.isFirstPathFetch) 2 else 0,
                    message = "",
                )

                fragment.isFirstPathFetch = false

                // Posts the load to the UI thread and returns; the finally block then clears
                // isGettingPath.
                fragment.loadChannelUrl()

                return
            } else {
                Logger.d("MA: fetchOneFinalPath(): path = null")
            }

            // No channel found: state 1 offers to quit.
            fragment.isGettingPath = false
            fragment.dispatchPathState(1)
        } catch (e: Exception) {
            Logger.e("MA", e.message.toString())
            fragment.showLoadingState(1)
            fragment.dispatchPathState(1)
        } finally {
            fragment.isGettingPath = false
        }
    }

    private fun switchChannel() {
        // While a fetch runs, only a status message is shown.
        if (isGettingPath) {
            activity?.showStatus("正在更新，请稍候...", false, false)
            return
        }
        // The reset runs on the main thread 200 ms later.
        Handler(Looper.getMainLooper()).postDelayed({
            resetChannelWithToast(this)
        }, 200L)
    }

    /**
     * Callable from any thread; does nothing once the fragment has no activity.
     */
    private fun showMessageOnUi(state: Int, message: String = "", touchable: Boolean = false) {
        activity?.run {
            runOnUiThread {
                showChannelToast(state, this@WebViewFragment, this, message, touchable)
            }
        }
    }

    // state 1 shows the message; 0 and 2 announce the current channel
    private fun showChannelToast(
        state: Int,
        fragment: WebViewFragment,
        activity: FragmentActivity,
        message: String,
        touchable: Boolean,
    ) {
        val prefix = when (state) {
            1 -> {
                activity.showToast(message, touchable)
                return
            }
            0 -> "...切换至通道 "
            2 -> "...使用通道 "
            else -> return
        }
        // With no channel nothing is announced; the label is made of the channel's pathIdText and
        // getLabel.
        val path = fragment.currentPath ?: return
        activity.showStatus("$prefix${path.pathIdText}[${path.getLabel()}]...", false, false)
    }

    /**
     * State 0 shows the overlay with the message, state 1 hides it, and any other state changes
     * nothing.
     */
    private fun showLoadingState(state: Int, message: String = "") {
        activity?.runOnUiThread {
            updateLoadingView(this, state, message)
        }
    }

    private fun updateLoadingView(fragment: WebViewFragment, state: Int, message: String) {
        val loadingBinding = fragment.binding.incLoading
        when (state) {
            0 -> {
                loadingBinding.container.visibility = View.VISIBLE
                loadingBinding.messageView.text = message
            }
            1 -> {
                loadingBinding.container.visibility = View.GONE
                loadingBinding.messageView.text = ""
            }
        }
    }

    private fun onErrorTitleDetected() {}

    private fun resetChannelWithToast(fragment: WebViewFragment) {
        fragment.activity?.let { ui ->
            ui.showToast("更换通道中，请稍候...", false)
        }
        // Clears the WebView and starts a fetch.
        fragment.resetAndFetchPath()
    }

    // state 0 switches the channel, 1 offers to quit, 2 fetches a channel
    private fun dispatchPathState(state: Int) {
        activity?.let { ui ->
            ui.runOnUiThread {
                handlePathState(state, this, ui)
            }
        }
    }

    /**
     * State 0 goes through switchChannel, which refuses while a fetch runs; state 2 goes to
     * startFetchingPath, which returns if one is running. State 1 closes the activity only when
     * the user chooses the positive button.
     */
    private fun handlePathState(state: Int, fragment: WebViewFragment, activity: FragmentActivity) {
        when (state) {
            0 -> fragment.switchChannel()
            1 -> activity.showDialog(
                message = "未找到有效的通道。\n请选择“确定”退出，过一些时间再尝试！",
                onPositive = { activity.finish() },
            )
            2 -> fragment.startFetchingPath()
        }
    }

    // endregion

    // region WebView Error Handling

    fun checkErrorInHtml(html: String) {
        if (hasTitleError) return
        val title = Jsoup.parse(html).title()

        if (!isErrorTitle(title)) return

        activity?.let { ui ->
            ui.runOnUiThread {
                checkHtmlTitle(html)
            }
        }
    }

    fun dispatchTitleOnError(htmlTitle: String) {
        Logger.d("PD[E4]: dispatchTitleOnError >>> 网页标题：$htmlTitle")

        // Called from sanitizeTitle on the UI thread.
        if (!isErrorTitle(htmlTitle)) return

        onErrorTitleDetected()

        val history = binding.webView.copyBackForwardList()
        // Only pages with an earlier history entry are flagged and reported; an error title on the
        // first page does nothing here.
        if (history.currentIndex > 0) {
            hasTitleError = true
            showErrorPage(binding.webView, 0, htmlTitle)
        }
    }

    /**
     * Reporting is posted to the UI thread, so this may be called from any thread.
     */
    fun showErrorPage(webView: WebView, errorCode: Int, description: String) {
        activity?.runOnUiThread {
            UrlValidator.reportError(webView, errorCode, description)
        }
    }

    /**
     * True only when the title contains a keyword from each list, matched case-insensitively; a
     * keyword from one list alone gives false.
     */
    private fun isErrorTitle(title: String): Boolean {
        Logger.d("PD[E4]: isErrorTitle >>> 网页标题：$title")

        val hasKeyA = title.findAnyOf(MediaRules.errorKeywordsOne(), ignoreCase = true) != null
        val hasKeyB = title.findAnyOf(MediaRules.errorKeywordsTwo(), ignoreCase = true) != null
        return hasKeyA && hasKeyB
    }

    // endregion

    // region Other Methods

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_bookmark -> {
                toggleBookmark()
                true
            }
            R.id.action_stop_loading -> {
                // Stopping the timer too means the stopped load is not later treated as a timeout.
                stopLoadTimer()
                binding.webView.stopLoading()
                true
            }
            R.id.action_switch_path -> {
                switchChannel()
                true
            }
            R.id.action_undo -> {
                if (binding.webView.canGoBack()) {
                    // The timer stops before going back, so the earlier load's timeout cannot
                    // switch the channel.
                    stopLoadTimer()
                    binding.webView.goBack()
                } else {
                    activity?.showToast("已经是第一页，无法回到上一页。")
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun setBookmarkListener(listener: OnBookmarkChangedListener) {
        this.bookmarkListener = listener
    }

    inner class JsObject(private val ctx: Context) {

        @Keep
        @JavascriptInterface
        fun showSource(html: String?) {
            // A null HTML string is ignored.
            if (html == null)  return
            checkErrorInHtml(html)
        }

        @JavascriptInterface
        fun notifyVideoStart(vId: String?, vSrc: String?) {
            Logger.d("_JavascriptInterface__ ==> GOT IT: notifyVideoStart():  id=$vId, src=$vSrc")

            if (!WebPreferences.fullscreenVideoInWebUi) {
                return
            }

            if (vSrc.isNullOrEmpty())  return

            if (videoSrc == vSrc) {
                Handler(Looper.getMainLooper()).postDelayed({
                    clearVideoSrc(this@WebViewFragment)
                }, 800L)
                return
            }
            videoId = vId ?: ""
            videoSrc = vSrc
        }

        @JavascriptInterface
        fun notifyVideoEnd() {
            Logger.d("_JavascriptInterface__ ==> GOT IT: notifyVideoEnd()")
        }

        private fun clearVideoSrc(f: WebViewFragment) {
            f.videoSrc = ""
        }
    }

    /**
     * Leaves fullscreen video and reports whether it did; false before initWebView.
     */
    fun handleVideoBackPressed(): Boolean {
        val isFullScreen = if (::videoChromeClient.isInitialized) {
            videoChromeClient.onBackPressed()
        } else {
            false
        }
        Logger.d("WVFragment: onBackPressed = $isFullScreen")
        return isFullScreen
    }

    // endregion
}
