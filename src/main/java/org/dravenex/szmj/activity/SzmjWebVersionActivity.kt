package org.dravenex.szmj.activity

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.File
import java.util.Date

import kotlin.math.abs

import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.databinding.ActivitySzmjWebVersionBinding
import org.dravenex.szmj.notification.ui.base.BaseActivity

import compat.CutoutModeHelper
import org.dravenex.szmj.extend.VideoEnabledWebChromeClient

import download.event.BaseDownloadEvent
import download.event.FileInfo
import download.queue.DownloadQueue

import app.util2.Logger
import app.util.file.FileFacade
import app.util.ui.showDialog
import app.util.ui.showNoticeDialog
import app.util.ui.showToast

class SzmjWebVersionActivity : BaseActivity() {

    private lateinit var binding: ActivitySzmjWebVersionBinding

    // 最近一次操作的x坐标、y坐标
    private var lastX: Float = 0.0f
    private var lastY: Float = 0.0f
    // 最近一次操作的时间戳
    private var lastEventTime: Long = 0
    // 按下时的x坐标，用于区分滑动手势和点击手势
    private var downX: Float = 0.0f
    private var downY: Float = 0.0f
    // 自按下以来是否有脱离单点的移动
    private var touchMoved = false
    // 滑动时的y差值
    private var currentY: Float = 0.0f
    /**
     * Distance along Y between the current move event and lastY, the baseline set by
     * recordTouchDown. It is not measured against the previous move event, so slow drags still add
     * up.
     */
    private var deltaY: Float = 0.0f
    // 是否允许切换 ActionBar 的显示/隐藏
    private var actionBarToggleEnabled = true

    /**
     * Set true when a page finishes loading, when loading is stopped, or on a back step. It is
     * cleared only by the reload menu action. Save-as-PDF is refused while it is false.
     */
    var pageLoaded: Boolean = false
    /**
     * Read from the intent extra in validateArguments and defaults to true. When true, the screen
     * is the app's exit point: back asks before quitting, the exit menu item is shown, and
     * onDestroy kills the process. When false, the ActionBar shows an up arrow and back simply
     * finishes.
     */
    private var exitFromHere: Boolean = true

    /**
     * Kept so onBackPressed can let the chrome client handle back first. It is assigned in
     * initData and left null before that.
     */
    private var videoEnabledWebChromeClient: VideoEnabledWebChromeClient? = null
    private var optionsMenu: Menu? = null
    private val TAG = "SzmjWebVersionActivity"
    /**
     * Cleaned page title used as the PDF job name. onPageStarted clears it, so an older page's
     * title is not reused before the new one arrives.
     */
    var pageTitle:String = ""

    /**
     * Toggles fullscreen for video. Entering fullscreen sets FLAG_FULLSCREEN and
     * FLAG_KEEP_SCREEN_ON, uses short-edge cutout mode on P and later, and hides the status and
     * navigation bars. On R and later this goes through WindowInsetsController; older versions use
     * immersive-sticky systemUiVisibility flags. Leaving fullscreen clears both window flags,
     * restores the bars and fitsSystemWindows, and shows the ActionBar again.
     */
    private fun setFullscreen(fullscreen: Boolean) {
        if (fullscreen) {
            this@SzmjWebVersionActivity.window.also { window ->
                window.attributes.apply {
                    flags = flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    flags = flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        CutoutModeHelper.setCutoutMode(this, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                    }
                }.let { attributes ->
                    window.attributes = attributes
                }
            }

            // 禁用‘跟随系统’模式
            binding.fullscreenLayout.fitsSystemWindows = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.window.setDecorFitsSystemWindows(false)
                this.window.insetsController?.let {
                    it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    binding.fullscreenLayout.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LOW_PROFILE
                }
            }

            // On R and later the bars can be swiped back in for a moment; the ActionBar stays
            // hidden until fullscreen ends.
            supportActionBar?.hide()
        } else {
            this@SzmjWebVersionActivity.window.also { window ->
                window.attributes.apply {
                    flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    flags = flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                }.let { attributes ->
                    window.attributes = attributes
                }
            }

            // 恢复为‘跟随系统’模式
            binding.fullscreenLayout.fitsSystemWindows = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.window.setDecorFitsSystemWindows(true)
                this.window.insetsController?.let {
                    it.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On versions before R only the two LAYOUT flags are kept when leaving
                    // fullscreen, so the hide and immersive flags set above are dropped.
                    binding.fullscreenLayout.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            }

            supportActionBar?.show()
        }
    }

    /**
     * Both files live in a szmj_web folder under the app cache dir, resolved when the activity is
     * built. index.html must already be there; index_bak.html is rebuilt from it on each load.
     */
    private val indexFile: File =
        File(MyApp.appContext.cacheDir.absolutePath + File.separator + "szmj_web", "index.html")
    private val indexBakFile: File =
        File(MyApp.appContext.cacheDir.absolutePath + File.separator + "szmj_web", "index_bak.html")

    companion object {
        // Builds the launch intent. The boolean is stored under EXIT_FROM_HERE and read back in
        // validateArguments.
        fun createIntent(context: Context, exitFromHere: Boolean) =
            Intent(context, SzmjWebVersionActivity::class.java).apply {
                putExtra("EXIT_FROM_HERE", exitFromHere)
            }
    }

    override fun getContentView(): View {
        binding = ActivitySzmjWebVersionBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun validateArguments(): Boolean {
        exitFromHere = intent.getBooleanExtra("EXIT_FROM_HERE", true)
        return true
    }

    override fun initData(savedInstanceState: Bundle?) {
        setSupportActionBar(binding.toolbar)
        if (!exitFromHere) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // 配置WebView
        binding.webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = true
            domStorageEnabled = true
            // The cached copy of a resource is used when present, even if stale, before the
            // network is tried.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

            // 关闭安全浏览
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }

            // 媒体播放支持
            mediaPlaybackRequiresUserGesture = false

            // 修复布局
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

            // 允许HTTP/HTTPS混合内容
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // 启用数据库
            setDatabaseEnabled(true)

            // 允许访问文件内容提供者
            allowFileAccess = true
            allowContentAccess = true

            // 不允许文件URL中的脚本读取其他文件URL
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false

            // 不允许文件URL中的脚本访问任意来源
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
        }

        // 配置WebViewClient
        binding.webView.webViewClient = object : WebViewClient() {
            // Marks the page ready for PDF saving. A page that never finishes keeps the save
            // action blocked unless loading is stopped from the menu.
            override fun onPageFinished(view: WebView?, url: String?) {
                Logger.info("[2] onPageFinished.....URL=")
                super.onPageFinished(view, url)
                pageLoaded = true
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                pageTitle = ""
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // 加载网页资源时出现资源（iframe, image, js, css等）加载错误时调用。
                Logger.info("SWVA: vw-onReceivedHttpError(), url = ${view?.url}, StatusCode= ${errorResponse?.statusCode}, errorResponse=${errorResponse?.reasonPhrase}, isForMainFrame = ${request?.isForMainFrame}")
                super.onReceivedHttpError(view, request, errorResponse)
            }
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                Logger.warn("SWVA: onReceivedSslError.....ErrorUrl=${error?.url?:""}, errorPrimaryError=${error?.primaryError}")

                handler?.proceed() // Ignore SSL certificate errors
            }

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                return super.onRenderProcessGone(view, detail)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                println("shouldOverrideUrlLoading: url = ${request?.url}")

                request?.let {
                    val uri = it.url
                    if (uri.scheme == "js" && uri.authority == "webview") {
                        Logger.debug(TAG, "收到信息了。。。")
                        loadBackupPage()
                        return true // 告诉WebView不要处理这个URL
                    }
                }

                return super.shouldOverrideUrlLoading(view, request) // 其他URL正常加载
            }
        }

        val videoLoadingProgressView: View = layoutInflater.inflate(R.layout.view_loading_video, null)
        videoEnabledWebChromeClient = object : VideoEnabledWebChromeClient(
            binding.nonVideoLayout, binding.container, videoLoadingProgressView, binding.webView
        ) {
            // Returns the base class's poster if it has one. If that call throws, the launcher
            // icon is decoded and used instead.
            override fun getDefaultVideoPoster(): Bitmap? {
                return try {
                    super.getDefaultVideoPoster()
                } catch (ex: Exception) {
                    Logger.warn("TAG: getDefaultVideoPoster() --> ${ex.message}")
                    BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                }
            }
            // Confirms the JsResult at once so the page's alert() returns without waiting for the
            // native UI. Null or empty messages are dropped. The two no-node messages open a
            // notice dialog that closes the screen. Any other message is shown as a toast.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                // The page's alert() waits for this answer.
                result.confirm()
                message.let {
                    if (it.isNullOrEmpty()) return true
                    if (it == "没找到可用节点，请几分钟后再刷新重试。" || it == "暂无可用节点，请稍后再试。") {
                        showNoticeDialog(message = "没找到可用节点，请几分钟后再试。", onPositive = {
                            scheduleFinish()
                        })
                        return@let
                    }
                    showToast(it)
                }
                return true
            }
            // The loading bar follows the page progress and is hidden only at exactly 100.
            override fun onProgressChanged(view: WebView?, progress: Int) {
                Logger.warn("loadingProgress=${progress}")
                binding.pbWebviewLoadingProgress.let {
                    it.progress = progress
                    it.visibility = if (progress == 100) View.GONE else View.VISIBLE
                }
                super.onProgressChanged(view, progress)
            }
            // Takes the part before the first "|", trims it, and replaces each run of characters
            // from the set / \ : * " < > | with one underscore. One trailing underscore is then
            // removed if something is left. For example, "A: B | Site" becomes "A: B" and then "A_
            // B". A title with no "|", or with "|" at index 0, is kept unchanged.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                Logger.info("dispatchTitle()  当前文章标题: ${title}")
                pageTitle = title ?:""
                val index: Int = pageTitle.indexOf("|")
                if (index > 0) {
                    pageTitle = pageTitle.substring(0, index).trim()
                    pageTitle = Regex("[/\\\\:*\"<>|]+").replace(pageTitle, "_")
                    if (pageTitle.endsWith("_") && (pageTitle.length - 1) > 0) {
                        pageTitle = pageTitle.substring(0, pageTitle.length - 1)
                    }
                }
                Logger.info("dispatchTitle() 当前文章标题(修正)：${pageTitle}")

            }
        }
        // Connects the chrome client's fullscreen changes to setFullscreen, so video fullscreen
        // also hides the bars and the ActionBar.
        videoEnabledWebChromeClient!!.setFullscreenListener(object : VideoEnabledWebChromeClient.FullscreenListener{
            override fun onFullscreenChanged(fullscreen: Boolean) {
                setFullscreen(fullscreen)
            }
        })
        binding.webView.webChromeClient = videoEnabledWebChromeClient

        // Only the URL goes into the FileInfo; user agent, content disposition, MIME type and
        // length are ignored.
        binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            setDownloadInfo(FileInfo(url))
        }

        // Returns true only on the move event that toggles the ActionBar. All other events return
        // false, so the WebView still scrolls, zooms and handles clicks. Events for a view that is
        // not clickable are passed on at once.
        binding.webView.setOnTouchListener { view, event ->
            if (view == null || event == null) {
                return@setOnTouchListener false
            }

            if (!view.isClickable) {
                // 不需要消费点击事件
                return@setOnTouchListener false
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    recordTouchDown(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once the finger has moved more than 10 px from the down point, this stays
                    // true until the next recordTouchDown.
                    touchMoved = isTouchMoved(event) // 改进的移动检测

                    currentY = event.y
                    deltaY = abs(currentY - lastY)

                    supportActionBar?.let {
                        // For example, with lastY=400, a move to y=600 gives deltaY=200. That
                        // exceeds 150, and because the finger went down, a hidden bar is shown. A
                        // move to y=200 instead hides a shown bar. Both branches reset the
                        // baseline and lock toggling until ACTION_UP. If the bar is already in the
                        // requested state, the event goes to the WebView.
                        if ((deltaY > 150.0f) && actionBarToggleEnabled) {
                            var show = false
                            if ((lastY < currentY) && (!it.isShowing)) {
                                // 显示 ActionBar
                                setActionBarVisible(true)
                                it.show()
                                recordTouchDown(event)
                                show = true
                            } else if ((lastY > currentY) && (it.isShowing)) {
                                // 隐藏 ActionBar
                                setActionBarVisible(false)
                                recordTouchDown(event)
                                show = false
                            } else {
                                // Dragging down with the bar already shown, or up with it already
                                // hidden, changes nothing, so the WebView gets the event.
                                return@setOnTouchListener false
                            }
                            Logger.info("show=${show}")

                            // 临时关闭显示/隐藏切换，直到手指抬起
                            actionBarToggleEnabled = false

                            return@setOnTouchListener true
                        } else {
                            // 没有打开显示/隐藏，继续分发给 WebView
                            return@setOnTouchListener false
                        }
                    }
                }
                // Unlocks ActionBar toggling and checks for a quick horizontal swipe against the
                // baseline from ACTION_DOWN or from the last toggle. For example, down at x=50 and
                // up at x=200 within 150 ms with dy=20 gives dx=150 > 100, moving right, so the
                // WebView goes back. The same swipe to the left goes forward. A swipe taking 220
                // ms or more, or with dy of 150 or more, does nothing.
                MotionEvent.ACTION_UP -> {
                    actionBarToggleEnabled = true
                    val x = event.x
                    val y = event.y
                    val eventTime = event.eventTime
                    // 计算移动距离和时间
                    val dx = abs(lastX - x)
                    val dy = abs(lastY - y)
                    val timeSpan = eventTime - lastEventTime

                    // 滑动
                    if ((dy < 150.0f) && (lastX < x) && dx > 100.0f && timeSpan < 220) {
                        navigateHistory(false) // 后退历史
                    }
                    if ((dy < 150.0f) && (lastX > x) && dx > 100.0f && timeSpan < 220) {
                        navigateHistory(true) // 前进历史
                    }
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Builds index_bak.html and loads it. If index.html is missing, a notice is shown and the
     * screen closes when it is confirmed.
     */
    override fun onAfterCreate() {
        loadBackupPage()
    }
    fun setUpListeners() {
    }

    override fun refreshUi() {
    }

    /**
     * The chrome client gets the first chance and stops here if it reports the press as handled.
     * Next comes a history back step, which forces pageLoaded true. With no history, an exit-point
     * screen asks for confirmation and adds the running download count when above zero; otherwise
     * the screen just finishes.
     */
    override fun onBackPressed() {
        if (videoEnabledWebChromeClient != null) {
            if (videoEnabledWebChromeClient!!.onBackPressed()) {
                return
            }
        }
        if (binding.webView.canGoBack()) {
            pageLoaded = true // 强制放行
            binding.webView.goBack() // 如果可以返回，则回退历史记录
        } else {
            if (exitFromHere) {
                val runningCount = DownloadQueue.runningCount()
                val extraMsg = if (runningCount > 0) {
                    "目前尚有 ${runningCount} 个文件正在下载，如果退出将取消所有下载任务。"
                } else {
                    ""
                }

                showDialog(message = "真的要退出吗？${extraMsg}",
                    onPositive = {
                        scheduleFinish()
                    }
                )
            } else {
                finish()
            }
        }
    }


    /**
     * The exit item is shown only when this screen is the exit point; the up arrow in initData
     * covers the other case.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_exit)?.setVisible(exitFromHere)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_szmj_web, menu)
        optionsMenu = menu
        // The save-folder item is shown only under scoped storage, and its handler below acts only
        // on Q and later.
        optionsMenu?.findItem(R.id.action_choose_tree_root)?.isVisible = FileFacade.isScopedStorage()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Reload clears pageLoaded so PDF saving waits for onPageFinished again. Stopping sets
            // it true, so a partly loaded page can still be saved.
            R.id.action_reload -> {
                pageLoaded = false
                binding.webView.reload() // 刷新当前页面
                return true
            }
            R.id.action_stop_loading -> {
                pageLoaded = true
                binding.webView.stopLoading() // 停止加载
                return true
            }
            R.id.action_exit -> {
                showDialog(message = "确定要退出吗?", onPositive = {
                    scheduleFinish()
                })
                return true
            }
            R.id.action_save_as_pdf -> {
                Logger.verbose(TAG, "加载完成度:" + pageLoaded)
                if (!pageLoaded) {
                    showToast("请等待网页加载完毕后再保存。")
                    return true
                }
                printPage()
                return true
            }
            R.id.action_choose_tree_root -> {
                // 选择文档树根目录
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    treePickerPending = true
                    pickSaveDirectory()
                }

                return true
            }

            // The up arrow finishes the screen and still passes the item to the base class.
            android.R.id.home -> {
                this.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Keeps the WebView's resume and pause in step with the activity.
     */
    override fun onResume() {
        super.onResume()
        binding.webView.apply {
            onResume()
        }
    }

    override fun onPause() {
        Logger.info("onPause()....")
        super.onPause()
        binding.webView.apply {
            onPause()
        }
    }

    /**
     * Stops loading, clears the WebView cache and destroys the view. Only after that, and only on
     * the exit-point screen, is the whole process killed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 完全释放WebView资源
        binding.webView.apply {
            stopLoading() // 停止加载
            clearCache(true)      // 清理缓存
            destroy()             // 销毁WebView
        }
        if (exitFromHere) {
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Only events whose file path ends in apk (case-insensitive) are handled. One matching the URL
     * of pendingInstallInfo with autoInstallApk set is passed to installOrDownload as a copy with
     * autoInstallApk true.
     */
    override fun onDownloadUpdate(event: BaseDownloadEvent) {
        if (!event.fileInfo.filePath.endsWith("apk", ignoreCase = true)) {
            return
        }
        pendingInstallInfo?.let {
            if (event.fileInfo.downUrl == it.downUrl && it.autoInstallApk) {
                Logger.info("-> installationApkFile.filePath = " + event.fileInfo.filePath)
                installOrDownload(event.fileInfo.copy(autoInstallApk = true))
            }
        }
    }

    /**
     * Used by every exit path. On the exit-point screen the download service is stopped first if
     * MyApp reports it as started. finish runs 200 ms later on the main looper.
     */
    private fun scheduleFinish() {
        if (this.exitFromHere && MyApp.isDownloadServiceStarted) {
            stopDownloadService()
        }

        Handler(Looper.getMainLooper()).postDelayed({
            finish()
        }, 200)
    }
    /**
     * Reads index.html and finds the first "<nav", then the first case-sensitive onClick=" at or
     * after it, then the closing quote of that value. If any of the three is missing, the file is
     * copied unchanged. Otherwise the refreshByAndroid script is inserted before the nav and the
     * handler value is replaced. For example, <nav><a onClick="x()"> becomes
     * <script>…</script><nav><a onClick="refreshByAndroid()">. The timestamp in the script is
     * fixed each time this runs.
     */
    private fun writeBackupHtml() {
        val szmjWebHtmlContent = indexFile.readText()
        val navFlag = "<nav"
        val onclickFlag = "onClick=\""
        var refreshFuncContent = ""
        val indexPartA = szmjWebHtmlContent.indexOf(navFlag)
        val indexPartB = szmjWebHtmlContent.indexOf(onclickFlag, maxOf(indexPartA, 0))
        val indexPartC = if (indexPartB > 0) {szmjWebHtmlContent.indexOf("\"", indexPartB + onclickFlag.length)} else {-1}
        var bakHtml: String
        if (indexPartA == -1 || indexPartB == -1 || indexPartC == -1) {
            bakHtml = szmjWebHtmlContent
        } else {
            val htmlTop = szmjWebHtmlContent.substring(0, indexPartA)
            refreshFuncContent = """
        <script type="text/javascript">
            function refreshByAndroid(){
                document.location = "js://webview?arg=${Date().time}";
            }
        </script>
    """.trimIndent()
            val onclick = szmjWebHtmlContent.substring(indexPartA, indexPartB + onclickFlag.length)
            val refreshFunc = "refreshByAndroid()"
            val remain = szmjWebHtmlContent.substring(indexPartC)
            bakHtml = "$htmlTop$refreshFuncContent$onclick$refreshFunc$remain"
        }
        indexBakFile.writeText(bakHtml)
    }
    /**
     * Print jobs default to color output on ISO A5 paper.
     */
    private fun createPrintAttributes(): PrintAttributes {
        val attrs = PrintAttributes.Builder()
        attrs.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        attrs.setMediaSize(PrintAttributes.MediaSize.ISO_A5)
        return attrs.build()
    }

    /**
     * Sets the baseline for both the drag and swipe checks and clears touchMoved. It is also
     * called mid-gesture after an ActionBar toggle, so the next distance is measured from there.
     */
    private fun recordTouchDown(event: MotionEvent) {
        downX = event.x
        downY = event.y
        lastX = event.x
        lastY = event.y
        lastEventTime = event.eventTime
        touchMoved = false
    }
    private fun isTouchMoved(event: MotionEvent): Boolean { // 改进的移动检测
        if (touchMoved) return true
        // 计算总体移动距离
        val totalDeltaX = abs(event.x - downX)
        val totalDeltaY = abs(event.y - downY)
        return totalDeltaX > 10 || totalDeltaY > 10 // 10像素阈值，避免微小误动
    }

    /**
     * Rebuilds index_bak.html from index.html on every call, whether at start or after the page's
     * refresh link fires, then loads the copy as a file URL.
     */
    private fun loadBackupPage() {
        if (!indexFile.exists()) {
            showNoticeDialog(message = "神州明见Web文件不存在或意外丢失！", onPositive = {
                scheduleFinish()
            })
            return
        }
        writeBackupHtml()
        binding.webView.loadUrl(Uri.fromFile(indexBakFile).toString())
    }

    /**
     * A toast is shown when the WebView has no history entry in the requested direction.
     */
    private fun navigateHistory(goNext: Boolean) {
        var alertMessage = ""

        if (goNext) {
            if (binding.webView.canGoForward()) {
                binding.webView.goForward()
            } else {
                alertMessage = "对不起， 您现在不能前进。"
            }
        } else {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                alertMessage = "对不起， 您现在不能后退。"
            }
        }

        if (alertMessage.isNotEmpty()) {
            showToast(alertMessage, false)
        }
    }

    /**
     * Asks the system print service to print the WebView, named by pageTitle. When the title is
     * empty, a prompt text is used so the user types a name in the print dialog. Nothing happens
     * if attachedContext is null. Errors thrown by print are only logged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun printPage() {
        val printAdapter = binding.webView.createPrintDocumentAdapter(pageTitle.ifEmpty { "请自行输入文章标题" })
        attachedContext?.let {
            val printManager = it.getSystemService(Context.PRINT_SERVICE) as PrintManager
            try {
                printManager.print("保存网页为PDF文件", printAdapter, createPrintAttributes())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Kept separate from the direct it.show() call in the touch listener; both end up calling show
     * on the support ActionBar.
     */
    private fun setActionBarVisible(visible: Boolean) {
        if (visible) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }

    }
}
