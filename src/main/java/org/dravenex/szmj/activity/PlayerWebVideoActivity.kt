/*
 * Plays one video whose address and title arrive as intent extras. onCreate checks the extras,
 * wires the WebVideoView callbacks, then starts playback. Direct .mp4 and .m3u8 addresses play at
 * once. Other addresses are played as given or, when PlayOriginalUrl is false, first scanned on a
 * worker thread for an embedded m3u8 address. Player errors pass through reportPlayFailure to
 * notifyPlayResult, which replays m3u8 sources or shows a toast, while the finishing and
 * playerReady flags mute late callbacks and choose the activity result.
 */
package org.dravenex.szmj.activity

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.appcompat.widget.ContentFrameLayout
import androidx.preference.PreferenceManager
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.Util
import app.mivitec.WebPreferences
import app.util.web.endsWithIgnoringQuery
import app.util.web.putPreference
import app.util.ui.showConfirmDialog
import app.util.ui.showNoticeDialog
import app.util.ui.showToast
import java.net.URI
import model.MediaSource
import org.s401.szmj.R
import org.dravenex.szmj.databinding.ActivityPlayerWebVideoBinding
import app.util2.DeviceUtils
import app.util2.Logger
import utils.SystemSettingsHelper
import app.util2.UrlValidator

class PlayerWebVideoActivity : SimpleBaseActivity() {
    private lateinit var binding: ActivityPlayerWebVideoBinding
    private val tag = "PlayerWebVideoActivity"

    private lateinit var videoUrl: String
    private lateinit var videoName: String
    private var mediaItem: MediaSource? = null

    /**
     * Read from the PlayOriginalUrl extra, defaulting to true; when false, loadVideoSource
     * replaces the address with the one found by resolveTrueVideoUrl.
     */
    private var playOriginalUrl = true

    /**
     * Set by exitPlayer so that error and state callbacks arriving after the exit has begun return
     * at once.
     */
    @Volatile
    private var finishing = false

    /**
     * Starts true, so failures reported before the first onResume are dropped; onResume clears it
     * and onPause sets it again.
     */
    @Volatile
    private var paused = true

    private var playerReady = false

    /**
     * A false result comes after finish() was already called, so onCreate stops before inflating
     * and the binding stays uninitialized, which onStart, onResume and onDestroy check for.
     */
    private fun parseIntent(): Boolean {
        if (intent == null) {
            finish()
            return false
        }
        videoUrl = (intent.getStringExtra("VideoUrl") ?: "")
        videoName = (intent.getStringExtra("VideoName") ?: "")
        playOriginalUrl = intent.getBooleanExtra("PlayOriginalUrl", true)

        // 播放地址为空或指向本机时视为参数错误，关闭播放窗口
        if ((videoUrl.isEmpty()) || (videoUrl.contains("127.0.0.1"))) {
            showToast("参数错误！")
            finish()
            return false
        }

        return true
    }

    private fun bindPlayerListeners() {
        val video = binding.evvWebVideo

        // WebVideoView回调：请求系统设置修改权限
        video.setOnRequestWritingSystemSettingsPermission {
            // Either the in-memory WebPreferences flag or the stored preference being false
            // suppresses the dialog, and the 不再询问 button clears both; the dialog appears only on
            // API 23 and later.
            if (!WebPreferences.requestPermissionToSetSystemSettings) return@setOnRequestWritingSystemSettingsPermission

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                if (sharedPref.getBoolean(getString(R.string.pref_key_enable_request_permission_to_set_system_settings), true)) {
                    showConfirmDialog(
                        "权限请求提示",
                        "播放节目时，在屏幕的左、右两半部分上下滑动分别可以调节屏幕亮度和音量大小。\n" +
                                "调节屏幕亮度需要您授予程序可修改系统设置的权利，请您选择“授予”，并在随后出现的系统界面中给予本程序此权限；" +
                                "或者选择“不再询问”，拒绝所有此项请求，程序将不再询问，但您可在程序设置中选择再次允许询问；" +
                                "或选择“拒绝”，仅拒绝本次请求。",
                        "授予",
                        { SystemSettingsHelper.openWriteSettings(this) },
                        "拒绝",
                        { },
                        "不再询问",
                        {
                            // 记录不再请求此项权限
                            this.putPreference(R.string.pref_key_enable_request_permission_to_set_system_settings, false)
                            WebPreferences.requestPermissionToSetSystemSettings = false
                        })
                }
            }
        }

        // WebVideoView回调：播放出错
        video.setOnExoPlayerPlayerError { e ->
            if (finishing) return@setOnExoPlayerPlayerError

            val errorStr =
                if (e == null) "未知错误"
                else "[e.getMessage() = ${e.message}, e.getSourceException() = ${e.cause?.message}]"

            // Source, renderer and unexpected errors go to reportPlayFailure; remote errors are
            // only logged, and a null exception matches no branch and is ignored.
            when (e?.type) {
                ExoPlaybackException.TYPE_SOURCE -> {
                    Logger.log("EVV: onExoPlayerPlayerError = TYPE_SOURCE -> $errorStr")
                    reportPlayFailure()
                }
                ExoPlaybackException.TYPE_RENDERER -> {
                    Logger.log("EVV: onExoPlayerPlayerError = TYPE_RENDERER -> $errorStr")
                    reportPlayFailure()
                }
                ExoPlaybackException.TYPE_UNEXPECTED -> {
                    Logger.log("EVV: onExoPlayerPlayerError = TYPE_UNEXPECTED -> $errorStr")
                    reportPlayFailure()
                }
                ExoPlaybackException.TYPE_REMOTE -> {
                    Logger.log("EVV: onExoPlayerPlayerError = TYPE_REMOTE -> $errorStr")
                }
                else -> {}
            }
        }

        video.setOnExoPlayerStateChanged { playbackState ->
            if (finishing) return@setOnExoPlayerStateChanged
            when (playbackState) {
                Player.STATE_IDLE -> {
                    Logger.log("EVV: onExoPlayerStateChanged = STATE_IDLE")
                    setLoading(false)
                }
                Player.STATE_BUFFERING -> {
                    Logger.log("EVV: onExoPlayerStateChanged = STATE_BUFFERING")
                    setLoading(true)
                }
                Player.STATE_READY -> {
                    Logger.log("EVV: onExoPlayerStateChanged = STATE_READY.")
                    setLoading(false)
                    // Records that playback started at least once; exitPlayer turns this into
                    // RESULT_OK.
                    playerReady = true
                }
                Player.STATE_ENDED -> {
                    Logger.log("EVV: onExoPlayerStateChanged = STATE_ENDED")
                }
            }
        }

        // The view is paused first, and exitPlayer runs 200 ms later on the main looper to set the
        // result and finish.
        video.setFinishListener {
            video.pauseOnFocusLoss()
            Handler(Looper.getMainLooper()).postDelayed({ exitPlayer() }, 200)
        }

        // Passes the orientation as it is when the listeners are bound.
        video.setPortrait(video.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    /**
     * Only on large screens: pads the content frame's bottom by the navigation bar height, which
     * is 0 when a hardware menu or back key is reported.
     */
    private fun applyNavigationBarPadding() {
        if (DeviceUtils.isLargeScreen(this)) {
            window.decorView.findViewById<ContentFrameLayout>(android.R.id.content)
                ?.setPadding(0, 0, 0, getNavigationBarHeight())
        }
    }

    /**
     * Replays the current videoUrl directly; notifyPlayResult uses it to retry a failed m3u8
     * stream.
     */
    private fun setVideoInfo() {
        binding.evvWebVideo.setDisplayName(videoName)
        binding.evvWebVideo.play(videoUrl)
    }

    /**
     * For .mp4 and .m3u8 addresses (query ignored) it returns the view's play result, and a false
     * sends startPlayback into release and failure reporting. Any other address returns true at
     * once, before the worker thread has played anything, so later failures arrive only through
     * the error callback.
     */
    private fun loadVideoSource(): Boolean {
        if (videoUrl.endsWithIgnoringQuery(".mp4") || videoUrl.endsWithIgnoringQuery(".m3u8")) {
            binding.evvWebVideo.setDisplayName(videoName)
            return binding.evvWebVideo.play(videoUrl)
        }

        // 先异步处理WebUrl
        val loadingThread = Thread {
            // With PlayOriginalUrl false, videoUrl itself is overwritten, so later m3u8 retries in
            // notifyPlayResult use the resolved address.
            videoUrl = if (playOriginalUrl) videoUrl else resolveTrueVideoUrl(videoUrl)
            mediaItem = MediaSource("", videoUrl)
            runOnUiThread {
                binding.evvWebVideo.setDisplayName(videoName)
                mediaItem?.let { binding.evvWebVideo.play(it) }
            }
        }
        loadingThread.start()

        return true
    }

    /**
     * Fetches the page text and takes the first single-quoted value after "var ymk_m3u8 = ",
     * matched lazily so it stops at the first closing quote. Any exception or a missing match
     * leaves the empty string, which is still logged and returned.
     */
    private fun resolveTrueVideoUrl(url: String): String {
        var trueVideoUrl = ""
        try {
            // 下载Webpage内容
            val content = UrlValidator.fetchText(url, true, 10000)
            // 找到“var ymk_m3u8 = 'https://url/index.m3u8'”中的相应文本
            val patternUrl = "var ymk_m3u8 = '(.+?)'"

            Regex(patternUrl).find(content)?.let { result ->
                val groups = result.groupValues
                trueVideoUrl = groups[1]
                if (trueVideoUrl.startsWith("//")) {
                    trueVideoUrl = "https:$trueVideoUrl"
                }
                if (!trueVideoUrl.startsWith("http")) {
                    trueVideoUrl = "https://" + URI(url).authority + trueVideoUrl
                }
            }
        } catch (ignored: Exception) {
        }
        Logger.logWithTag(tag, "getTrueVideoUrl trueVideoUrl >>> $trueVideoUrl")
        return trueVideoUrl
    }

    /**
     * Posts the change to the UI thread, so player callbacks on any thread may call it.
     */
    private fun setLoading(isLoading: Boolean) {
        runOnUiThread { binding.evvWebVideo.setLoadingVisible(isLoading) }
    }

    private fun notifyPlayResult(errorCode: Int) {
        runOnUiThread {
            if (errorCode == 0) {
                // 如果是m3u8播放失败了，直接按地址再次加载播放
                if (videoUrl.endsWithIgnoringQuery(".m3u8")) {
                    setVideoInfo()
                } else {
                    showToast("播放出错！若已中断播放，请手动退出或是点击播放按键再尝试，谢谢")
                }
            }
        }
    }

    /**
     * Failures while paused are dropped, so a stream that fails in the background is neither
     * retried nor reported when the user returns.
     */
    private fun reportPlayFailure() {
        if (paused) return
        notifyPlayResult(0)
    }

    /**
     * setLoading(false) runs even while a worker thread is still resolving the address; a later
     * STATE_BUFFERING callback turns the indicator on again.
     */
    private fun startPlayback() {
        if (!loadVideoSource()) {
            binding.evvWebVideo.releasePlayer()
            reportPlayFailure()
        }
        setLoading(false)
    }

    private fun exitPlayer() {
        finishing = true
        // 如果播放起来了，返回-1（即调用者的RESULT_OK）
        // 如果播放失败了，就把自己的返回值定义0（即比RESULT_OK小）
        // The result must be set before finish() to reach the caller.
        setResult(if (playerReady) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    /**
     * Back press only asks for confirmation; the activity finishes in exitPlayer when the positive
     * button is chosen.
     */
    override fun onBackPressed() {
        showNoticeDialog(message = "要退出播放窗口吗？", onPositive = { exitPlayer() })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!parseIntent()) return

        binding = ActivityPlayerWebVideoBinding.inflate(layoutInflater)
        setContentView(binding.contentLayout)

        applyNavigationBarPadding()
        bindPlayerListeners()
        startPlayback()
    }

    /**
     * The check covers the case where parseIntent rejected the intent and onCreate returned before
     * inflating.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::binding.isInitialized) {
            binding.evvWebVideo.pauseOnFocusLoss()
            binding.evvWebVideo.releasePlayer()
        }
    }

    override fun onPause() {
        // The paused flag is set while the screen is away, so
        // reportPlayFailure shows no message and starts no reload; onResume clears it.
        binding.evvWebVideo.pauseOnFocusLoss()
        paused = true
        super.onPause()

        // On API 23 and lower the player is released here and resumed in onResume; above 23 the
        // same pair runs in onStop and onStart. Release is skipped when WebPreferences.initialized
        // is true.
        if (!WebPreferences.initialized && Util.SDK_INT <= 23) {
            binding.evvWebVideo.pauseOnFocusLoss()
            binding.evvWebVideo.releasePlayer()
        }
    }

    override fun onResume() {
        paused = false
        super.onResume()

        if (!::binding.isInitialized) return
        if (Util.SDK_INT <= 23) {
            binding.evvWebVideo.resumeOnFocusGain()
        }
    }

    override fun onStart() {
        super.onStart()

        if (!::binding.isInitialized) return
        if (Util.SDK_INT > 23) {
            binding.evvWebVideo.resumeOnFocusGain()
        }
    }

    override fun onStop() {
        super.onStop()
        if (!WebPreferences.initialized && Util.SDK_INT > 23) {
            binding.evvWebVideo.pauseOnFocusLoss()
            binding.evvWebVideo.releasePlayer()
        }
    }

    /**
     * Returns 0 when the device reports a permanent menu key or a back key, treating that as
     * having no virtual bar; otherwise reads the system navigation_bar_height dimension in pixels.
     */
    fun getNavigationBarHeight(): Int {
        // 判断当前设备是否有物理菜单键
        val hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey()
        // 判断当前设备是否有返回键
        val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
        // 正常情况下,标准设备要不有实体设备,要不有虚拟设备
        // 如果有虚拟设备,那么可以计算出其高度
        var dimensionPixelSize = 0
        if (!hasMenuKey && !hasBackKey) {
            // 获取对应资源Id
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            // 获取资源Id对应大小
            dimensionPixelSize = resources.getDimensionPixelSize(resourceId)
        }
        return dimensionPixelSize
    }
}
