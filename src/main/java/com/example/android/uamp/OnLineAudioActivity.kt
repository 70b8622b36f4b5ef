/*
 * Hosts a media browsing screen that shows one MediaItemFragment per media id and can switch to
 * another playback path on request. Setup reads the stored path record and hands its URL to the
 * view model. Observers of the view model's URL, play and fragment events turn media ids into
 * fragment transactions. A refresh shows a loading view, sets isGettingPath and asks PathManager
 * for a path on a background thread, which reaches the UI only through runOnUiThread helpers. On a
 * new path, switchChannelAndReload detaches the URL observer, stops the media browser and removes
 * every fragment, then after 200 ms sets the new URL and reattaches the observer.
 */
package com.example.android.uamp

import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.activity.viewModels
import androidx.lifecycle.Observer

import com.example.android.uamp.fragments.MediaItemFragment
import com.example.android.uamp.viewmodels.OnLineAudioViewModel

import cast.CastButtonSupport
import cast.CastSupport

import app.injection.ViewModelFactories

import app.catalog.CatalogRepository

import app.bridge.PathManager
import app.bridge.PathRecord
import app.bridge.UsageScene

import download.event.BaseDownloadEvent

import app.util2.PathUtils
import app.util2.Logger

import app.util.ui.showDialog
import app.util.ui.showStatus
import app.util.ui.showToast

import org.s401.szmj.R
import org.dravenex.szmj.databinding.ActivityAudioBinding
import org.dravenex.szmj.notification.ui.base.BaseActivity

/*
 *点播页面
 */
class OnLineAudioActivity : BaseActivity() {
    /**
     * Stays null when CastSupport.create throws in validateArguments.
     */
    private var castContext: CastSupport? = null
    private lateinit var binding: ActivityAudioBinding

    /**
     * Set from CatalogRepository in validateArguments and replaced on the background thread in
     * fetchOneFinalPath; showCurrentChannel and applyStatusMessage read it on the main thread.
     */
    private var selectedChannel: PathRecord? = null

    /**
     * Kept as one instance so switchChannelAndReload can remove and later re-add exactly this
     * observer; cleared in onDestroy.
     */
    private var rootMediaIdObserver: Observer<String?>? = null

    /**
     * Written on the fetch thread and read on the main thread by refreshChannel and
     * prepareToGetPath, so only one path fetch runs at a time.
     */
    @Volatile
    private var isGettingPath = false
    private val TAG: String = "OnLineAudioActivity"

    private val viewModel: OnLineAudioViewModel by viewModels { ViewModelFactories.onLineAudioFactory(this@OnLineAudioActivity) }

    override fun getContentView(): View {
        binding = ActivityAudioBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * An empty catalog ends setup with result code 6; a failure to create cast support is only
     * printed and does not stop the activity.
     */
    override fun validateArguments(): Boolean {
        if (!CatalogRepository.hasItems()) {
            setResult(6)
            return false
        }

        this.selectedChannel = CatalogRepository.pathRecord

        try {
            castContext = CastSupport.create(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * viewModel  初始化部分重要的参数
     */
    override fun initData(savedInstanceState: Bundle?) {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        volumeControlStream = AudioManager.STREAM_MUSIC

        // Each non-null payload replaces the content of fragmentContainer, tagged with info.tag so
        // findMediaFragment can find it again by media id; addToBackStack decides whether Back
        // returns to the previous fragment.
        viewModel.getFragmentEvent().observe(this) { holder ->
            if (holder != null) {
                val info = holder.get()
                if (info != null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.fragmentContainer, info.fragment, info.tag)
                    if (info.addToBackStack) {
                        transaction.addToBackStack(null)
                    }
                    transaction.commit()
                }
            }
        }/*
      mediaUrl

     */
        rootMediaIdObserver = Observer<String?> { rootMediaId ->
            Logger.d("rootMediaId.observe: $rootMediaId")
            // Null or empty ids are ignored, so no fragment is created with an empty tag.
            if (!rootMediaId.isNullOrEmpty()) {
                showMediaFragment(rootMediaId)
            }
        }

        // Registered with the stored instance rather than a new lambda, so switchChannelAndReload
        // can remove this same observer.
        viewModel.getMediaUrl().observe(this, rootMediaIdObserver!!)


        /*
        PlayEvent
         */
        viewModel.getPlayEvent().observe(this) { holder ->
            holder?.get()?.let(::showMediaFragment)
        }

        // Runs after the observers above are registered, so the URL it sets can reach them.
        showCurrentChannel()
    }

    /**
     * 查找是否有已经创建的的MediaFragment
     */
    private fun findMediaFragment(mediaId: String): MediaItemFragment? =
            supportFragmentManager.findFragmentByTag(mediaId) as MediaItemFragment?

    /**
     * 判断输入的mediaId 是否 等于 viewModel中的mediaId
     */
    fun isCurrentMediaId(mediaId: String): Boolean {
        return mediaId == viewModel.getMediaUrl().value
    }

    private fun showMediaFragment(mediaId: String) {
        // An existing fragment with this tag is left alone. A new fragment goes on the back stack
        // unless its id equals the view model's current URL, so the root fragment gets no back
        // stack entry.
        var fragment = findMediaFragment(mediaId)
        if (fragment == null) {
            fragment = MediaItemFragment.newInstance(mediaId)
            viewModel.showFragment(fragment, !isCurrentMediaId(mediaId), mediaId)
        }
    }

    private fun showCurrentChannel() {
        if (selectedChannel != null) {
            // The record's url passes through PathUtils.withPrefix first; with no record only a
            // toast is shown.
            viewModel.setUrlPath(PathUtils.withPrefix(selectedChannel!!.url))
        } else
            showToast("通道意外出现错误")
    }

    /**
     * 点击"刷新" 操作
     */
    fun refreshChannel() {
        // While a fetch is running only a status is shown; otherwise prepareToGetPath runs 200 ms
        // later on the main looper.
        if (isGettingPath) {
            showStatus("正在更新，请稍候...", false, false)
        } else {
            Handler(Looper.getMainLooper()).postDelayed({ prepareToGetPath() }, 200)
        }
    }

    override fun onAfterCreate() {

    }

    override fun refreshUi() {

    }

    override fun onDownloadUpdate(event: BaseDownloadEvent) {

    }

    //median item Fragment 菜单的 菜单加载
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The cast route button is bound only when the menu is non-null; returning true keeps the
        // menu shown.
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_online_audio_menu, menu)
        if (menu != null) {
            CastButtonSupport.bind(this, menu, R.id.media_route_menu_item)
        }
        return true
    }

    /**
     * 最终去activity的点这个home按钮
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                //Finishes the activity instead of recreating it if the media id is that of the home.
                if (supportFragmentManager.fragments.isEmpty()) {
                    onBackPressed()
                } else {
                    val fragment = supportFragmentManager.fragments[0]
                    if (fragment is MediaItemFragment && fragment.mediaId ==
                        viewModel.getMediaUrl().value
                    ) {
                        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 200)
                    } else {
                        onBackPressed()
                    }
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The observer reference is dropped and the media browser stopped before the base class
        // tears down.
        println("OnLineAudioActivity - onDestroy()...")
        rootMediaIdObserver = null
        viewModel.stopMediaBrowser()
        super.onDestroy()
    }

    // 这是x核心代码，获取最终的相关path
    private fun fetchFinalPath() {
        Logger.d("MA: fetchOneFinalPath()....")
        // Runs on a plain thread, so every UI change in fetchOneFinalPath goes through
        // runOnUiThread helpers.
        Thread { fetchOneFinalPath(this) }.start()
    }

    private fun fetchOneFinalPath(activity: OnLineAudioActivity) {
        try {
            PathManager.getInstance().stopFlagCheck()
            val path =
                PathManager.getInstance().fetchOneFinalPath(UsageScene.FOR_MEDIA)

            // A null path skips channel switching and offers the exit dialog.
            if (path != null) {
                Logger.d("MA: fetchOneFinalPath(): ${path.checkMessage}....")
                // A PathManager.STOP result keeps the current selectedChannel, hides the loading
                // view and offers a dialog whose confirm button finishes the activity.
                if (path.pathSourceName == PathManager.STOP) {
                    activity.setLoadingState(1)
                    activity.postChannelDialog(0)
                    return
                }
                activity.selectedChannel = path
                Logger.d("MA: 获得了一个 path = ${path.url}")

                // The first successful fetch shows the "using channel" status (state 2) and later
                // ones the "switched to" status (state 0); isFirstLoad is then cleared.
                showStatusMessage(
                    if (activity.isFirstLoad) 2 else 0,
                    ""
                )
                activity.isFirstLoad = false

                activity.setLoadingState(1)
                activity.onChannelSwitched()
            } else {
                Logger.d("MA: fetchOneFinalPath(): path = null")
                activity.isGettingPath = false
                activity.postChannelDialog(0)
            }
        } catch (e: Exception) {
            // Any exception hides the loading view and offers the same exit dialog as a failed
            // fetch.
            Logger.e("MA", e.message.toString())
            activity.setLoadingState(1)
            activity.postChannelDialog(0)
        } finally {
            // Runs on every exit, including the STOP early return and exceptions, so
            // refreshChannel can start a new fetch afterwards.
            activity.isGettingPath = false
        }
    }

    /**
     * state 为 0 时显示加载提示，为 1 时隐藏。
     */
    private fun setLoadingState(state: Int, message: String = "") {
        // Posted to the UI thread so the fetch thread may call it; states other than 0 and 1
        // change nothing.
        runOnUiThread {
            val vBinding = binding.incLoading

            when (state) {
                0 -> {
                    vBinding.container.visibility = View.VISIBLE
                    vBinding.messageView.text = message
                }
                1 -> {
                    vBinding.container.visibility = View.GONE
                    vBinding.messageView.text = ""
                }
            }
        }
    }

    private var isFirstLoad = true

    private fun onChannelSwitched() {
        runOnUiThread {
            switchChannelAndReload(this@OnLineAudioActivity)
        }
    }

    /**
     * 这是个重量级的方法，其实就是重新加载一遍上层的容器的Fragment
     */
    private fun switchChannelAndReload(activity: OnLineAudioActivity) {
        activity.showToast("成功切换通道，正在从新加载数据...")

        // Detached before the fragments are removed, so URL changes during the 200 ms gap cannot
        // add fragments for the old channel.
        if (rootMediaIdObserver != null) {
            viewModel.getMediaUrl().removeObserver(rootMediaIdObserver!!)
        }

        //关键的还是这两个操作
        var ft = supportFragmentManager.beginTransaction()
        viewModel.stopMediaBrowser()

        // All fragments are removed in one transaction; commit applies it asynchronously.
        for (fragment in supportFragmentManager.fragments) {
            ft.remove(fragment)
        }
        ft.commit()

        activity.setLoadingState(0, "从新加载数据...")
        // After 200 ms the new URL is set before the observer is reattached; LiveData gives a
        // newly attached observer its current value, so the new root fragment appears.
        Handler(Looper.getMainLooper()).postDelayed({
            activity.showCurrentChannel()
            if (rootMediaIdObserver != null) {
                viewModel.getMediaUrl().observe(activity, rootMediaIdObserver!!)
            }
            activity.setLoadingState(1)
        }, 200)
    }

    /**
     *  //再就是按钮： 刷新时的一些提示
     *
     */
    private fun prepareToGetPath() {
        // A second call while a fetch is running returns at once.
        if (isGettingPath) {
            return
        }
        Logger.d("prepareToGetPath -> 准备切换通道, isGettingPath = $isGettingPath")
        setLoadingState(0, "正在获取通道，请稍后...")
        if (!isGettingPath) {
            isGettingPath = true
            fetchFinalPath()
        }
    }


    /**
     * Moves applyStatusMessage onto the UI thread, since fetchOneFinalPath calls this from its
     * worker thread.
     */
    private fun showStatusMessage(state: Int, msg: String, rightNow: Boolean = false) {
        runOnUiThread {
            applyStatusMessage(state, this, msg, rightNow)
        }
    }

    // state: 0 切换通道，1 直接提示 msg，2 首次使用通道
    private fun applyStatusMessage(
        state: Int,
        activity: OnLineAudioActivity,
        msg: String,
        rightNow: Boolean,
    ) {
        // States 0 and 2 return silently when no channel is selected; state 1 shows msg as a
        // toast, honoring rightNow; any other state does nothing.
        when (state) {
            0 -> {
                val channel =
                    activity.selectedChannel ?: return
                activity.showStatus(
                    "...切换至通道 ${channel.pathId}[${channel.getLabel()}] 播放...",
                    false,
                    false
                )
            }

            2 -> {
                val channel =
                    activity.selectedChannel ?: return
                activity.showStatus(
                    "...使用通道 ${channel.pathId}[${channel.getLabel()}] 播放...",
                    false,
                    false
                )
            }

            1 -> {
                activity.showToast(msg, rightNow)
            }
        }
    }

    private fun postChannelDialog(reType: Int) {
        runOnUiThread {
            // Only reType 0 shows the dialog, whose confirm button finishes the activity.
            if (reType == 0) {
                showDialog(
                    message = "未找到适合播放的通道。\n请选择“确定”退出，过一些时间再尝试！",
                    onPositive = {
                        finish()
                    })
            }
        }
    }

}
