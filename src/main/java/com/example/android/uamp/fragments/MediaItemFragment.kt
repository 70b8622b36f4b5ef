/*
 * Shows a media item list with a now-playing bar and keeps a per-link playback history record up
 * to date while a track plays. onViewCreated reads the media id argument, then registers a local
 * broadcast receiver, starts observing the item list and wires the bar's observers and seek
 * listener. Clicking an item forwards the click to the activity-scoped view model, then loads or
 * creates the history record for the item's URL. Later metadata and position updates write into
 * that record. The playback record and duration fields are shared by the click handler, the
 * observers and the seek math.
 */
package com.example.android.uamp.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.android.uamp.MediaItemAdapter
import com.example.android.uamp.MediaItemData
import com.example.android.uamp.OnLineAudioActivity
import com.example.android.uamp.viewmodels.MediaItemFragmentViewModel
import com.example.android.uamp.viewmodels.NowPlayingFragmentViewModel
import com.example.android.uamp.viewmodels.OnLineAudioViewModel

import java.io.File

import org.dravenex.szmj.MyApp
import org.dravenex.szmj.databinding.FragmentMediaitemListBinding

import app.media.PlaybackHistoryItem
import app.storage.PlaybackAudioData
import app.catalog.CatalogRepository
import app.util2.Logger

import app.injection.ViewModelFactories

/**
 * A fragment representing a list of media items.
 */
class MediaItemFragment() : Fragment() {

    companion object {
        /**
         * Passes the id through the arguments bundle under MEDIA_ID_ARG, where onViewCreated reads
         * it back.
         */
        fun newInstance(mediaId: String): MediaItemFragment {
            return MediaItemFragment().apply {
                arguments = Bundle().apply {
                    putString(MEDIA_ID_ARG, mediaId)
                }
            }
        }

        const val MEDIA_ID_ARG = "com.example.android.uamp.fragments.MediaItemFragment.MEDIA_ID"
    }

    /**
     * Only assigned in onViewCreated. The mediaItemViewModel factory reads it, so that view model
     * must not be touched before the assignment.
     */
    lateinit var mediaId: String
    private lateinit var binding: FragmentMediaitemListBinding


    private val mediaItemViewModel: MediaItemFragmentViewModel by viewModels {
        ViewModelFactories.mediaItemFactory(
            requireContext(),
            mediaId
        )
    }

    private val nowPlayingViewModel: NowPlayingFragmentViewModel by viewModels {
        ViewModelFactories.nowPlayingFactory(requireContext())
    }

    /**
     * Scoped to the activity, so clicks and play commands reach the same instance the hosting
     * activity uses.
     */
    private val onLineAudioViewModel: OnLineAudioViewModel by activityViewModels {
        ViewModelFactories.onLineAudioFactory(requireContext())
    }

    /**
     * The history record of the item last clicked. It is null when nothing was clicked, when the
     * item is marked, or when it has no catalog URL, and every database write below is skipped
     * then.
     */
    private var playback: PlaybackHistoryItem? = null
    /**
     * Track length in milliseconds. A value of -1 or 0 means unknown, which makes percent and seek
     * math return 0 and disables seeking.
     */
    private var duration = -1L   // 得到音頻時長

    // 设置播放控制栏的观察者和监听器
    private fun setupListeners(context: Context) {
        /**
         * 这次数据发生变化，收到mediaMetadata
         * 此数据是显示在底部控制台上的
         */
        nowPlayingViewModel.mediaMetadata.observe(viewLifecycleOwner) { mediaItem->
            showMetadata(mediaItem)
            Logger.log("mediaMetadata.observe: title = ${mediaItem.title}, duration = ${mediaItem.duration}")
            // Marked media ids never get their length saved to history.
            if (mediaId.contains("希望之声")) {
                return@observe
            }

            // 保存播放鏈接的時長
            playback?.apply {
                Logger.log("mediaMetadata.observe: 保存playback的 duration = ${mediaItem.duration}")
                duration = mediaItem.duration
                // The record's progress field stores the track length. The click handler reads it
                // back as the duration.
                progress = duration
                MyApp.dbHandler.updatePlayback(this)
            }
            Logger.log("mediaMetadata.observe: playback =$playback ")
        }

        nowPlayingViewModel.iconRes.observe(viewLifecycleOwner) { resourceId->
            binding.nowPlaying.playButton.setImageResource(resourceId)
        }

        nowPlayingViewModel.position.observe(viewLifecycleOwner) { pos ->
            binding.nowPlaying.positionText.text =
                NowPlayingFragmentViewModel.MediaMetadata.formatTime(context, pos)
            binding.nowPlaying.seekBar.progress = calculatePercent(pos)

            // Each position tick is persisted for unmarked lists, so the record always holds the
            // latest position.
            if (mediaId.contains("希望之声")) return@observe
            playback?.let {
                MyApp.dbHandler.updatePosition(it.id, pos)
            }
        }

        // 播放按钮点击事件
        binding.nowPlaying.playButton.setOnClickListener {
            // Does nothing until metadata has arrived, since there is no id to play yet.
            nowPlayingViewModel.mediaMetadata.value?.let {
                onLineAudioViewModel.playMediaId(it.id)
            }
        }

        binding.nowPlaying.seekBar
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // 进度条变换时
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    println("onStartTrackingTouch...")
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    println("onStopTrackingTouch...")
                    // Seeking is disabled for the same marked media ids that skip history saving,
                    // and while the track's length is unknown.
                    if (mediaId.contains("希望之声") || duration <= 0) {
                        return
                    }
                    seekBar?.let {
                        val progress = it.progress
                        // Progress is a 0–100 percent, which getSeekTime turns into milliseconds.
                        nowPlayingViewModel.seekTo(getSeekTime(progress))
                    }
                }
            })

        // Both time labels start at zero until the first metadata and position updates replace
        // them.
        binding.nowPlaying.durationText.text =
            NowPlayingFragmentViewModel.MediaMetadata.formatTime(context, 0)
        binding.nowPlaying.positionText.text =
            NowPlayingFragmentViewModel.MediaMetadata.formatTime(context, 0)
    }

    private fun showMetadata(mediaItem: NowPlayingFragmentViewModel.MediaMetadata) {
        binding.nowPlaying.titleText.text = mediaItem.title
        binding.nowPlaying.subTitleText.text = mediaItem.subtitle
        activity?.let {
            binding.nowPlaying.durationText.text =
                NowPlayingFragmentViewModel.MediaMetadata.formatTime(it, mediaItem.duration)
        }
    }

    /**
     * For example, pos 30000 and duration 120000 give 30000*100/120000 = 25.
     */
    private fun calculatePercent(pos: Long): Int {
        if (duration <= 0) return 0
        return (pos * 100 / duration).toInt()
    }

    private fun getSeekTime(progress: Int): Long {
        if (duration <= 0) return 0L
        // The Int times Long product is a Long. For example, progress 50 and duration 200000 give
        // 100000.
        val time = (progress * duration)/100
        println("getSeekTime[ $progress : $duration ]: $time")
        return time
    }

    // 觀察節目列表並設置列表的適配器
    private fun setupRecyclerView(context: Context) {
        mediaItemViewModel.mediaItems.observe(viewLifecycleOwner) { list->
            Logger.log("MIF: initMediaItem 獲得了節目 = ${!(list == null || list.isEmpty())}")
            // A null list is ignored and leaves the loading view as it is.
            if (list == null) {
                return@observe
            }

            val noItems: Boolean = list.isEmpty()
            // The loading container stays visible only for an empty list, where the spinner is
            // hidden and a message is shown. A non-empty list hides it and is handed to the
            // adapter.
            binding.loadingState.container.visibility =
                if (noItems) View.VISIBLE else View.GONE

            if (noItems) {
                binding.loadingState.pbProgress.visibility = View.GONE
                binding.loadingState.messageView.setText("未获得节目清单")
            } else {
                adapter.submitList(list)
            }
        }

        // The adapter is a property built with the fragment, so it exists before this observer
        // fires.
        binding.list.setAdapter(adapter)
    }

    private fun setReceiverRegistered(isRegistered: Boolean) {
        println("==> registerBroadcastReceiver: $isRegistered")
        if (isRegistered) {
            val intentFilter = IntentFilter()
            intentFilter.addAction("Service_Broadcast_Action")
            // Uses the application context. This call is paired with the unregister in
            // onDestroyView.
            LocalBroadcastManager.getInstance(MyApp.appContext).registerReceiver(receiver, intentFilter)
        } else {
            LocalBroadcastManager.getInstance(MyApp.appContext).unregisterReceiver(receiver)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // To receive the options menu callbacks, this fragment must call setHasOptionsMenu.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(org.s401.szmj.R.menu.menu_media_fragment, menu)
        val activity = activity
        menu.findItem(org.s401.szmj.R.id.action_switch_path).isVisible =
            activity != null && ::mediaId.isInitialized && (activity as OnLineAudioActivity).isCurrentMediaId(
                mediaId
            )
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger.log("MIF: onCreateView")
        binding = FragmentMediaitemListBinding.inflate(inflater, container, false)
        binding.loadingState.messageView.setText("正在加載語音列表...")
        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        setReceiverRegistered(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == org.s401.szmj.R.id.action_switch_path) {
            var activity = activity
            if (activity is OnLineAudioActivity) {
                // The channel refresh is delegated to the activity. The item counts as handled
                // even when the host is another activity.
                activity.refreshChannel()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val activity = activity
        // Repeats the visibility rule each time the menu is prepared, so it follows changes to the
        // activity's current media id.
        menu.findItem(org.s401.szmj.R.id.action_switch_path).isVisible =
            activity != null && ::mediaId.isInitialized && (activity as OnLineAudioActivity).isCurrentMediaId(
                mediaId
            )
        super.onPrepareOptionsMenu(menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Logger.log("MIF: onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // Without an activity or an id argument, setup stops here, leaving mediaId unset and no
        // observers or receiver in place.
        val activity = activity ?: return
        val id = arguments?.getString(MEDIA_ID_ARG) ?: return
        mediaId = id
        // The receiver is registered before the list and bar observers are set up.
        setReceiverRegistered(true)
        setupRecyclerView(activity)
        setupListeners(activity)
    }

    /**
     * Holds the media id from the latest service broadcast. It is empty until one arrives.
     */
    private var currentMediaId = ""

    // 发来的数据来自Service
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "Service_Broadcast_Action" -> {
                    currentMediaId = intent?.getStringExtra("Media_Id") ?: ""
                    val serviceDuration = intent?.getLongExtra(
                        "Media_Duration",
                        0L
                    ) ?: 0L
                    // Negative service durations are clamped to 0. For example, -1 becomes 0.
                    val duration = if (serviceDuration < 0) 0L else serviceDuration
                    println("==> * NowPlayingFragment 得到 SERVICE_BROADCAST_ACTION: $currentMediaId, $duration")
                }
            }
        }
    }

    private val adapter = MediaItemAdapter( object : 	MediaItemAdapter.Listener{

        /**
         * 处理点击节目的事件的監聽器
         */
        override fun onItemClicked(element: MediaItemData) {
            // The indicator is hidden for an item that is already playing and shown otherwise.
            binding.nowPlaying.playingIndicator.visibility =
                if (element.isPlaying) View.GONE else View.VISIBLE
            // The click is forwarded before the marker check, so marked items still play. The
            // previous track's record and length are let go first, so they only ever get its own
            // updates.
            onLineAudioViewModel.onItemClicked(element)
            playback = null
            duration = -1L
            if (element.mediaId.contains("希望之声") ) {
                return
            }

            // Items without a catalog URL get no history record, so playback stays null.
            val url = CatalogRepository.getUrlForMediaId(element.mediaId)
            if (null == url) {
                return
            }
            // 用户點擊事件通知上層：當前播放的鏈接
            Logger.log("當前播放的鏈接為：${element.url}, $url")
            // A record found by URL is reused, so the same link keeps one history entry.
            playback = MyApp.dbHandler.getPlaybackByUrl(url)
            if (null == playback) {
                playback = PlaybackHistoryItem(
                    title = element.title,
                    subTitle = element.subTitle,
                    url = url
                )
                // The insert result decides the outcome: -1 is a failure and shows a toast, -2
                // means already stored, and any other value becomes the record's id. The id is
                // truncated to Int.
                val id = MyApp.dbHandler.insert(PlaybackAudioData(playback!!))
                if (id == -1L) {
                    Logger.log("保存Playback出错")
                    Toast.makeText(MyApp.appContext, "保存播放信息出错", Toast.LENGTH_SHORT).show()
                } else if (id == -2L) {
                    Logger.log("已经保存过Playback了")
                } else {
                    playback?.apply {
                        this.id = id.toInt()
                    }
                }
            } else {
                // 更新播放进度条位置
                duration = playback?.progress ?: 0
                val position = playback?.position ?: 0
                activity?.apply {
                    binding.nowPlaying.positionText.text =
                        NowPlayingFragmentViewModel.MediaMetadata.formatTime(this, position)
                }
                binding.nowPlaying.seekBar.progress = calculatePercent(position)
            }
        }

        /**
         * 下载指定的鏈接
         *
         * @param url          指定的鏈接
         * @param fileNameSaved 新保存的文件名
         */
        override fun onDownloadRequested(url: String, fileNameSaved: String) {
            // The download runs only through the actionOnGrantedPerm callback of checkThenTryToDo.
            // The saved name takes the URL's extension, so a URL ending "a.mp3" with the name "x"
            // saves as "x.mp3".
            val act = activity as OnLineAudioActivity?
            act?.checkThenTryToDo(actionOnGrantedPerm = {
                // 取得文件副檔名
                val extension = File(url).extension
                act.downloadFile(
                    url, "$fileNameSaved.$extension"
                )
            })
        }
    })
}
