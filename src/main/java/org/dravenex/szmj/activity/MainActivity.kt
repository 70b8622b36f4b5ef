/*
 * Shows the site's home page in a WebView through a channel obtained from PathManager, and asks
 * for a channel again when the main page fails to load. onAfterCreate starts two independent jobs.
 * fetchChannel looks up a browser channel on a worker thread and loads it on the UI thread. The
 * ViewModel downloads catalog data, and its loaded flag updates the subtitle and may offer an app
 * update. currentPath is set only on the UI thread after a successful fetch, and the bookmarks
 * drawer item, openWebVersion and saveBookmark all depend on it. The companion object holds
 * screen-derived sizes shared by all instances, and its functions expose private members to other
 * classes.
 */
package org.dravenex.szmj.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import app.bridge.PathManager
import app.bridge.PathRecord
import app.bridge.UsageScene
import app.catalog.CatalogRepository
import app.media.Bookmark
import app.mivitec.WebPreferences
import app.storage.BookmarkData
import app.util.web.loadSecureUrl
import app.util2.DeviceUtils
import app.util2.Logger
import app.util2.PathUtils
import app.util2.UrlValidator
import app.util2.PageUrlUtils
import app.util.ui.showDialog
import app.util.ui.showToast
import java.io.File
import download.event.BaseDownloadEvent
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.databinding.ActivityMainBinding
import org.dravenex.szmj.notification.ui.base.BaseActivity
import org.dravenex.szmj.fragment.QrcodeFragment
import org.s401.szmj.R

/**
 * 首页：从 PathManager 取得浏览用通道，在 WebView 中打开站点首页；出错时换下一个通道。
 * 目录数据在后台下载；抽屉菜单打开其它页面。
 */
class MainActivity : BaseActivity() {
    /**
     * Log tag, also handed out by the companion's getTag.
     */
    private val TAG = "MainActivity"
    private lateinit var binding: ActivityMainBinding
    private lateinit var chromeClient: MainActivityWebChromeClient
    private val viewModel: MainActivityViewModel by viewModels { MainActivityViewModel.Factory() }

    /**
     * Title of the page on screen. Nothing in this class's own methods assigns it. While it is
     * empty, saveBookmark refuses to save and onTitleReceived shows the app name instead.
     */
    var articleTitle = ""
    var pageIndex = 0
    /**
     * Guards against repeated channel switches: once a main-frame error has triggered
     * fetchChannel, further errors start no new fetch while this stays true.
     */
    var ignoreNextError = false
    /**
     * Channel currently loaded in the WebView, null until the first fetch succeeds; a failed fetch
     * leaves the previous value in place.
     */
    private var currentPath: PathRecord? = null

    override fun getContentView(): View {
        binding = ActivityMainBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun validateArguments() = true

    override fun initData(savedInstanceState: Bundle?) {
        // Runs before the pullRefreshInWebUi setting is read further down in this method.
        WebPreferences.load()
        val content = binding.incAppBarMain.incContentMain
        setSupportActionBar(content.toolbar)
        val toggle = ActionBarDrawerToggle(this, binding.drawerLayout, content.toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        binding.drawerLayout.addDrawerListener(toggle)
        // Makes the toolbar's drawer icon match whether the drawer is currently open.
        toggle.syncState()
        // Every tap closes the drawer first, and returning true marks the item as selected,
        // including ids the when does not list.
        binding.navView.setNavigationItemSelectedListener { item ->
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            when (item.itemId) {
                R.id.nav_settings -> startActivity(Intent(this, SettingsActivity::class.java))
                R.id.nav_web_version -> openWebVersion()
                R.id.nav_live_tv -> startActivity(Intent(this, PlayerZb1Activity::class.java))
                R.id.nav_online_audio -> startActivity(Intent(this, com.example.android.uamp.OnLineAudioActivity::class.java))
                R.id.nav_online_video -> startActivity(Intent(this, ZxyyActivity::class.java))
                R.id.nav_qrcode -> QrcodeFragment.newInstance().show(supportFragmentManager, "qrcode")
                // Bookmarks need a channel: its url goes along as the "path" extra, and without
                // one only a toast appears.
                R.id.nav_bookmarks -> currentPath?.let {
                    startActivity(Intent(this, BookmarksActivity::class.java).putExtra("path", it.url))
                } ?: showToast(getString(R.string.main_no_channel))
            }
            true
        }

        isLargeScreen = DeviceUtils.isLargeScreen(this)
        // Sizes follow the screen width in pixels. For example, a width of 1080 gives a thumbnail
        // 360 wide and 360 * 9 / 16 = 202 high, a 16:9 ratio truncated by integer division.
        thumbnailWidth = resources.displayMetrics.widthPixels / 3
        thumbnailHeight = thumbnailWidth * 9 / 16

        // JavaScript and DOM storage are turned on before the first page is loaded in
        // onAfterCreate.
        content.webView.settings.javaScriptEnabled = true
        content.webView.settings.domStorageEnabled = true
        content.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Logger.d(TAG, "onPageStarted: $url")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only a failed page, not one of its resources, moves to the next channel.
                if (request?.isForMainFrame == true && !ignoreNextError) {
                    // Set before fetching, so a burst of main-frame errors starts only one new
                    // fetch while this flag stays true.
                    ignoreNextError = true
                    fetchChannel()
                }
            }
        }
        // Inflated without a parent and handed to the chrome client along with the normal and
        // fullscreen layouts.
        val loadingView = layoutInflater.inflate(R.layout.view_loading_video, null)
        chromeClient = MainActivityWebChromeClient(loadingView, this, content.nonVideoLayout,
            content.fullscreenLayout, content.webView)
        content.webView.webChromeClient = chromeClient
        content.webView.setDownloadListener { url, _, _, _, _ ->
            checkThenTryToDo(actionOnGrantedPerm = MainActivityDownloadCallback(this, url))
        }
        // Pull-to-refresh exists only when the setting is on. A pull reloads the page, and
        // onPageLoadFinished stops the spinner.
        content.swlRefresh.isEnabled = WebPreferences.pullRefreshInWebUi
        content.swlRefresh.setOnRefreshListener { content.webView.reload() }

        viewModel.getSzzdLoaded().observe(this) { loaded ->
            if (loaded == true) {
                supportActionBar?.subtitle = CatalogRepository.statusMessage
                offerUpdate()
            }
        }
    }

    override fun onAfterCreate() {
        // Channel lookup and catalog download both start here and run independently of each other.
        fetchChannel()
        viewModel.getSzzdData()
    }

    /** The update's APK goes to the installer once its download has finished. */
    override fun onDownloadUpdate(event: BaseDownloadEvent) {
        // Ignored when no install is pending. Otherwise the install happens only for the event
        // whose URL matches the pending download, and only with autoInstallApk set.
        val pending = pendingInstallInfo ?: return
        if (event.fileInfo.downUrl == pending.downUrl && pending.autoInstallApk) installOrDownload(pending)
    }

    /** 目录中的新版本比本程序新且开启了自动更新时，提示下载安装 */
    private fun offerUpdate() {
        // Each missing piece ends the check silently: no new app entry, no channel record in the
        // repository, or no version name for this package.
        val newApp = CatalogRepository.szzdData?.newapp ?: return
        val path = CatalogRepository.pathRecord ?: return
        val current = packageManager.getPackageInfo(packageName, 0).versionName ?: return
        // The dialog appears only when auto update is on, the entry is valid and its version is
        // strictly newer.
        if (!WebPreferences.autoUpdate || !newApp.isValid() || !isNewer(newApp.version, current)) return
        showDialog(message = "发现新版本 ${newApp.version}：\n${newApp.updateinfo}\n是否下载并安装？", btnPositive = "更新",
            onPositive = { downloadAndInstall(PageUrlUtils.getUsableUrl(null, path.url, newApp.appname), newApp.appname) })
    }

    private fun isNewer(version: String, current: String): Boolean {
        // Compares part by part as numbers. For example, 1.10 against 1.9 gives [1,10] and [1,9],
        // and the first differing pair, 10 > 9, makes it newer.
        val a = version.split(".").map { it.toLong() }
        // Parts of the installed version that are not numbers count as 0, so 2.beta is read as
        // [2,0].
        val b = current.split(".").map { it.toLongOrNull() ?: 0L }
        // When all shared parts match, the longer version wins: 1.2.1 against 1.2 is newer, while
        // equal versions give false.
        return a.zip(b).firstOrNull { it.first != it.second }?.let { it.first > it.second } ?: (a.size > b.size)
    }

    override fun refreshUi() {
    }

    /** 在工作线程取下一个通道，再回到界面线程打开首页 */
    private fun fetchChannel() {
        // The spinner shows while PathManager is queried off the UI thread.
        showLoading(getString(R.string.main_fetching_channel), true)
        Thread {
            val path = PathManager.getInstance().fetchPath(UsageScene.FOR_BROWSER)
            runOnUiThread {
                // The lookup may finish after the activity began finishing, and its views are then
                // left alone.
                if (isFinishing) return@runOnUiThread
                // A null result or the STOP marker shows the no-channel message without a spinner
                // and keeps currentPath as it was.
                if (path == null || path.pathSourceName == PathManager.STOP) {
                    showLoading(getString(R.string.main_no_channel), false)
                } else {
                    currentPath = path
                    // The loading panel is hidden as soon as a channel is known, before the page
                    // loads.
                    binding.incAppBarMain.incContentMain.incLoading.root.visibility = View.GONE
                    loadHomePage(path)
                }
            }
        }.start()
    }

    private fun loadHomePage(path: PathRecord) {
        Logger.d(TAG, "通道 ${path.pathIdText}[${path.getLabel()}]: ${path.url}")
        binding.incAppBarMain.incContentMain.webView.loadSecureUrl(
            PathUtils.decodeData("61cd77a282dd558e61c54e5b002aa375"), path.url)
    }

    /** 从当前通道取得网页版页面，存为 cacheDir/szmj_web/index.html 后打开网页版 */
    private fun openWebVersion() {
        val path = currentPath ?: return showToast(getString(R.string.main_no_channel))
        Thread {
            val saved = try {
                // The page text is fetched over the network on this worker thread and written into
                // the cache directory, which is created when absent. Any exception is logged and
                // counts as failure.
                File(cacheDir, "szmj_web").apply { mkdirs() }.resolve("index.html").writeText(UrlValidator.fetchText(path.url))
                true
            } catch (e: Exception) {
                Logger.exception(TAG, e)
                false
            }
            runOnUiThread {
                // The web version opens only after the file has been written; otherwise a toast
                // reports the failure.
                if (saved) startActivity(SzmjWebVersionActivity.createIntent(this, false))
                else showToast(getString(R.string.main_web_version_failed))
            }
        }.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the bookmark action is handled here; every other item goes to the base class.
        if (item.itemId != R.id.action_bookmark) return super.onOptionsItemSelected(item)
        saveBookmark()
        return true
    }

    /** 把首页正显示的页面存为书签，同 WebViewFragment.saveOrRemoveBookmark */
    private fun saveBookmark() {
        if (articleTitle.isEmpty()) return showToast("文章加载可能没有完成，标题为空，故不能添加标签！")
        val path = currentPath ?: return showToast(getString(R.string.main_no_channel))
        // The page id derives from the channel url and the WebView's current url, which is empty
        // when the WebView has none.
        val bookmark = Bookmark(pageID = PageUrlUtils.getPageId2(path.url, binding.incAppBarMain.incContentMain.webView.url.orEmpty()),
            title = articleTitle)
        Thread {
            // The insert runs on a worker thread. -2 means already stored, -1 means failure and
            // any other result means success, and the toast goes back to the UI thread.
            val message = when (MyApp.dbHandler.insert(BookmarkData(bookmark))) {
                -2L -> "书签已经存在！"
                -1L -> "保存书签失败！"
                else -> "保存书签成功！"
            }
            runOnUiThread { showToast(message) }
        }.start()
    }

    private fun showLoading(message: String, busy: Boolean) {
        val loading = binding.incAppBarMain.incContentMain.incLoading
        loading.root.visibility = View.VISIBLE
        // busy decides whether the progress bar shows; the panel and message show in both cases.
        loading.pbProgress.visibility = if (busy) View.VISIBLE else View.GONE
        loading.messageView.text = message
    }

    private fun onTitleReceived() {
        // An empty title falls back to the app name.
        supportActionBar?.title = articleTitle.ifEmpty { getString(R.string.app_name) }
    }

    private fun onPageLoadFinished() {
        binding.incAppBarMain.incContentMain.incLoading.root.visibility = View.GONE
        binding.incAppBarMain.incContentMain.swlRefresh.isRefreshing = false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val webView = binding.incAppBarMain.incContentMain.webView
        // Back is tried in order: close the open drawer, let the chrome client consume it, step
        // back in web history, and only then fall back to the base class.
        when {
            binding.drawerLayout.isDrawerOpen(GravityCompat.START) -> binding.drawerLayout.closeDrawer(GravityCompat.START)
            chromeClient.onBackPressed() -> return
            webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The ViewModel's catalog job is cancelled before the base class runs its own teardown.
        viewModel.cancelSzzdJob()
        super.onDestroy()
    }

    /**
     * Shared by every instance and rewritten by each initData, so the most recently created
     * activity's screen decides the values.
     */
    companion object {
        /** Large screen: MediaRecyclerAdapter uses bigger text and a fixed thumbnail size. */
        var isLargeScreen = false

        /** Thumbnail height in pixels for MediaRecyclerAdapter. */
        var thumbnailHeight = 0

        /** Thumbnail width in pixels for MediaRecyclerAdapter. */
        var thumbnailWidth = 0

        /**
         * These forward to private members so code outside the class can reach them.
         */
        fun onTitleReceived(activity: MainActivity) = activity.onTitleReceived()
        fun getTag(activity: MainActivity) = activity.TAG
        fun getBinding(activity: MainActivity) = activity.binding
        fun onPageLoadFinished(activity: MainActivity) = activity.onPageLoadFinished()
    }
}
