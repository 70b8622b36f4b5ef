/*
 * Shows web pages in a WebView, working through a queue of URL entries from the launching intent
 * one at a time and finishing once the queue is empty. loadNextUrl takes the head of urlQueue and
 * loads it. The WebViewClient, the chrome client and the jsFunctions JavaScript bridge report
 * titles, page HTML and video plays back into this class. When a title or page body matches the
 * error rules, showErrorPage shows the error and retryLoad moves on to the next entry. Shared
 * flags (pageLoaded, reloadPending, sourceLocked, returnToPage, clearHistoryOnFinish) are set and
 * cleared across these callbacks and the menu and touch handlers. It also handles media links,
 * downloads, sharing, PDF printing, swipe gestures and fullscreen video.
 */
package org.dravenex.szmj.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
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
import app.catalog.CatalogRepository
import catalog.MediaRules
import org.dravenex.szmj.extend.VideoEnabledWebChromeClient
import download.event.BaseDownloadEvent
import download.event.FileInfo
import app.util.web.loadSecureUrl
import app.util.ui.showDialog
import app.util.ui.showStatus
import app.util.ui.showToast
import filepicker.FilePicker
import app.util.file.FileFacade
import app.util.file.StoragePaths
import org.jsoup.Jsoup
import org.s401.szmj.R
import org.dravenex.szmj.databinding.ActivityWebBinding
import org.dravenex.szmj.notification.ui.base.BaseActivity
import download.queue.PermissionCallback
import picker.PickerResult
import app.mivitec.WebPreferences
import app.util2.DateUtils
import app.util2.DeviceUtils
import app.util2.Logger
import app.util2.MimeTypes
import utils.NetworkUtils
import app.util2.PathUtils
import app.util2.UrlValidator
import androidx.core.content.FileProvider
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * View-backed members all go through binding, so getContentView must have run before initData,
 * onAfterCreate or any callback that touches a view.
 */
class WebActivity : BaseActivity() {

  private val tag = "WebActivity"
  /**
   * Assigned only in getContentView.
   */
  private lateinit var binding: ActivityWebBinding
  /**
   * Assigned in setupVideoChromeClient; onBackPressed checks isInitialized because a back press
   * could arrive before initData has run.
   */
  private lateinit var videoChromeClient: VideoEnabledWebChromeClient

  /**
   * Taken from EXTRA_TITLE; it is the toolbar title and the base name in resolveFileName when a
   * page has no usable title.
   */
  private var title = ""
  /**
   * The raw queue entry that loadNextUrl removed last; it is passed through PathUtils.decodeData
   * before use, both for loading and for the title comparison in resolveFileName.
   */
  private var currentUrl = ""
  private var keepScreenOn = false
  private var checkPathBeforeExit = false

  /**
   * Cleared on refresh and page start, set by onReceivedTitle, then rewritten by resolveFileName;
   * used as the print job name and the VideoName extra.
   */
  var pageTitle = ""
  /**
   * Last src reported by notifyVideoStart; onResume clears it, and a repeat of the same src clears
   * it 800 ms later.
   */
  var lastVideoSrc = ""
  var lastVideoId = ""

  /**
   * Gates the save-as-PDF action; set by onPageFinished and also forced true by stop, back, and
   * the offline paths.
   */
  var pageLoaded = false

  override fun getContentView(): View {
    binding = ActivityWebBinding.inflate(layoutInflater)
    return binding.root
  }

  /**
   * Returns false only when no URL entries were supplied. Each extra falls back to its default
   * when the intent or extra is missing. For example, EXTRA_URLS of two entries gives a two-entry
   * queue and true.
   */
  override fun validateArguments(): Boolean {
    title = intent?.getStringExtra("EXTRA_TITLE") ?: ""
    keepScreenOn = intent?.getBooleanExtra("EXTRA_KEEP_SCREEN_ON", false) ?: false
    checkPathBeforeExit = intent?.getBooleanExtra("EXTRA_CHECK_PATH_BEFORE_EXIT", false) ?: false
    // Appends rather than replaces, so any entries already queued stay ahead of these.
    intent?.getStringArrayListExtra("EXTRA_URLS")?.let { urlQueue.addAll(it) }
    return urlQueue.isNotEmpty()
  }

  /**
   * Wires the toolbar, pull-to-refresh, WebView settings, both clients and the listeners. The lint
   * suppression covers the touch listener, which consumes some events without calling
   * performClick.
   */
  @SuppressLint("ClickableViewAccessibility")
  override fun initData(savedInstanceState: Bundle?) {
    setupToolbar()
    setRefreshDistance()

    // Resets title, reloadPending and pageLoaded so a manual reload goes through the same title
    // handling and PDF gating as a fresh load.
    binding.swlRefresh.setOnRefreshListener {
      showToast("正在刷新，请稍候……", true)
      pageTitle = ""
      reloadPending = false
      pageLoaded = false
      binding.webView.reload()
    }
    binding.swlRefresh.setColorSchemeResources(
      android.R.color.holo_blue_bright,
      android.R.color.holo_green_light,
      android.R.color.holo_orange_light,
      android.R.color.holo_red_light
    )
    // Initial state only; setActionBarVisible later re-applies this preference together with
    // toolbar visibility.
    binding.swlRefresh.isEnabled = WebPreferences.pullRefreshInWebUi

    configureWebView()
    setupVideoChromeClient()
    // Every WebView download request is routed to onDownloadStart.
    binding.webView.setDownloadListener { url, ua, cd, mt, cl -> onDownloadStart(url, ua, cd, mt, cl) }
    // handleTouch returns true only for a consumed swipe or toolbar toggle, so ordinary taps and
    // scrolls still reach the WebView.
    binding.webView.setOnTouchListener { view, event -> handleTouch(view, event) }

    // Starting in landscape hides the toolbar, matching what onConfigurationChanged does on
    // rotation.
    if (!PathUtils.isPortrait(this)) setActionBarVisible(false)
  }

  /**
   * Animations are loaded first. When the network is unavailable, the activity marks itself loaded
   * and finishes. Otherwise, the first queue entry is loaded.
   */
  override fun onAfterCreate() {
    initAnimations()
    if (!NetworkUtils.isNetworkAvailable()) {
      showToast("没有网络连接！退出中．．．")
      pageLoaded = true
      binding.webView.loadUrl("")
      finish()
    } else {
      loadNextUrl()
    }
  }

  override fun onDownloadUpdate(event: BaseDownloadEvent) { }
  override fun refreshUi() { }

  private fun setupToolbar() {
    setSupportActionBar(binding.toolbar)
    supportActionBar?.let {
      it.setDisplayHomeAsUpEnabled(true)
      it.setDisplayShowHomeEnabled(true)
      it.title = title
    }
  }

  /**
   * Settings are applied before the bridge and clients are attached, so the first load already
   * runs with them.
   */
  private fun configureWebView() {
    with(binding.webView.settings) {
      javaScriptEnabled = true
      javaScriptCanOpenWindowsAutomatically = true
      @Suppress("DEPRECATION")
      allowFileAccess = true
      useWideViewPort = true
      loadWithOverviewMode = true
      setSupportZoom(true)
      builtInZoomControls = true
      @Suppress("DEPRECATION")
      displayZoomControls = false
      @Suppress("DEPRECATION")
      allowFileAccess = true
      domStorageEnabled = true
      // Every load goes to the network and ignores the WebView cache.
      cacheMode = WebSettings.LOAD_NO_CACHE
      mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
      layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
    }
    // The name jsFunctions must match the object name used by the scripts in injectVideoHooks.
    binding.webView.addJavascriptInterface(JsObject(), "jsFunctions")
    binding.webView.webViewClient = object : WebViewClient() {

      @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Logger.w(tag, "shouldOverrideUrlLoading21 --> ${request?.url}")
        return handleUrl(request?.url.toString())
      }

      @Suppress("DEPRECATION")
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        super.shouldOverrideUrlLoading(view, url)

      // Cancelling aborts the load. The refresh spinner is stopped here because onPageFinished may
      // not arrive to stop it.
      override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (binding.swlRefresh.isRefreshing) binding.swlRefresh.isRefreshing = false
        handler?.cancel()
      }

      override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
      ) {
        // From API 23 the request-based overload below receives errors, so this one returns early
        // to avoid handling each error twice.
        if (Build.VERSION.SDK_INT >= 23) return
        Logger.i("PD: vw-onReceivedError(<23).....ErrorCode=$errorCode, description=$description")
        if (!onErrorDetected(failingUrl.orEmpty(), errorCode, description ?: "未知错误", false)) {
          super.onReceivedError(view, errorCode, description, failingUrl)
        }
      }

      @RequiresApi(Build.VERSION_CODES.M)
      override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
      ) {
        Logger.i("PD: vw-onReceivedError(>=23), ErrorCode=${error?.errorCode}")
        // -99 stands in for the error code when the WebView passes no error object.
        if (!onErrorDetected(
            request?.url.toString(),
            error?.errorCode ?: -99,
            error?.description.toString(),
            request?.isForMainFrame == true
          )
        ) {
          super.onReceivedError(view, request, error)
        }
      }

      // Marks a reload as pending, blocks the calling thread for 200 ms, stops the spinner, and
      // sets pageLoaded only when offline. It returns false in every case, so both callers also
      // call super.
      private fun onErrorDetected(url: String, errorCode: Int, description: String, isMainFrame: Boolean): Boolean {
        reloadPending = true
        PathUtils.sleepQuietly(200)
        if (binding.swlRefresh.isRefreshing) {
          binding.swlRefresh.isRefreshing = false
        }
        if (!NetworkUtils.isNetworkAvailable()) {
          pageLoaded = true
        }
        return false
      }

      // 按扩展名拦截图片、视频和音频链接
      private fun handleUrl(url: String?): Boolean {
        Logger.i("wv 网页为: $url")
        sourceLocked = false
        if (url.isNullOrEmpty()) return true
        val dotIndex = url.lastIndexOf(".")
        if (dotIndex > 0) {
          val ext = url.substring(dotIndex).lowercase(Locale.US)
          if (ext.isEmpty()) return false
          if (PathUtils.imageExtensions().contains(ext)) {
            // Launching an activity is posted to the UI thread.
            runOnUiThread { showImage(url) }
            return true
          }
          if (PathUtils.videoExtensions().contains(ext)) {
            onMediaLinkFound(url, ext)
            return true
          }
          if (PathUtils.audioExtensions().contains(ext)) {
            onMediaLinkFound(url, ext)
            return true
          }
        }
        return false
      }

      // Only main-frame HTTP errors are considered; subresource errors are ignored.
      @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
      override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
      ) {
        errorResponse ?: return
        Logger.i("PD: vw-onReceivedHttpError(), url = ${view?.url}, StatusCode=${errorResponse.statusCode}")
        if (request?.isForMainFrame == true) {
          if (!shouldHandleHttpError(view?.url.orEmpty(), errorResponse.statusCode, errorResponse.reasonPhrase)) {
            super.onReceivedHttpError(view, request, errorResponse)
          }
        }
      }

      // Each new page clears the title and unlocks source reporting before the chrome client
      // reports a new title.
      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        sourceLocked = false
        pageTitle = ""
        super.onPageStarted(view, url, favicon)
      }

      // Hooks are injected first so the page HTML is reported as soon as it finishes. The
      // five-minute timer is then cancelled and the page marked loaded. History is cleared once
      // after loadNextUrl, so back cannot return to pages from a previous entry.
      override fun onPageFinished(view: WebView, url: String?) {
        sourceLocked = false
        injectVideoHooks()
        super.onPageFinished(view, url)
        Logger.d(tag, "PRG: onPageFinished.....")
        cancelAutoTimer()
        if (binding.swlRefresh.isRefreshing) {
          binding.swlRefresh.isRefreshing = false
        }
        pageLoaded = true
        if (clearHistoryOnFinish) {
          binding.webView.clearHistory()
          clearHistoryOnFinish = false
        }
      }
    }
  }

  /**
   * Forwards the chrome client's fullscreen changes to setFullScreen, which switches the window
   * flags and the toolbar.
   */
  private var videoFullscreenListener = object : VideoEnabledWebChromeClient.FullscreenListener {
    override fun onFullscreenChanged(fullScreen: Boolean) {
      setFullScreen(fullScreen)
    }
  }

  private fun setupVideoChromeClient() {
    // Inflated without a parent; the chrome client receives it as the view to show while a video
    // loads.
    val loadingView = layoutInflater.inflate(R.layout.view_loading_video, null)
    videoChromeClient = object : VideoEnabledWebChromeClient(
      binding.nonVideoLayout,
      binding.fullscreenLayout,
      loadingView,
      binding.webView
    ) {
      // The progress bar hides at 100, and backPressed is cleared then, so it only marks a back
      // navigation still in progress.
      override fun onProgressChanged(view: WebView, progress: Int) {
        Logger.d(tag, "PRG: loadingProgress=$progress")
        binding.pbWebviewLoadingProgress.progress = progress
        binding.pbWebviewLoadingProgress.visibility =
          if (progress == 100) View.GONE else View.VISIBLE
        super.onProgressChanged(view, progress)
        if (progress == 100) backPressed = false
      }

      // Title handling runs in a chain: resolveFileName rewrites pageTitle and then calls
      // checkErrorTitle.
      override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        pageTitle = title.orEmpty()
        resolveFileName()
      }
    }
    videoChromeClient.setFullscreenListener(videoFullscreenListener)
    binding.webView.webChromeClient = videoChromeClient
  }

  inner class JsObject {
    @JavascriptInterface
    @Keep
    fun showSource(html: String?) {
      // The HTML arrives from the script in injectVideoHooks and is skipped while sourceLocked is
      // set.
      if (html != null && !sourceLocked) handleHtmlSource(html)
    }

    @JavascriptInterface
    @Keep
    fun notifyVideoStart(id: String?, src: String?) {
      Logger.i("_JavascriptInterface__ ==> GOT IT: notifyVideoStart():  id=$id, src=$src")
      if (!WebPreferences.fullscreenVideoInWebUi) return
      if (!src.isNullOrEmpty()) {
        if (lastVideoSrc == src) {
          Handler(Looper.getMainLooper()).postDelayed({ lastVideoSrc = "" }, 800)
        } else {
          lastVideoId = id ?: ""
          lastVideoSrc = src
        }
      }
    }

    @JavascriptInterface
    @Keep
    fun notifyVideoEnd() {
      Logger.i("_JavascriptInterface__ ==> GOT IT: notifyVideoEnd()")
    }
  }

  /**
   * The script sends the document's inner HTML, wrapped in head tags, to showSource. It then adds
   * play and ended listeners to each video element. When a video's own src is empty, the play
   * listener falls back to the src of its first child element.
   */
  private fun injectVideoHooks() {
    binding.webView.loadUrl(
      "javascript:(function(){jsFunctions.showSource('<head>'" +
        "+ document.getElementsByTagName('html')[0].innerHTML+'</head>');" +
        "var videos = document.getElementsByTagName('video');" +
        "var video;" +
        "for(var i=0;i<videos.length;i++){" +
        "video = videos[i];" +
        "if (video != undefined) {" +
        "video.addEventListener('play', function(){var _tsrc=this.src; if (_tsrc == null || _tsrc.length==0) {_tsrc =this.children[0].src;}jsFunctions.notifyVideoStart(this.id, _tsrc);});" +
        "video.addEventListener('ended', function(){jsFunctions.notifyVideoEnd();});" +
        "}" +
        "}})()"
    )
  }

  /**
   * First-in, first-out list of entries; loadNextUrl removes from index 0 and finishes the
   * activity when the list is empty.
   */
  private var urlQueue = mutableListOf<String>()
  /**
   * Set when a load error is seen; cleared by loadNextUrl, refresh, stop, history navigation and
   * the auto timer.
   */
  var reloadPending = false
  /**
   * Set by loadNextUrl and consumed by the next onPageFinished.
   */
  var clearHistoryOnFinish = false
  /**
   * At most one Timer is kept; scheduleAutoTimer cancels any existing one first.
   */
  private var timer: Timer? = null
  private var sourceLocked = false

  // 是否需要返回到之前可以正常浏览的页面
  private var returnToPage = false

  /**
   * Runs on the JavaScript bridge thread. The Jsoup title parse happens there, and only a title
   * matching both keyword lists moves work to the UI thread. It is skipped while returnToPage is
   * pending.
   */
  fun handleHtmlSource(html: String) {
    if (returnToPage) return
    val pageTitle = Jsoup.parse(html).title()
    if (!isErrorTitle(pageTitle)) return
    runOnUiThread { checkHtmlErrors(html) }
  }

  private fun checkHtmlErrors(html: String) {
    CatalogRepository.pathRecord?.url?.let {
      if (html.contains(it)) {
        Logger.i("HTML: Found error= -101 \n  -->$it")
        showErrorPage(-101, maskErrorText(html, it), false, true, true)
        return
      }
    }

    binding.webView.originalUrl.orEmpty().let { originalUrl ->
      val originalHost = Uri.parse(originalUrl).host ?: originalUrl
      if (originalHost.isNotEmpty() && html.contains(originalHost, true)) {
        Logger.i("HTML: Found error= -102, originalHost = $originalHost")
        showErrorPage(-102, maskErrorText(html, originalHost), false, true, true)
        return
      }
    }

    binding.webView.url.orEmpty().let { currentUrl ->
      val currentHost = Uri.parse(currentUrl).host ?: currentUrl
      if (currentHost.isNotEmpty() && html.contains(currentHost, true)) {
        Logger.i("HTML: Found error= -103, currentHost = $currentHost")
        showErrorPage(-103, maskErrorText(html, currentHost), false, true, true)
      }
    }
  }

  /**
   * A title counts as an error only if it contains, ignoring case, at least one keyword from each
   * of the two MediaRules lists.
   */
  private fun isErrorTitle(pageTitle: String): Boolean {
    Logger.i("PD[E4]: isErrorTitle >>> 网页标题：$pageTitle")
    val hasFirst = pageTitle.findAnyOf(MediaRules.errorKeywordsOne(), 0, true) != null
    val hasSecond = pageTitle.findAnyOf(MediaRules.errorKeywordsTwo(), 0, true) != null
    return hasFirst && hasSecond
  }

  /**
   * Posted to the UI thread because it can be reached from bridge callbacks.
   */
  fun onWebViewError(webView: WebView, errorCode: Int, description: String) {
    runOnUiThread {
      UrlValidator.reportError(webView, errorCode, description)
    }
  }

  private fun shouldHandleHttpError(
    currentUrl: String,
    statusCode: Int,
    description: String
  ): Boolean = false

  /**
   * 在网页中或以提示消息显示错误，然后切换到下一个通道
   */
  private fun showErrorPage(
    error: Int,
    description: String,
    toastOnly: Boolean,
    needFetch: Boolean,
    rawHtml: Boolean
  ) {
    // With needFetch false, nothing is shown and no retry follows. toastOnly shows a toast instead
    // of a page. With rawHtml, the description is loaded as-is; otherwise it is wrapped in the
    // template. Every path past this check moves on to the next queue entry.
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
      showToast("遇到不可恢复的网络错误", false)
    }
    // The 200 ms delay lets the error page or toast appear before loadNextUrl stops the WebView
    // and loads the next entry.
    Handler(Looper.getMainLooper()).postDelayed({ retryLoad() }, 200)
  }

  /**
   * Jsoup re-serializes the page with a new title, and then each exact occurrence of errText
   * becomes "***". Differently cased occurrences, which the host checks still match, are left
   * unchanged.
   */
  private fun maskErrorText(html: String, errText: String): String {
    val doc = Jsoup.parse(html).also {
      it.title("网络错误2")
    }
    return doc.html().replace(errText, "***")
  }

  private fun retryLoad() {
    loadNextUrl()
  }

  /**
   * The current load is stopped first. An empty queue shows a toast and finishes the activity.
   * Otherwise, the flags are reset, keepScreenOn is applied to the view, and a 300000 ms
   * (five-minute) timer is armed before the head entry is removed.
   */
  private fun loadNextUrl() {
    binding.webView.stopLoading()
    if (urlQueue.size == 0) {
      showToast("已无可用通道可用，退出中...")
      finish()
      return
    }
    clearHistoryOnFinish = true
    reloadPending = false
    binding.pbWebviewLoadingProgress.visibility = View.VISIBLE
    binding.webView.keepScreenOn = keepScreenOn
    scheduleAutoTimer(300000)
    currentUrl = urlQueue.removeAt(0)
    // An entry whose decoded form starts with "http" is loaded as-is. Any other entry has a second
    // decoded constant put in front of it. Both branches pass the same first argument to
    // loadSecureUrl.
    if (PathUtils.decodeData(currentUrl).startsWith("http")) {
      binding.webView.loadSecureUrl(
        PathUtils.decodeData("61cd77a282dd558e61c54e5b002aa375"),
        PathUtils.decodeData(currentUrl)
      )
    } else {
      binding.webView.loadSecureUrl(
        PathUtils.decodeData("61cd77a282dd558e61c54e5b002aa375"),
        PathUtils.decodeData("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49") + PathUtils.decodeData(currentUrl)
      )
    }
  }

  /**
   * Calls the page's btmn_setenable with 0 when showing the toolbar and 1 when hiding it.
   * Pull-to-refresh is enabled only when the preference is on and the toolbar is visible.
   */
  private fun setActionBarVisible(isVisible: Boolean) {
    if (isVisible) {
      binding.webView.loadUrl("javascript:btmn_setenable(0)")
      supportActionBar?.show()
    } else {
      binding.webView.loadUrl("javascript:btmn_setenable(1)")
      supportActionBar?.hide()
    }
    binding.swlRefresh.isEnabled = WebPreferences.pullRefreshInWebUi && isVisible
  }

  // 手势相关变量
  /**
   * 下拉刷新的最小移动距离
   *
   * @return 下拉刷新的最小移动距离
   */
  private val refreshDistance: Float get() = DeviceUtils.getDisplayMetrics(this).ydpi / 2

  // 计算滑动距离值
  private var downX = 0f
  private var downY = 0f
  /**
   * lastX, lastY and lastEventTime form the reference point for swipe distances and timing. They
   * are set at ACTION_DOWN and reset by recordTouchDown after each toolbar toggle.
   */
  private var lastX = 0f
  private var lastY = 0f
  private var currentX = 0f
  private var currentY = 0f
  private var deltaX = 0f
  private var deltaY = 0f
  private var lastEventTime: Long = 0
  private var hasMoved = false // down 后是否移动

  /**
   * Allows one toolbar toggle per gesture; it is re-armed at ACTION_UP.
   */
  private var canToggleActionBar = true
  private var actionBarHidden = false

  /**
   * Only clickable views are handled. On ACTION_UP, a swipe counts as horizontal when the vertical
   * change is under 150 px, the horizontal change is over 100 px and it ends within 220 ms of the
   * reference point. For example, down at x=300 and up at x=450 after 150 ms with a 20 px vertical
   * change goes back. On ACTION_MOVE, a vertical move of more than 150 px shows the toolbar when
   * moving down and hides it when moving up.
   */
  private fun handleTouch(v: View?, event: MotionEvent?): Boolean {
    if (v != null && event != null) {
      if (v.isClickable) {
        when (event.action) {
          MotionEvent.ACTION_DOWN -> {
            downX = event.x
            downY = event.y
            lastX = event.x
            lastY = event.y
            lastEventTime = event.eventTime
            hasMoved = false
          }
          MotionEvent.ACTION_UP -> {
            canToggleActionBar = true
            currentX = event.x
            currentY = event.y
            val currentTime = event.eventTime
            deltaX = abs(lastX - currentX)
            deltaY = abs(lastY - currentY)
            val deltaT = currentTime - lastEventTime
            val safeZone = 150F
            val minDistX = 100F
            when {
              (deltaY < safeZone && deltaX > minDistX && deltaT < 220) && lastX < currentX -> {
                // 安全区域，向右滑动
                navigateHistory(false)
                return true
              }
              (deltaY < safeZone && deltaX > minDistX && deltaT < 220) && lastX > currentX -> {
                // 安全区域，向左滑动
                navigateHistory(true)
                return true
              }
            }
          }
          MotionEvent.ACTION_MOVE -> {
            hasMoved = isTouchMoved(event)
            currentY = event.y
            deltaY = abs(lastY - currentY)
            if (deltaY > 150 && supportActionBar != null && canToggleActionBar) {
              // 向下滑动时显示标题栏
              if (lastY < currentY && actionBarHidden) {
                val bar = supportActionBar
                if (bar != null && !bar.isShowing) {
                  setActionBarVisible(true)
                  actionBarHidden = false
                  // Moves the reference point here, so the next toggle or swipe is measured from
                  // the toggle position rather than the original touch.
                  recordTouchDown(event)
                  Logger.i("show=true")
                  canToggleActionBar = false
                  return true
                }
              }
              // 向上滑动时隐藏标题栏
              if (lastY > currentY && !actionBarHidden) {
                val bar = supportActionBar
                if (bar != null && bar.isShowing) {
                  setActionBarVisible(false)
                  actionBarHidden = true
                  recordTouchDown(event)
                  Logger.i("show=false")
                  canToggleActionBar = false
                  return true
                }
              }
            }
          }
        }
      }
    }
    return false
  }

  /**
   * Same reset as ACTION_DOWN, applied mid-gesture.
   */
  private fun recordTouchDown(event: MotionEvent) {
    downX = event.x
    downY = event.y
    lastX = event.x
    lastY = event.y
    lastEventTime = event.eventTime
    hasMoved = false
  }

  /**
   * isForward true moves forward. Going back uses goBackOrExit, which may jump two entries when an
   * error page was detected.
   */
  private fun navigateHistory(isForward: Boolean) {
    if (isForward) {
      // 前进
      if (binding.webView.canGoForward()) {
        reloadPending = false
        binding.webView.goForward()
      } else {
        showToast("对不起， 您现在不能前进。", true)
      }
    } else {
      // 后退
      if (binding.webView.canGoBack()) {
        reloadPending = false
        goBackOrExit()
      } else {
        showToast("对不起， 您现在不能后退。", true)
      }
    }
  }

  /**
   * Once a move of more than 10 px from the down point is seen, the result stays true for the rest
   * of the gesture.
   */
  private fun isTouchMoved(event: MotionEvent): Boolean {
    return (hasMoved
      || abs(event.x - downX) > 10
      || abs(event.y - downY) > 10)
  }

  /**
   * Set by onBackPressed and cleared when progress reaches 100.
   */
  var backPressed = false

  /**
   * The tree-root item is hidden below API 29, matching the version check in its handler.
   */
  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_activity_web, menu)
    if (Build.VERSION.SDK_INT < 29) {
      val chooseRootMenu = menu?.findItem(R.id.action_choose_tree_root)
      chooseRootMenu?.isVisible = false
    }
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // Stopping treats the page as loaded, so save-as-PDF works on a partly loaded page.
      R.id.action_stop_loading -> {
        if (binding.swlRefresh.isRefreshing) binding.swlRefresh.isRefreshing = false
        reloadPending = false
        pageLoaded = true
        cancelAutoTimer()
        binding.webView.stopLoading()
        return true
      }
      // Switching is limited to once every 5000 ms, and the remaining wait is rounded up to whole
      // seconds. For example, 1200 ms after the last switch gives (5000-1200+999)/1000 = 4
      // seconds. lastSwitchTime starts at 0, so the first switch is always allowed.
      R.id.action_switch_path -> {
        val currentTime = Date().time
        val deltaTime = currentTime - lastSwitchTime
        if (deltaTime >= 5000) {
          showToast("更换通道中，请稍候...", false)
          showSwitchMessage(0)
          lastSwitchTime = currentTime
          Handler(Looper.getMainLooper()).postDelayed({ loadNextUrl() }, 200)
        } else {
          val message =
            String.format("切换通道的间隔必须大于5秒，请等待%d秒后再切换...", (5000 - deltaTime + 999) / 1000)
          showToast(message)
        }
        return true
      }
      R.id.action_save_as_pdf -> {
        Logger.v(tag, "加载完成度:$pageLoaded")
        if (!pageLoaded) {
          showToast("请等待网页加载完毕后再保存。")
        } else {
          printPage()
        }
        return true
      }
      R.id.action_share_others -> {
        // Sharing reads from storage, so the picker opens only after the permission is granted.
        requestPermission(object : PermissionCallback {
          override fun onGranted() {
            showSharePicker()
          }

          override fun onDenied() {
            this@WebActivity.showToast("没有获取访问存储空间的权限，无法分享文件。")
          }
        })
        return true
      }
      R.id.action_choose_tree_root -> {
        // Only acts on API 29 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          treePickerPending = true
          pickSaveDirectory()
        }
        return true
      }
      // The Up button closes the screen instead of going back in WebView history.
      android.R.id.home -> {
        finish()
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * 上次切换通道的时间
   */
  private var lastSwitchTime: Long = 0

  /**
   * Type 0 shows "switching to", 1 a plain toast and 2 "using". Types 0 and 2 show nothing when
   * there is no current path record.
   */
  private fun showSwitchMessage(type: Int, message: String = "", longDuration: Boolean = false) {
    runOnUiThread {
      when (type) {
        0 -> {
          val source = CatalogRepository.pathRecord ?: return@runOnUiThread
          showStatus("...切换至通道 ${source.pathIdText}[${source.getLabel()}]...", false, false)
        }
        1 -> showToast(message, longDuration)
        2 -> {
          val source = CatalogRepository.pathRecord ?: return@runOnUiThread
          showStatus("...使用通道 ${source.pathIdText}[${source.getLabel()}]...", false, false)
        }
      }
    }
  }

  /**
   * The chrome client gets the back press first. After that, the back press goes back in WebView
   * history when possible; otherwise, it finishes the activity.
   */
  override fun onBackPressed() {
    if (::videoChromeClient.isInitialized && videoChromeClient.onBackPressed()) {
      return
    }
    if (binding.webView.canGoBack()) {
      backPressed = true
      reloadPending = false
      pageLoaded = true
      goBackOrExit()
      if (binding.swlRefresh.isRefreshing) binding.swlRefresh.isRefreshing = false
    } else {
      finish()
    }
  }

  /**
   * The timer is cancelled before the WebView is destroyed, so its task cannot run against a
   * destroyed activity.
   */
  override fun onDestroy() {
    super.onDestroy()
    cancelAutoTimer()
    destroyWebView()
    clearWebCache()
  }

  /**
   * 销毁WebView
   */
  private fun destroyWebView() {
    // The view is detached from its parent and blanked before destroy() is called.
    binding.webView.let {
      val group = it.parent as ViewGroup
      group.removeViewInLayout(it)
      it.stopLoading()
      it.clearCache(true)
      it.loadUrl("about:blank")
      it.removeAllViews()
      it.destroy()
    }
  }

  /**
   * 清理WebView缓存
   */
  private fun clearWebCache() {
    // Exceptions from deleting the WebView databases are logged, and the folder cleanup still
    // runs.
    try {
      deleteDatabase("webview.db")
      deleteDatabase("webviewCache.db")
    } catch (e: Exception) {
      Logger.e(tag, e)
    }
    // 清理缓存文件
    // Only the WebView's own folder: filesDir and cacheDir hold other screens' data.
    val webFile = getDir("webview", Context.MODE_PRIVATE)
    FileFacade.deleteFile(webFile)
  }

  /**
   * When an error title set returnToPage, the flag is cleared and the WebView jumps back two
   * history entries; otherwise, it goes back one.
   */
  private fun goBackOrExit() {
    if (returnToPage) {
      cancelAutoTimer()
      returnToPage = false
      returnToRightPage()
    } else {
      binding.webView.goBack()
    }
  }

  /**
   * Logs each history entry from the current one down to the first, then moves two entries back.
   */
  private fun returnToRightPage() {
    val list = binding.webView.copyBackForwardList()
    for (index in list.currentIndex downTo 0) {
      val item = list.getItemAtIndex(index)
      Logger.i("returnToRecentRightPage[$index]: title = ${item.title}, url = ${item.url}, originalUrl = ${item.originalUrl}")
    }
    binding.webView.goBackOrForward(-2)
  }

  /**
   * When a title matches the error rules and earlier history exists, returnToPage is set, so the
   * next back press jumps two entries. The error is also reported through UrlValidator.
   */
  fun checkErrorTitle(htmlTitle: String) {
    if (!isErrorTitle(htmlTitle)) return
    onErrorTitleDetected()
    val list = binding.webView.copyBackForwardList()
    if (list.currentIndex > 0) {
      returnToPage = true
      onWebViewError(binding.webView, 0, htmlTitle)
    }
  }

  private fun onErrorTitleDetected() { }

  /**
   * Timer runs its task on its own background thread. After the delay, the task cancels the timer,
   * waits 200 ms and clears reloadPending.
   */
  private fun scheduleAutoTimer(autoTime: Long) {
    if (timer != null) {
      cancelAutoTimer()
    }
    timer = Timer().also {
      it.schedule(
        object : TimerTask() {
          override fun run() {
            cancelAutoTimer()
            PathUtils.sleepQuietly(200)
            if (reloadPending) {
              reloadPending = false
            }
          }
        }, autoTime)
    }
  }

  /**
   * Calling it when no timer exists only sets timer to null.
   */
  private fun cancelAutoTimer() {
    timer?.run {
      cancel()
      purge()
    }
    timer = null
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private fun printPage() {
    val printAdapter = binding.webView.createPrintDocumentAdapter(
      pageTitle.ifEmpty { "请自行输入文章标题" }
    )
    val context = attachedContext
    if (context != null) {
      val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
      try {
        printManager.print("保存网页为PDF文件", printAdapter, buildPrintAttributes())
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Print output is set to colour on ISO A5 paper.
   */
  private fun buildPrintAttributes(): PrintAttributes {
    val builder = PrintAttributes.Builder()
    builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
    builder.setMediaSize(PrintAttributes.MediaSize.ISO_A5)
    return builder.build()
  }

  /**
   * Turns the page title into a file-name-style label. "Show | Site" becomes "Show", and a title
   * empty after that split becomes the base name plus the date. Runs of / \ : * " < > | become one
   * "_", and one trailing "_" is dropped. For example, "A/B:C" becomes "A_B_C". A title containing
   * the decoded current entry becomes "无标题-" plus the date.
   */
  private fun resolveFileName() {
    val pageBase = title.ifEmpty { "无标题" }
    if (pageTitle.isEmpty()) {
      val date = DateUtils.formatNow(DateUtils.compactDateSdf)
      pageTitle = "$pageBase-$date"
    } else {
      val index = pageTitle.indexOf("|")
      if (index > 0) {
        pageTitle = pageTitle.substring(0, index).trim()
        if (pageTitle.isEmpty()) {
          val date = DateUtils.formatNow(DateUtils.compactDateSdf)
          pageTitle = "$pageBase-$date"
          return
        }
      }
      pageTitle = Regex("[/\\\\:*\"<>|]+").replace(pageTitle, "_")
      if (pageTitle.endsWith("_")) {
        pageTitle = pageTitle.substring(0, pageTitle.length - 1)
      }
      if (currentUrl.isNotEmpty() && pageTitle.contains(PathUtils.decodeData(currentUrl))) {
        val date = DateUtils.formatNow(DateUtils.compactDateSdf)
        pageTitle = "无标题-$date"
      }
    }
    checkErrorTitle(pageTitle)
  }

  /**
   * Half the vertical dots per inch, which is about half an inch of drag. For example, a ydpi of
   * 440 gives 220 px.
   */
  private fun setRefreshDistance() {
    binding.swlRefresh.setDistanceToTriggerSync(refreshDistance.toInt())
  }

  /**
   * Request code 6 must match the branch in onActivityResult that calls shareFiles.
   */
  private fun showSharePicker() {
    FilePicker().apply {
      isMultiSelect = true
      setShowFiles(true)
      setShowDirs(true)
      setRootPath(FileFacade.getSdcardPath() + File.separator + StoragePaths.getOtherShareDir())
      isSelectFolder = true
      isShowHidden = false
      fileType = FilePicker.Type.FILES
      show(this@WebActivity, 6)
    }
  }

  /**
   * Code 2 shares images and code 6 shares files, with each picked name prefixed by result.prefix.
   * A cancel returns silently, an empty selection falls through to the toast, and other codes are
   * ignored.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when (requestCode) {
      2 -> {
        if (resultCode != RESULT_OK || data == null) return
        val files = mutableListOf<String>()
        val result = PickerResult.parse(data)
        if (result != null) {
          files.addAll(result.names.map { "${result.prefix}$it" })
        }
        if (files.size != 0) {
          shareImages(files)
          return
        }
      }
      6 -> {
        if (resultCode != RESULT_OK || data == null) return
        val result = PickerResult.parse(data)
        val selected = result?.names?.map { "${result.prefix}$it" }
        if (!selected.isNullOrEmpty()) {
          shareFiles(selected)
          return
        }
      }
      else -> return
    }
    showToast("没有选中的文件！")
  }

  private fun shareFiles(filePaths: List<String>) {
    if (filePaths.isEmpty()) return
    val mimes = filePaths.map { MimeTypes.getMimeType(FileFacade.getFileExtension(it)) }.distinct()
    if (mimes.any { it.isEmpty() }) {
      showToast("此文件不能分享。")
      return
    }
    Intent().apply {
      action = Intent.ACTION_SEND_MULTIPLE
      putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(filePaths.map { contentUriOf(it) }))
      type = if (mimes.size == 1) mimes[0] else "*/*"
      // The read-grant flag lets the receiving app open the content URIs.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
      startActivity(Intent.createChooser(this, "分享到..."))
    }
  }

  private fun shareImages(filePaths: List<String>) {
    if (filePaths.isEmpty()) return
    val uris = ArrayList<Uri>()
    filePaths.forEach { uris += contentUriOf(it) }
    Intent().apply {
      action = Intent.ACTION_SEND_MULTIPLE
      putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
      type = "image/*"
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
      startActivity(Intent.createChooser(this, "分享图片到..."))
    }
  }

  /** Other apps get a content URI from the app's FileProvider, not a file path. */
  private fun contentUriOf(path: String): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(path))

  private fun showImage(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.setDataAndType(Uri.parse(url), "image/*")
    startActivity(intent)
  }

  /**
   * PlayOriginalUrl is set so the player receives the link unchanged.
   */
  private fun playVideo(url: String) {
    val intent = Intent(this, PlayerWebVideoActivity::class.java)
    intent.putExtra("VideoName", pageTitle)
    intent.putExtra("VideoUrl", url)
    intent.putExtra("PlayOriginalUrl", true)
    startActivity(intent)
  }

  /**
   * .m3u8 links play at once; other media links ask whether to play or download, and the download
   * path goes through the permission check.
   */
  private fun onMediaLinkFound(url: String, ext: String) {
    if (ext == ".m3u8") {
      playVideo(url)
      return
    }
    showDialog(
      message = "侦测到视频或音频的链接，请问您要如何处理？",
      btnPositive = "播放",
      onPositive = { playVideo(url) },
      btnNegative = "下载",
      onNegative = { checkThenTryToDo(actionOnGrantedPerm = { setDownloadInfo(FileInfo(url)) }) }
    )
  }

  private fun onDownloadStart(
    url: String,
    userAgent: String?,
    contentDisposition: String?,
    mimeType: String,
    contentLength: Long
  ) {
    Logger.v(
      tag,
      "下载的URL参量：\n1.$url\n2.$userAgent\n3.$contentDisposition\n4.$mimeType\n5. $contentLength"
    )
    var realUrl = url
    if (!mimeType.contains(PathUtils.decodeData("0d0a999c9cda6449a08868e09357f9c1809fa4e6ef50c4a73e8a49785f03088baf")) &&
      MediaRules.httpMimeTypes().contains(mimeType)
    ) {
      realUrl = url.replaceFirst("https://", "http://")
    }
    checkThenTryToDo(actionOnGrantedPerm = { setDownloadInfo(FileInfo(realUrl)) })
  }

  // 显示动画
  private var showAction: Animation? = null
  // 隐藏动画
  private var hiddenAction: Animation? = null
  private val actionMode = 0 //动画模式，0，位移动画；1，渐变动画
  /**
   * Loads the show and hide animations for the mode chosen by actionMode.
   */
  private fun initAnimations() {
    if (actionMode == 0) {
      showAction = AnimationUtils.loadAnimation(this, R.anim.top_down)
      hiddenAction = AnimationUtils.loadAnimation(this, R.anim.top_up)
    } else if (actionMode == 1) { //渐变模式
      showAction = AlphaAnimation(0.3f, 1.0f)
      hiddenAction = AlphaAnimation(0.6f, 1.0f)
      showAction!!.duration = 600
      hiddenAction!!.duration = 600
    }
  }

  /**
   * Clearing lastVideoSrc makes a replayed video count as new in notifyVideoStart.
   */
  override fun onResume() {
    super.onResume()
    pauseVideos()
    lastVideoSrc = ""
  }

  /**
   * Pauses every video element on the current page through injected JavaScript.
   */
  private fun pauseVideos() {
    binding.webView.loadUrl(
      "javascript:var videos = document.getElementsByTagName('video');" +
        "for(var i=0;i<videos.length;i++){" +
        "videos[i].pause();" +
        "}"
    )
  }

  override fun onPause() {
    super.onPause()
    pauseVideos()
  }

  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    return super.onPrepareOptionsMenu(menu)
  }

  /**
   * Landscape hides the toolbar, and any other orientation shows it.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val isVisible = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE
    setActionBarVisible(isVisible)
  }

  /**
   * Enabling sets the window to fullscreen, keeps the screen on and, from API 28, extends into
   * display cutouts. It hides the system bars (from API 30 through the insets controller, with
   * bars shown briefly on swipe) and the toolbar. Disabling clears the same window flags and shows
   * the bars again.
   */
  private fun setFullScreen(enable: Boolean) {
    if (enable) {
      val attrs = window.attributes
      attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
      attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
      window.attributes = attrs
      binding.container.fitsSystemWindows = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(false)
        val controller = window.insetsController
        if (controller != null) {
          controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
          controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
      } else {
        @Suppress("DEPRECATION")
        binding.container.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
              View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      }
      supportActionBar?.hide()
    } else {
      val attrs = window.attributes
      attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
      // Only the window flag is cleared; the keepScreenOn value that loadNextUrl set on the
      // WebView stays.
      attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
      window.attributes = attrs
      binding.container.fitsSystemWindows = true
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(true)
        val controller = window.insetsController
        if (controller != null) {
          controller.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        }
      } else {
        @Suppress("DEPRECATION")
        binding.container.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      }
      supportActionBar?.show()
    }
  }

}
