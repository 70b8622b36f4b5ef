/*
 * Plays live TV channels from the catalog in an ExoVideoView, combining a network path from
 * PathManager with the chosen channel source URL. onCreate loads the saved per-channel choices
 * (type 0 rows), restores the last channel from the "TvChannel" preference, then startPlaying
 * fetches a path on a worker thread. When a path arrives, restartPlaying calls reloadPlayer, which
 * calls retryPlay and then playCurrentSource to build the final URL and play it. Player errors,
 * the idle watchdog timer and the switch-path button all call requestPlay, which fetches a new
 * path. The volatile flags isGettingPath, exiting and wasPaused are shared between the main
 * thread, timer threads and the fetch thread, so each screen change is posted with runOnUiThread.
 */
package org.dravenex.szmj.activity

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewConfiguration
import androidx.appcompat.widget.ContentFrameLayout
import androidx.preference.PreferenceManager
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.s401.szmj.R
import org.dravenex.szmj.bean.SwitchRatioModel
import org.dravenex.szmj.bean.SwitchVideoModel
import org.dravenex.szmj.bean.szzd.TimeTable
import org.dravenex.szmj.databinding.ActivityPlayerZb1Binding
import org.dravenex.szmj.exoplayer.ui.ExoVideoView
import app.channelselect.ChannelSelectionDbHolder
import app.channelselect.ChannelSelectionModel
import app.mivitec.WebPreferences
import app.catalog.CatalogRepository
import model.MediaSource
import app.bridge.PathManager
import app.bridge.PathRecord
import app.bridge.UsageScene
import app.util2.DateUtils
import app.util2.DeviceUtils
import app.util2.Logger
import app.util2.PageUrlUtils
import app.util2.PathUtils
import utils.SystemSettingsHelper
import app.util.web.putPreference
import app.util.ui.showConfirmDialog
import app.util.ui.showDialog
import app.util.ui.showNoticeDialog
import app.util.ui.showStatus
import app.util.ui.showToast

/**
 * Holds all playback state in fields. The companion functions receive the activity explicitly and
 * act as its callbacks.
 */
class PlayerZb1Activity : SimpleBaseActivity() {

    /**
     * Used as the log tag for Logger.error and as the prefix of the printed messages in the
     * lifecycle catch blocks.
     */
    private val TAG = "PlayerZb1Activity"

    // region Callbacks

    companion object {

        /**
         * Runs when a channel is chosen in the view's source list. Its position indexes
         * channelNames, the same list passed to setSourceList. It saves the channel under
         * "TvChannel" so initChannel restores it on the next launch, and rebuilds the source names
         * from channelMap. It then loads this channel's saved source and resize choice, or stores
         * new defaults.
         */
        private fun onChannelSelected(
            activity: PlayerZb1Activity, videoView: ExoVideoView, position: Int
        ) {
            activity.stopTimer()
            videoView.pausePlayback()
            activity.currentChannel = activity.channelNames[position]
            activity.putPreference("TvChannel", activity.currentChannel)
            // The !! holds because channelNames is built from channelMap's keys.
            activity.switchVideoModels = activity.channelMap[activity.currentChannel]!!
            activity.refreshSourceNames()
            // findPathIndex returns -1 when no saved row exists for this channel, which is the
            // first time the channel is selected.
            activity.pathIndex = activity.findPathIndex()
            if (activity.pathIndex == -1) {// 第一次设置当前频道设置
                // Index 0 always exists, because channelMap only keeps channels with a non-empty
                // playlist.
                activity.currentSourceName = activity.sourceNames[0]
                activity.currentResizeName = activity.resizeModeNames[0]
                val model = ChannelSelectionDbHolder.getInstance().insert(
                    0, activity.currentChannel, activity.currentSourceName, activity.currentResizeName
                )
                // If the insert returns null, the row is not added and only a toast appears.
                // findPathIndex then gives -1 again next time, so the insert is tried again.
                model?.let { activity.pathList.add(model) } ?: showAddDataFailed(activity)
            } else {
                // An empty stored resolution or ratio falls back to the first source or the first
                // resize mode.
                activity.currentSourceName = activity.pathList[activity.pathIndex].resolution
                if (activity.currentSourceName.isEmpty()) {
                    activity.currentSourceName = activity.sourceNames[0]
                }
                activity.currentResizeName = activity.pathList[activity.pathIndex].ratio
                if (activity.currentResizeName.isEmpty()) {
                    activity.currentResizeName = activity.resizeModeNames[0]
                }
            }
            // indexOfSourceModel returns 0 for a name that is no longer in the playlist, so a
            // stale stored name plays the first source. currentUrl is the channel source URL that
            // playCurrentSource later joins with the path URL.
            val sourceIndex = activity.indexOfSourceModel(activity.currentSourceName)
            activity.currentUrl = activity.switchVideoModels[sourceIndex].url
            videoView.setDisplayName(activity.currentChannel)
            videoView.setResolutionName(activity.currentSourceName)
            videoView.setResizeMode(activity.resizeModeNames.indexOf(activity.currentResizeName))
            // reloadPlayer ends in retryPlay, which runs initChannel again. initChannel re-reads
            // the "TvChannel" preference just written, so it gets the same channel back.
            activity.reloadPlayer()
        }

        /**
         * Runs when a source is picked from the resolution list. Its position indexes sourceNames,
         * which holds the names of switchVideoModels in the same order. Only the resolution field
         * of the saved row changes.
         */
        private fun onSourceSelected(
            activity: PlayerZb1Activity, videoView: ExoVideoView, position: Int
        ) {
            activity.stopTimer()
            videoView.pausePlayback()
            activity.currentSourceName = activity.sourceNames[position]
            activity.pathIndex = activity.findPathIndex()
            // A channel with no saved row gets one with the picked source and the first resize
            // mode.
            if (activity.pathIndex == -1) {// 第一次设置当前频道设置
                activity.currentResizeName = activity.resizeModeNames[0]
                val model = ChannelSelectionDbHolder.getInstance().insert(
                    0, activity.currentChannel, activity.currentSourceName, activity.currentResizeName
                )
                model?.let { activity.pathList.add(model) } ?: showAddDataFailed(activity)
            } else {
                // The in-memory row keeps the new value even when update returns false. Only a
                // toast reports the failure.
                activity.pathList[activity.pathIndex].resolution = activity.currentSourceName
                val ok = ChannelSelectionDbHolder.getInstance().update(activity.pathList[activity.pathIndex])
                if (!ok) {
                    updateDataFailed(activity)
                }
            }
            val sourceIndex = activity.indexOfSourceModel(activity.currentSourceName)
            activity.currentUrl = activity.switchVideoModels[sourceIndex].url
            videoView.setResolutionName(activity.currentSourceName)
            activity.reloadPlayer()
        }

        /**
         * Changes the resize mode without reloading the player. ratioModels[position].index and
         * resizeModeNames.indexOf give the same number because both lists hold the same names in
         * the same order with index equal to position. For example, "全屏" gives 1.
         */
        private fun onResizeSelected(
            activity: PlayerZb1Activity, videoView: ExoVideoView, position: Int
        ) {
            activity.currentResizeName = activity.resizeModeNames[position]
            activity.pathIndex = activity.findPathIndex()
            if (activity.pathIndex == -1) {// 第一次设置当前频道设置
                val model = ChannelSelectionDbHolder.getInstance().insert(
                    0, activity.currentChannel, activity.currentSourceName, activity.currentResizeName
                )
                model?.let { activity.pathList.add(model) } ?: showAddDataFailed(activity)
            } else {
                activity.pathList[activity.pathIndex].ratio = activity.currentResizeName
                val ok = ChannelSelectionDbHolder.getInstance().update(activity.pathList[activity.pathIndex])
                if (!ok) {
                    updateDataFailed(activity)
                }
            }
            videoView.setResizeMode(activity.ratioModels[position].index)
        }

        /**
         * Forces a new path fetch. requestPlay does nothing while wasPaused is true.
         */
        private fun onSwitchPathClicked(activity: PlayerZb1Activity) {
            activity.requestPlay()
        }

        /**
         * Called by the video view when changing brightness needs the write-settings permission.
         * It asks only on API 23 and above, and only while both the in-memory WebPreferences flag
         * and the stored preference (default true) allow it. The third dialog option clears both
         * flags, so no later prompt appears in this session or after a restart, until the setting
         * is turned back on.
         */
        private fun requestWriteSettingsPermission(activity: PlayerZb1Activity) {
            if (!WebPreferences.requestPermissionToSetSystemSettings) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val mayAsk =
                    PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                        activity.getString(R.string.pref_key_enable_request_permission_to_set_system_settings), true
                    )
                if (mayAsk) {
                    activity.showConfirmDialog(
                        "权限请求提示",
                        "播放节目时，在屏幕的左、右两半部分上下滑动分别可以调节屏幕亮度和音量大小。\n" +
                                "调节屏幕亮度需要您授予程序可修改系统设置的权利，请您选择“授予”，" +
                                "并在随后出现的系统界面中给予本程序此权限；或者选择“不再询问”，拒绝所有此项请求，" +
                                "程序将不再询问，但您可在程序设置中选择再次允许询问；或选择“拒绝”，仅拒绝本次请求。",
                        "授予",
                        { SystemSettingsHelper.openWriteSettings(activity) },
                        "拒绝",
                        { },
                        "不再询问",
                        {
                            activity.putPreference(R.string.pref_key_enable_request_permission_to_set_system_settings, false)
                            WebPreferences.requestPermissionToSetSystemSettings = false
                        }
                    )
                }
            }
        }

        /**
         * Ignored once exiting is set. A null exception makes the when match no branch, so nothing
         * happens.
         */
        private fun setOnExoPlayerPlayerError(
            activity: PlayerZb1Activity, videoView: ExoVideoView, e: ExoPlaybackException?
        ) {
            if (activity.exiting) {
                return
            }
            var errorTip = "未知错误"
            if (e != null) {
                errorTip = "[e.getMessage() = ${e.message}" +
                        ", e.cause = ${e.cause?.message}]"
            }
            try {
                // Renderer and unexpected errors fetch a new path at once. Remote errors are only
                // logged.
                when (e?.type) {
                    ExoPlaybackException.TYPE_RENDERER -> {
                        Logger.debug("EVV: onExoPlayerPlayerError = TYPE_RENDERER -> $errorTip")
                        activity.requestPlay()
                    }

                    // Source errors alternate between two actions. With the counter at 0, an error
                    // raises it to 1 and retries the same path through retryPlay. The next error
                    // raises it to 2, which is above 1, so the counter resets to 0, the player is
                    // released and a new path is requested.
                    ExoPlaybackException.TYPE_SOURCE -> {
                        Logger.debug("EVV: onExoPlayerPlayerError = TYPE_SOURCE -> $errorTip")
                        // 这里做尝试
                        activity.errorRetryCount++
                        if (activity.errorRetryCount > 1) {
                            activity.errorRetryCount = 0
                            videoView.releasePlayer()
                            activity.requestPlay()
                        } else {
                            val retryMessage = String.format(
                                Locale.getDefault(), "EVV: 正在做第%d次加载努力，请稍候...",
                                activity.errorRetryCount
                            )
                            Logger.debug(retryMessage)
                            activity.showMessage(
                                1,
                                String.format(Locale.getDefault(), "正在加载（第%d次）...", activity.errorRetryCount),
                                false
                            )
                            activity.retryPlay()
                        }
                    }

                    ExoPlaybackException.TYPE_UNEXPECTED -> {
                        Logger.debug("EVV: onExoPlayerPlayerError = TYPE_UNEXPECTED -> $errorTip")
                        activity.requestPlay()
                    }

                    ExoPlaybackException.TYPE_REMOTE -> Logger.debug("EVV: onExoPlayerPlayerError = TYPE_REMOTE -> $errorTip")
                }
            } catch (ex: Exception) {
                Logger.error(activity.TAG, ex.stackTraceToString())
                activity.stopTimer()
                activity.stopNoPlayingTimer()
                videoView.releasePlayer()
                activity.showNoticeDialog(
                    message = "遇到异常1：${ex.message ?: "未知错误"}。\n暂时退出播放界面，请稍后再试。",
                    onPositive = { activity.exitPlayer() }
                )
            }
        }

        /**
         * A timeline change refreshes the current and next program info and the progress bar.
         */
        private fun setOnExoPlayerTimelineChanged(activity: PlayerZb1Activity, timeline: Timeline, reason: Int) {
            Logger.debug("EVV: setOnExoPlayerTimelineChanged")
            activity.updateTimeTable()
        }

        /**
         * Stops playback at once, then exits 200 ms later through the main looper.
         */
        private fun onFinishClicked(videoView: ExoVideoView, activity: PlayerZb1Activity, v: View) {
            videoView.stop()
            Handler(Looper.getMainLooper()).postDelayed({ exitFromDelay(activity) }, 200)
        }

        private fun exitFromDelay(activity: PlayerZb1Activity) {
            activity.exitPlayer()
        }

        /**
         * Runs on the UI thread after retryPlay. playCurrentSource returns false when there is no
         * path yet or play refuses the source. In that case the error counter resets, the player
         * is released and a new path is requested.
         */
        private fun onRetryUi(activity: PlayerZb1Activity) {
            if (!activity.playCurrentSource()) {
                activity.errorRetryCount = 0
                activity.binding.videoView.releasePlayer()
                activity.requestPlay()
            }
        }

        /**
         * Before a path fetch, stops both timers and pauses the player so the old stream and its
         * watchdog stop acting.
         */
        private fun onPrepareUi(activity: PlayerZb1Activity) {
            activity.stopTimer()
            activity.stopNoPlayingTimer()
            activity.binding.videoView.pausePlayback()
        }

        private fun startPlayingUi(activity: PlayerZb1Activity) {
            activity.reloadPlayer()
        }

        private fun showAddDataFailed(activity: PlayerZb1Activity) {
            activity.showToast("添加数据失败！")
        }

        private fun updateDataFailed(activity: PlayerZb1Activity) {
            activity.showToast("更新数据失败！")
        }

        /**
         * Pushes the channel, source and resize names into the video view. The resize mode is the
         * position of currentResizeName in resizeModeNames.
         */
        private fun updateVideoView(activity: PlayerZb1Activity) {
            activity.binding.videoView.apply {
                setDisplayName(activity.currentChannel)
                setResolutionName(activity.currentSourceName)
                setResizeMode(activity.resizeModeNames.indexOf(activity.currentResizeName))
            }
        }

        /**
         * Toggles the video view's own loading indicator, which is separate from the incLoading
         * panel.
         */
        private fun setLoadingUi(activity: PlayerZb1Activity, visible: Boolean) {
            activity.binding.videoView.showLoading(visible)
        }

        // operation: 0 shows the loading panel, 1 hides it
        private fun showLoadingUi(activity: PlayerZb1Activity, operation: Int, loadingMessage: String) {
            // Showing the panel first hides the video view's indicator, so only one loading
            // display is visible at a time.
            val loadingBinding = activity.binding.incLoading
            when (operation) {
                0 -> {
                    activity.setLoadingVisible(false)
                    loadingBinding.container.visibility = View.VISIBLE
                    loadingBinding.messageView.text = loadingMessage
                }

                1 -> {
                    loadingBinding.container.visibility = View.GONE
                    loadingBinding.messageView.text = ""
                }
            }
        }

        // messageType: 0 path switched, 1 toast, 2 playing with the current path
        private fun showMessageUi(
            messageType: Int, activity: PlayerZb1Activity, message: String, tipButtonVisible: Boolean
        ) {
            // The message text is only used by type 1. Types 0 and 2 build their text from
            // currentPath and show nothing while it is null. Any other type is ignored.
            when (messageType) {
                1 -> activity.showToast(message, tipButtonVisible)

                0 -> {
                    activity.currentPath?.apply {
                        activity.showStatus(
                            "...切换至通道 $pathIdText[${getLabel()}] 播放...", false, false
                        )
                    }
                }

                2 -> {
                    activity.currentPath?.apply {
                        activity.showStatus(
                            "...使用通道 $pathIdText[${getLabel()}] 播放...", false, false
                        )
                    }
                }
            }
        }

        // dialogIdentifier: 0 no usable path, 1 channel cannot be played
        private fun showDialogUi(dialogIdentifier: Int, activity: PlayerZb1Activity) {
            // Confirming either dialog ends the activity through exitPlayer.
            when (dialogIdentifier) {
                0 -> activity.showNoticeDialog(
                    message = "未找到适合播放的通道。\n请选择“确定”退出，过一些时间再尝试！",
                    onPositive = {
                        activity.exitPlayer()
                    }
                )

                1 -> activity.showNoticeDialog(
                    message = "当前频道暂时不能正常播放，按“确认”退出后，从新打开或过一些时间再尝试！",
                    onPositive = {
                        activity.exitPlayer()
                    }
                )
            }
        }

        /**
         * Runs on a worker thread started by fetchOneFinalPath(), so every UI change goes through
         * the runOnUiThread wrappers.
         */
        private fun fetchPathInBackground(activity: PlayerZb1Activity) {
            // backupPaths is called on PathManager before each fetch.
            try {
                PathManager.getInstance().backupPaths()
                val path = PathManager.getInstance()
                    .fetchOneFinalPath(UsageScene.FOR_MEDIA)
                if (path != null) {
                    Logger.debug("MA: fetchOneFinalPath(): ${path.pathId}....")
                    // PathManager.STOP is a sentinel source name: no path may be used, so loading is
                    // hidden and the "no usable path" dialog ends the screen.
                    if (path.pathSourceName == PathManager.STOP) {
                        activity.showLoading(1, "")
                        activity.showErrorDialog(0)
                    } else {
                        // currentPath must be set before restartPlaying, because playCurrentSource
                        // reads its url.
                        activity.currentPath = path
                        Logger.debug("MA: 获得了一个 path = ${path.url}")
                        // The first path shows the "using path" status (type 2). Later fetches
                        // show the "switched to path" status (type 0).
                        if (activity.firstPath) {
                            activity.showMessage(2, "", false)
                        } else {
                            activity.showMessage(0, "", false)
                        }
                        activity.firstPath = false
                        // restartPlaying only posts reloadPlayer to the UI thread. Hiding the
                        // loading panel is posted after it.
                        activity.restartPlaying()
                        activity.showLoading(1, "")
                    }
                } else {
                    Logger.debug("MA: fetchOneFinalPath(): path = null")
                    activity.isGettingPath = false
                    activity.showErrorDialog(0)
                }
            } catch (ex: Exception) {
                Logger.error("MA", ex.message.toString())
                activity.showLoading(1, "")
                activity.showErrorDialog(0)
            } finally {
                // Clearing the flag on every outcome, exceptions included, lets the next
                // prepareToGetPath start another fetch.
                activity.isGettingPath = false
            }
        }
    }

    // endregion

    // region Properties

    private val ratioModels = listOf(
        SwitchRatioModel("原始", 0), SwitchRatioModel("全屏", 1),
        SwitchRatioModel("高度自适应", 2), SwitchRatioModel("宽度自适应", 3)
    )
    /**
     * Built when the instance is constructed, so it reflects the catalog at that moment, and is
     * empty if szzdData is null. Catalog order is kept. Entries with a blank channel or an empty
     * playlist are skipped. A repeated channel name keeps its first position but takes the later
     * playlist.
     */
    private val channelMap = linkedMapOf<String, List<SwitchVideoModel>>().apply {
        CatalogRepository.szzdData?.xtr?.forEach {
            if (!it.channel.isNullOrBlank() && !it.playlist.isNullOrEmpty()) {
                put(it.channel, it.playlist.map { play -> SwitchVideoModel(play.name, play.url) })
            }
        }
    }
    /**
     * A fixed snapshot of the map keys. List positions reported by the video view index into it.
     */
    private val channelNames = channelMap.keys.toList()
    /**
     * Holds the same names in the same order as ratioModels, so a position in one list matches the
     * other.
     */
    private val resizeModeNames = listOf("原始", "全屏", "高度自适应", "宽度自适应")
    /**
     * Parallel to switchVideoModels and rebuilt by refreshSourceNames whenever that list is
     * replaced.
     */
    private val sourceNames = mutableListOf<String>()

    /**
     * The current channel's sources. It is assigned in initChannel and onChannelSelected.
     */
    private lateinit var switchVideoModels: List<SwitchVideoModel>
    /**
     * In-memory copy of the type-0 selection rows. findPathIndex uses the first row whose channel
     * matches.
     */
    private var pathList = mutableListOf<ChannelSelectionModel>()
    /**
     * Index into pathList for the current channel, or -1 when no row exists.
     */
    private var pathIndex = -1

    /**
     * Set by the background fetch. It stays null until a fetch succeeds.
     */
    private var currentPath: PathRecord? = null
    private var currentUrl: String = ""
    private var currentChannel = ""
    private var currentSourceName = ""
    private var currentResizeName = ""

    /**
     * Written by the state listener and read by the idle-timer thread. lastPlayerState holds the
     * value before the latest change.
     */
    private var playerState = Player.STATE_IDLE
    private var lastPlayerState = Player.STATE_IDLE
    private var pendingCount = 0
    /**
     * Seconds counted by the idle timer since it started. It is reset to 0 on each start.
     */
    private var noPlayingCount = 0
    private var timer: Timer? = null
    private var noPlayingTimer: Timer? = null

    /**
     * True until the first successful fetch. It selects which status message is shown.
     */
    private var firstPath = true
    /**
     * Read and written by the main thread, timer threads and the fetch thread.
     */
    @Volatile
    private var isGettingPath = false
    /**
     * Set by exitPlayer. Once set, state and error callbacks return at once.
     */
    @Volatile
    private var exiting = false
    /**
     * Starts true, so requestPlay is ignored until onResume sets it false.
     */
    @Volatile
    private var wasPaused = true

    /**
     * Counts consecutive source errors. It cycles between 0 and 1 (see the error handler).
     */
    private var errorRetryCount = 0

    /**
     * Progress in per mille from the current program's start to the next program's start.
     */
    private var barProgress = 0
    private var currentProgram: TimeTable? = null
    private var nextProgram: TimeTable? = null

    private lateinit var binding: ActivityPlayerZb1Binding

    // endregion

    // region Overridden Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        // binding is assigned before the catalog check, so lifecycle methods that use it still
        // work after the early finish. Result code 6 reports a catalog without extras.
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerZb1Binding.inflate(layoutInflater)
        setContentView(binding.root)
        if (!CatalogRepository.hasExtras()) {
            setResult(6)
            finish()
            return
        }

        // pathList must be loaded before initChannel searches it. initPlayer wires the video view
        // before initChannel writes names into it. startPlaying goes last because it begins the
        // path fetch.
        loadPathList()
        emptyInit()
        applyNavigationBarPadding()
        initPlayer()
        initChannel()
        startPlaying()
    }

    /**
     * Timers are stopped first so their threads do not call into a player that is being released.
     */
    override fun onDestroy() {
        stopTimer()
        stopNoPlayingTimer()
        binding.videoView.stop()
        binding.videoView.releasePlayer()
        super.onDestroy()
    }

    override fun onPause() {
        // Stores the video view's isPlaying value before pausing. The idle-state handler later
        // reads it.
        wasPaused = binding.videoView.isPlaying
        super.onPause()
        try {
            // The player is only released here when WebPreferences is not initialized. On API 23
            // and below this happens in onPause; on newer versions it happens in onStop. Resuming
            // follows the same split between onResume and onStart.
            if (!WebPreferences.initialized) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    binding.videoView.stop()
                    binding.videoView.releasePlayer()
                }
            }
        } catch (ex: Exception) {
            println("$TAG: onPause...${ex.message}")
        }
    }

    override fun onResume() {
        // Clearing the flag lets requestPlay fetch paths again.
        wasPaused = false
        super.onResume()
        try {
            if (::binding.isInitialized && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                binding.videoView.resumePlayback()
            }

            // update the time-table report info
            if (::binding.isInitialized) {
                // Recomputes the program info and progress each time the screen comes back.
                updateTimeTable()
            }
        } catch (ex: Exception) {
            println("$TAG: onResume...${ex.message}")
        }
    }

    /**
     * Back and the home arrow both ask for confirmation before exiting.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            confirmExit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        try {
            // On API levels above 23, playback resumes here instead of in onResume.
            if (::binding.isInitialized && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                binding.videoView.resumePlayback()
            }
        } catch (ex: Exception) {
            println("$TAG: onStart...${ex.message}")
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            if (!WebPreferences.initialized) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    binding.videoView.stop()
                    binding.videoView.releasePlayer()
                }
            }
        } catch (ex: Exception) {
            println("$TAG: onStop...${ex.message}")
        }
    }

    // endregion

    // region Getter / Setter

    fun getNoPlayingCount(): Int {
        return noPlayingCount
    }

    fun setNoPlayingCount(count: Int) {
        noPlayingCount = count
    }

    // endregion

    // region Private Methods

    private fun getNavigationBarHeight(): Int {
        // A navigation bar height is only read when the device has neither a permanent menu key
        // nor a hardware back key. Otherwise the result is 0.
        val hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey()
        val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
        return if (!hasMenuKey && !hasBackKey) {
            val resourceId = resources.getIdentifier(
                "navigation_bar_height", "dimen", "android"
            )
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * Returns 0 for null, empty or unknown names. For example, "高度自适应" gives 2.
     */
    private fun indexOfRatioName(name: String?): Int {
        if (name.isNullOrEmpty()) {
            return 0
        }
        for (index in ratioModels.indices) {
            if (ratioModels[index].name == name) {
                return index
            }
        }
        return 0
    }

    /**
     * Returns the first source with this name, or 0 when the name is null, empty or not found.
     */
    private fun indexOfSourceModel(nameOfSource: String?): Int {
        if (nameOfSource.isNullOrEmpty()) {
            return 0
        }
        for (index in switchVideoModels.indices) {
            if (switchVideoModels[index].name == nameOfSource) {
                return index
            }
        }
        return 0
    }

    /**
     * Linear search that returns the first row for currentChannel, or -1.
     */
    private fun findPathIndex(): Int {
        pathList.indices.forEach { index ->
            if (pathList[index].channel == currentChannel) {
                return index
            }
        }
        return -1
    }

    private fun startPlaying() {
        prepareToGetPath()
    }

    /**
     * Type 0 matches the first argument passed to every insert in this class.
     */
    private fun loadPathList() {
        pathList = ChannelSelectionDbHolder.getInstance()
            .queryByType(0).toMutableList()
    }

    /**
     * On large screens only, pads the bottom of the content view by the navigation bar height.
     */
    private fun applyNavigationBarPadding() {
        if (DeviceUtils.isLargeScreen(this)) {
            val contentView =
                window.decorView.findViewById<ContentFrameLayout>(android.R.id.content)
            val height = getNavigationBarHeight()
            contentView?.setPadding(0, 0, 0, height)
        }
    }

    /**
     * Returns early on an empty catalog and leaves the current fields unchanged. A saved channel
     * that is missing or gone from the catalog falls back to the first channel, and the choice is
     * written back. The rest mirrors onChannelSelected. Screen updates go through runOnUiThread,
     * which runs them at once when already on the main thread.
     */
    private fun initChannel() {
        if (channelNames.isEmpty()) {
            return
        }
        val name = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("TvChannel", "") as String
        var videoIndex = channelNames.indexOf(name)
        if (name.isEmpty() || videoIndex == -1) {
            videoIndex = 0
        }
        currentChannel = channelNames[videoIndex]
        putPreference("TvChannel", currentChannel)
        switchVideoModels = channelMap[currentChannel]!!
        refreshSourceNames()
        pathIndex = findPathIndex()
        if (pathIndex == -1) {// 第一次设置当前频道设置
            currentSourceName = sourceNames[0]
            currentResizeName = resizeModeNames[0]
            val model = ChannelSelectionDbHolder.getInstance().insert(
                0, currentChannel, currentSourceName, currentResizeName
            )
            model?.let { pathList.add(model) } ?: runOnUiThread { showAddDataFailed(this) }
        } else {
            currentSourceName = pathList[pathIndex].resolution
            if (currentSourceName.isEmpty()) {
                currentSourceName = sourceNames[0]
            }
            currentResizeName = pathList[pathIndex].ratio
            if (currentResizeName.isEmpty()) {
                currentResizeName = resizeModeNames[0]
            }
        }
        val sourceIndex = indexOfSourceModel(currentSourceName)
        currentUrl = switchVideoModels[sourceIndex].url
        runOnUiThread { updateVideoView(this) }
    }

    private fun emptyInit() {
    }

    private fun initPlayer() {
        binding.incLoading.container.visibility = View.GONE
        binding.videoView.apply {
            // Registers the handlers that call back into this class. The error and timeline
            // handlers forward to the companion functions.
            setPlayType(true)
            setOnRequestWritingSystemSettingsPermission { requestWriteSettingsPermission(this@PlayerZb1Activity) }
            setOnExoPlayerPlayerError {
                PlayerZb1Activity.setOnExoPlayerPlayerError(this@PlayerZb1Activity, this, it)
            }
            setOnExoPlayerStateChanged(object : ExoVideoView.StateChangedListener {
                override fun onStateChanged(playbackState: Int) {
                    if (exiting) {
                        return
                    }
                    // The previous state is kept so the idle branch can tell a fresh stall from a
                    // repeated idle.
                    lastPlayerState = playerState
                    playerState = playbackState
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            Logger.debug("EVV: onExoPlayerStateChanged = STATE_IDLE")

                            showLoading(1, "")
                            setLoadingVisible(false)
                            // 暂停播放时的回调
                            // 在onPause,保存isPlaying
                            if (wasPaused && !isPlaying) {
                                // paused by the user: no timer
                            } else if (lastPlayerState == Player.STATE_IDLE || lastPlayerState == Player.STATE_ENDED) {
                                // already idle or ended before: no timer
                            } else {
                                Logger.debug("EVV: onExoPlayerStateChanged = STATE_IDLE, startTimerForNoPlaying()...")
                                startNoPlayingTimer()
                            }
                        }

                        Player.STATE_BUFFERING -> {
                            Logger.debug("EVV: onExoPlayerStateChanged = STATE_BUFFERING")
                            setLoadingVisible(true)
                        }

                        Player.STATE_READY -> {
                            Logger.debug("EVV: onExoPlayerStateChanged = STATE_READY, stopTimerForNoPlaying()...")
                            showLoading(1, "")
                            setLoadingVisible(false)
                            // Reaching READY resets pendingCount and cancels the idle watchdog.
                            pendingCount = 0
                            stopNoPlayingTimer()
                        }

                        Player.STATE_ENDED -> {
                            Logger.debug("EVV: onExoPlayerStateChanged = STATE_ENDED, stopTimerForNoPlaying()...")
                            stopNoPlayingTimer()
                        }
                    }
                }
            }
            )
            setOnExoPlayerTimelineChanged { timeline, reason ->
                PlayerZb1Activity.setOnExoPlayerTimelineChanged(this@PlayerZb1Activity, timeline, reason)
            }

            // The view's "source" list is filled with channel names and routed to
            // onChannelSelected. Its resolution list holds a channel's playlist sources and is
            // routed to onSourceSelected.
            setSourceList(channelNames)
            setRatioList(ratioModels.map { SwitchRatioModel(it.name, it.index) })

            setFinishListener { onFinishClicked(binding.videoView, this@PlayerZb1Activity, it) }
            setChangeSourceListener { onChannelSelected(this@PlayerZb1Activity, binding.videoView, it) }
            setChangeResolutionListener { onSourceSelected(this@PlayerZb1Activity, binding.videoView, it) }
            setChangeRatioListener { onResizeSelected(this@PlayerZb1Activity, binding.videoView, it) }
            setOnSwitchPath { onSwitchPathClicked(this@PlayerZb1Activity) }

            // The orientation is read once, when the player is set up.
            setPortrait(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        }
    }

    /**
     * Runs initChannel again, which re-reads the saved choices and recomputes currentUrl, then
     * tries playback on the UI thread. Exceptions only produce a toast.
     */
    private fun retryPlay() {
        try {
            setLoadingVisible(false)
            initChannel()
            runOnUiThread { onRetryUi(this) }
        } catch (e: Exception) {
            showToast("遇到异常：${e.message ?: "未知错误"}")
        }
    }

    private fun restartPlaying() {
        Logger.debug("start playing again...")
        runOnUiThread { startPlayingUi(this) }
    }

    // 尝试获取path
    @Synchronized
    private fun prepareToGetPath() {
        // Only one path fetch runs at a time; callers arriving while one is running are dropped,
        // not queued. The timer thread and the main thread both call this, hence the lock.
        if (isGettingPath) {
            return
        }
        Logger.debug("prepareToGetPath -> 准备切换通道, isGettingPath = $isGettingPath")
        // Pauses playback and stops the timers on the UI thread, and shows the loading panel
        // before the worker starts.
        runOnUiThread { onPrepareUi(this) }
        showLoading(0, "正在获取通道，请稍后...")
        if (!isGettingPath) {
            isGettingPath = true
            fetchOneFinalPath()
        }
    }

    /**
     * Keeps the playlist order, so positions in sourceNames match switchVideoModels.
     */
    private fun refreshSourceNames() {
        sourceNames.clear()
        for (videoModel in switchVideoModels) {
            sourceNames.add(videoModel.name)
        }
    }

    /**
     * The toast and the time-table refresh run even when there is no path. The final URL comes
     * from PageUrlUtils.getUsableUrl using the encoded path URL and the channel source URL. The
     * result is whatever play returns.
     */
    private fun playCurrentSource(): Boolean {
        showToast("正在准备播放，请稍候…")
        updateTimeTable()
        val path = currentPath?.url ?: return false
        val videoUrl =
            PageUrlUtils.getUsableUrl(path = PathUtils.encodeData(path), url = currentUrl)
        Logger.debug(" ===> XTR-ZB: setMediaSource = $videoUrl")
        val source = MediaSource(currentSourceName, videoUrl)
        binding.videoView.apply {
            setDisplayName(currentChannel)
            setResolutionList(switchVideoModels.map { SwitchVideoModel(it.name, it.url) })
            setResizeMode(ratioModels[indexOfRatioName(currentResizeName)].index)
            return play(source)
        }
    }

    /**
     * Null programs show empty text. The end time shown is the next program's start time.
     */
    private fun updateProgramInfo() {
        binding.videoView.apply {
            setProgramName(currentProgram?.title ?: "")
            setNextProgramName(nextProgram?.title ?: "")
            setCurrentTime(currentProgram?.time ?: "")
            setEndTime(nextProgram?.time ?: "")
            setProgress(barProgress)
        }
    }

    /**
     * Both wrappers can be called from any thread.
     */
    private fun showMessage(messageType: Int, message: String, tipButtonVisible: Boolean) {
        runOnUiThread { showMessageUi(messageType, this, message, tipButtonVisible) }
    }

    private fun showLoading(operation: Int, loadingMessage: String) {
        runOnUiThread { showLoadingUi(this, operation, loadingMessage) }
    }

    /**
     * Replaces any running watchdog and resets the count, then ticks every second after a 1 s
     * delay on the Timer thread. If the player reaches READY before the count hits 20, the
     * watchdog stops itself. On the 20th tick, about 20 s, it stops and requests a new path.
     */
    private fun startNoPlayingTimer() {
        if (noPlayingTimer != null) {
            stopNoPlayingTimer()
        }
        setNoPlayingCount(0)
        noPlayingTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    setNoPlayingCount(getNoPlayingCount() + 1)
                    if (getNoPlayingCount() < 20) {
                        if (playerState == Player.STATE_READY) {
                            Logger.debug("EVV startTimerForNoPlaying(): STATE_READY")
                            stopNoPlayingTimer()
                            setLoadingVisible(false)
                        }
                    } else {
                        Logger.debug("EVV startTimerForNoPlaying(): STATE_IDLE, refresh data...")
                        stopNoPlayingTimer()
                        requestPlay()
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * Cancels and purges the timer. It is safe to call when the timer is null.
     */
    private fun stopTimer() {
        Logger.debug("EVV stopTimer()....")
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    private fun stopNoPlayingTimer() {
        Logger.debug("EVV stopTimerForNoPlaying()....")
        noPlayingTimer?.cancel()
        noPlayingTimer?.purge()
        noPlayingTimer = null
    }

    /**
     * Stops the watchdog, shows the loading indicator, refreshes the view's names and source list,
     * posts the "using path" status, and then plays through retryPlay.
     */
    private fun reloadPlayer() {
        stopNoPlayingTimer()
        setLoadingVisible(true)
        binding.videoView.apply {
            setDisplayName(currentChannel)
            setResolutionList(switchVideoModels.map { SwitchVideoModel(it.name, it.url) })
            setResizeMode(resizeModeNames.indexOf(currentResizeName))
        }
        showMessage(2, "", false)
        retryPlay()
    }

    /**
     * Selects the current channel's schedules dated from today to tomorrow, in catalog order. The
     * first entry is treated as today's table and the second as tomorrow's.
     */
    private fun updateTimeTable() {
        val currentDate = DateUtils.formatNow(DateUtils.dateDashSdf)
        val nextDate = DateUtils.formatDate(DateUtils.addDays(Date(), 1), DateUtils.dateDashSdf)
        val list = CatalogRepository.szzdData?.xtr
            ?.firstOrNull { it.channel == currentChannel }?.schedules
            ?.filter { it.date >= currentDate && it.date <= nextDate }
            ?: emptyList()

        // With fewer than two tables the fields are cleared, but the view is not refreshed.
        if (list.size < 2) {
            currentProgram = null
            nextProgram = null
            barProgress = 0
            Logger.debug("未获取到“$currentChannel”的有效时间表！")
            return
        }
        val timeTableList = list.map { it.schedule }
        Logger.debug("list = \n${timeTableList.joinToString("\n")}\n")
        val currentDay = DateUtils.formatNow(DateUtils.dateSlashSdf)
        val nextDay = DateUtils.formatDate(DateUtils.addDays(null, 1), DateUtils.dateSlashSdf)
        val currentTime = DateUtils.formatNow(DateUtils.timeSdf)

        Logger.debug("updateTimeTable: currentDayString=$currentDay, nextDayString=$nextDay, currentTime=${currentTime}")

        // pos is -1 when the time is before the first entry. The previous program info is then
        // kept.
        val pos = findTimeIndex(currentTime, timeTableList[0])
        if (pos == -1) {
            return
        }
        currentProgram = timeTableList[0][pos]

        val currentStart = "$currentDay ${currentProgram?.time ?: ""}"
        val nextStart: String
        // After the day's last program the next one is the first entry of the following day, dated
        // with nextDay.
        if (pos == timeTableList[0].size - 1) {
            nextProgram = timeTableList[1][0]
            nextStart = "$nextDay ${nextProgram?.time ?: ""}"
        } else {
            nextProgram = timeTableList[0][pos + 1]
            nextStart = "$currentDay ${nextProgram?.time ?: ""}"
        }
        // A start that fails to parse counts as 0 ms.
        val currentStartMs = DateUtils.parseDate(currentStart, DateUtils.slashMinuteSdf)
            ?.time ?: 0
        val nextStartMs = DateUtils.parseDate(nextStart, DateUtils.slashMinuteSdf)
            ?.time ?: 0
        // progress in per mille between the current and the next program start
        barProgress = if (nextStartMs != currentStartMs) ((1000 * (Date().time - currentStartMs)) / (nextStartMs - currentStartMs)).toInt() else 0
        Logger.debug(
            "time = $currentTime, pos = $pos" +
                    ", title = [${currentProgram?.toTimeString()}, ${nextProgram?.toTimeString()}]" +
                    "currentBarProgress = $barProgress"
        )

        updateProgramInfo()
    }

    /**
     * Ignored while paused. Otherwise it counts the request and starts a path fetch, unless one is
     * already running.
     */
    private fun requestPlay() {
        if (wasPaused) {
            return
        }
        pendingCount++
        prepareToGetPath()
    }

    /**
     * exiting is set before finish so that callbacks arriving afterwards are dropped.
     */
    private fun exitPlayer() {
        exiting = true
        finish()
    }

    private fun confirmExit() {
        showDialog(message = "要退出播放窗口吗？", onPositive = { exitPlayer() })
    }

    private fun setLoadingVisible(visible: Boolean) {
        runOnUiThread { setLoadingUi(this, visible) }
    }

    private fun showErrorDialog(dialogIdentifier: Int) {
        runOnUiThread { showDialogUi(dialogIdentifier, this) }
    }

    /**
     * Compares times as strings. Entry i matches when now is in [time i, time i+1), and the last
     * entry matches any time at or after its own. With "08:00", "12:00" and "19:00", now "13:30"
     * gives 1, "23:00" gives 2 and "07:00" gives -1.
     */
    private fun findTimeIndex(timeNow: String, timeTableList: List<TimeTable>): Int {
        for (i in timeTableList.indices) {
            val matches = if (i == 0 && timeTableList.size > 1) {
                timeNow >= timeTableList[i].time && timeNow < timeTableList[i + 1].time
            } else {
                if (i < timeTableList.size - 1) {
                    timeNow >= timeTableList[i].time && timeNow < timeTableList[i + 1].time
                } else {
                    timeNow >= timeTableList[i].time
                }
            }
            if (matches) {
                return i
            }
        }
        return -1
    }

    /**
     * Starts a plain thread for each call. The isGettingPath check in prepareToGetPath keeps it to
     * one fetch at a time.
     */
    private fun fetchOneFinalPath() {
        Logger.debug("MA: fetchOneFinalPath()....")
        Thread { fetchPathInBackground(this) }.start()
    }

    // endregion
}
