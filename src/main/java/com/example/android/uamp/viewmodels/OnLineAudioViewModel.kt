/*
 * Turns list clicks into commands for a music service connection and passes navigation and play
 * requests to the UI as LiveData. For a playable item it reads the service's current metadata and
 * playback state to decide whether to pause, resume or start playback. After that it seeks to a
 * stored position taken from the catalog URL and the app database. A URL path LiveData is
 * switch-mapped in init into a source that subscribes to that path once the service is connected
 * and has a root.
 */
package com.example.android.uamp.viewmodels

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.catalog.CatalogRepository
import com.example.android.uamp.MediaItemData
import event.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util2.Logger
import navigation.FragmentRequest
import org.dravenex.szmj.MyApp
import service.MusicServiceConnection
import util.normalize

/**
 * Takes the service connection from the constructor so that Factory can supply it.
 */
class OnLineAudioViewModel(private val musicServiceConnection: MusicServiceConnection)
    : ViewModel() {

    /**
     * Written only through setUrlPath, which skips equal values, so the switchMap in init reruns
     * only when the path changes.
     */
    private val urlPath = MutableLiveData<String>()
    /**
     * Assigned once in init, which runs after urlPath is initialised because initialisers run in
     * the order they appear.
     */
    private val mediaUrl: LiveData<String?>

    /**
     * Browsable items start no playback here; they only post their id. Playable items pass
     * pauseAllowed = false, so clicking the item that is already playing leaves it playing.
     */
    fun onItemClicked(clickedItem: MediaItemData) {
        if (clickedItem.isBrowsable) {
            postPlayMediaId(clickedItem)
        } else {
            playMediaItem(clickedItem, false)
        }
    }

    /**
     * Works like playMediaItem but toggles: when the id is already buffering or playing, a click
     * pauses it.
     */
    fun playMediaId(mediaId: String) {
        val nowPlaying = musicServiceConnection.mediaMetadata.value
        val transportControls = musicServiceConnection.transportControls

        val item = CatalogRepository.getMediaItems().find{
            it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
        }
        // Used only for logging; an id that is not in the catalog logs null.
        Logger.log("点击播放的Item链接2[mediaId=$mediaId]=${item?.let { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).normalize() }}")

        // Computed up front but applied at the end; every early return below skips the seek, so
        // only a resume or a fresh start seeks.
        val seekTo: Long = getSeekPosition(mediaId)

        musicServiceConnection.playbackState.value.let {state ->
            if (state != null && (state.state == PlaybackStateCompat.STATE_BUFFERING ||
                        state.state == PlaybackStateCompat.STATE_PLAYING ||
                        state.state == PlaybackStateCompat.STATE_PAUSED) &&
                mediaId == nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) { //已经在播放
                // isPaused holds true when the state is buffering or playing. A null state returns
                // without sending any command.
                val isPaused = musicServiceConnection.playbackState.value.let { playbackState ->
                    if (playbackState == null) { //非正常播放状态
                        return //不处理
                    } else {
                        playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                            playbackState.state == PlaybackStateCompat.STATE_PLAYING
                    }
                }
                if (isPaused) { //已经播放
                    transportControls.pause() //点击后改为暂停状态
                    return
                } else {
                    // The media is paused. Resume playing if play is enabled.
                    if ((state.actions and PlaybackStateCompat.ACTION_PLAY) != 0L ||
                        (state.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L &&
                        (state.state == PlaybackStateCompat.STATE_PAUSED)) {
                        // Reached when ACTION_PLAY is set, or when ACTION_PLAY_PAUSE is set and
                        // the state is paused, because && binds tighter than ||.
                        transportControls.play()
                    } else {
                        Log.w(
                            "MainActivitytVM",
                            "Playable item clicked but neither play nor pause are enabled!" +
                                " (mediaId=$mediaId)"
                        )
                        return
                    }
                }
            } else { //未播放，点击后先播放
                // Covers a different media id, or a state that is not buffering, playing or
                // paused, such as none or stopped.
                transportControls.playFromMediaId(mediaId, null)
            }
        }

        // 上次播放的位置（没有时不动）
        if (seekTo > 0) {
            transportControls.seekTo(seekTo)
        }
    }

    /**
     * Read-only view of fragmentEvent, which showFragment fills.
     */
    fun getFragmentEvent(): LiveData<Event<FragmentRequest>> =
        fragmentEvent
    private val fragmentEvent = MutableLiveData<Event<FragmentRequest>>()

    fun getPlayEvent(): LiveData<Event<String>> =
        playEvent
    /**
     * Holds the id of a clicked browsable item for observers to act on.
     */
    private val playEvent = MutableLiveData<Event<String>>()

    fun getMediaUrl() = mediaUrl

    private fun postPlayMediaId(mediaItem: MediaItemData) {
        // Sets the value synchronously, which LiveData allows only on the main thread.
        playEvent.value = Event(mediaItem.mediaId)
    }

    /**
     * 获取上次播放的位置
     */
    private fun getSeekPosition(mediaId: String): Long {
        // Ids containing this fixed substring never resume at a saved position.
        if (mediaId.contains("希望之声")) {
            return 0
        }

        // An id without a catalog URL, or a URL with no database record, gives 0, and 0 means no
        // seek.
        CatalogRepository.getUrlForMediaId(mediaId)?.let {
            val playback = MyApp.dbHandler.getPlaybackByUrl(it)
            if (playback != null) {
                Logger.log("playMedia[$mediaId -> $it]: seekTo(${playback.position})......")
            }

                // The saved position is returned only when it differs from progress. For example,
                // position 42000 and progress 180000 give 42000, while both at 180000 give 0.
                return if (playback != null && playback.progress != playback.position) {
                // 上次播放的位置
                playback.position
            } else
                0
        }
        return 0
    }
    /**
     * 根据mediaId播放item，即点击某个item播放或者暂停
     */

    fun playMediaItem(mediaItem: MediaItemData, pauseAllowed: Boolean) {
        // Prepare the media item to play:
        // First, retrieve the description of the now playing item
        val nowPlaying = musicServiceConnection.mediaMetadata.value
        val transportControls = musicServiceConnection.transportControls

        // The catalog lookup here only feeds the log line; playback itself goes by
        // mediaItem.mediaId.
        if (!mediaItem.isBrowsable) {//提取item的url
            val item = CatalogRepository.getMediaItems().find{
                it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaItem.mediaId
            }
            Logger.log("点击播放的Item链接=${item?.let { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).normalize() }}")
        }

        // As in playMediaId, the returns below skip this seek.
        val seekTo: Long = getSeekPosition(mediaItem.mediaId)

        // The item counts as current only when its id matches the now-playing metadata and the
        // state is buffering, playing or paused.
        musicServiceConnection.playbackState.value.let { state ->
            if (state != null && (state.state == PlaybackStateCompat.STATE_BUFFERING ||
                        state.state == PlaybackStateCompat.STATE_PLAYING ||
                        state.state == PlaybackStateCompat.STATE_PAUSED) &&
                mediaItem.mediaId == nowPlaying
                    ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            ) {
                musicServiceConnection.playbackState.value.let {
                    when {
                        it == null -> {
                            // Invalid state, ignore.
                            return
                        }
                        // When pauseAllowed is false, this branch returns without any command, so
                        // a click on the item already playing does nothing.
                        it.state == PlaybackStateCompat.STATE_BUFFERING ||
                            it.state == PlaybackStateCompat.STATE_PLAYING -> {
                            if (pauseAllowed) {
                                transportControls.pause()
                            }
                            return
                        }
                        else -> {
                            // The media is paused. Resume playing if play is enabled.
                            if ((it.actions and PlaybackStateCompat.ACTION_PLAY) != 0L ||
                                (it.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L &&
                                (it.state == PlaybackStateCompat.STATE_PAUSED)) {
                                // Resume condition is the same as in playMediaId: ACTION_PLAY, or
                                // ACTION_PLAY_PAUSE while paused.
                                transportControls.play()
                            } else {
                                Log.w(
                                    "MainActivitytVM",
                                    "Playable item clicked but neither play nor pause are enabled!" +
                                        " (mediaId=${mediaItem.mediaId})"
                                )
                                return
                            }
                        }
                    }
                }
            } else { //从目录播放某一项时
                // If the media item is a playable (and non-previously-playing) item, it can be played now.
                transportControls.playFromMediaId(mediaItem.mediaId, null)
            }
        }
        // Runs after play() or playFromMediaId, so the seek is sent after the command that starts
        // playback.
        if (seekTo > 0) {
            transportControls.seekTo(seekTo)
        }
    }

    fun setUrlPath(path: String) {
        // Equal paths are ignored so that observers of mediaUrl are not subscribed again.
        if (urlPath.value != path) {
            urlPath.value = path
        }
    }

    fun stopMediaBrowser() {
        println("stopMediaBrowser()...")
        // A null isConnected counts as not connected, so no disconnect is sent.
        if (musicServiceConnection.isConnected.value == true) {
            musicServiceConnection.disconnect()
        }
    }

    fun showFragment(fragment: Fragment, isSticky: Boolean, replacedName: String?) {
        Logger.log("OLA-VM: showFragment")
        // Sets the value synchronously, so callers must be on the main thread.
        fragmentEvent.value =
            Event(FragmentRequest(fragment, isSticky, replacedName))
    }

    /**
     * Root media id for the given url path: subscribes to the path once the service is
     * connected and has a root, otherwise unsubscribes and yields null.
     */
    private fun observeRootUrl(model: OnLineAudioViewModel, _urlPath: String)
        : LiveData<String?> {
        // Recomputed on each change of isConnected while mediaUrl is observed. Each connect
        // subscribes again and each disconnect unsubscribes.
        return Transformations.map(model.musicServiceConnection.isConnected) {
            isConnected ->
            if (isConnected && model.musicServiceConnection.hasRoot()) {//注意rootMediaId和mediaId之间的关系
                // Launched in viewModelScope, so it is cancelled when the ViewModel is cleared.
                // The root id is returned without waiting for the subscription.
                model.viewModelScope.launch(Dispatchers.Main) {
                    model.musicServiceConnection.subscribe(_urlPath)
                } //播放URL
                model.musicServiceConnection.rootMediaId()
            } else {
                // Also runs when the connection is up but has no root, and then yields null.
                model.musicServiceConnection.unsubscribe()
                null
            }
        }
    }

    /**
     * Normally ViewModel providers are automatically generated in an activity.
     * However, that is not possible because [OnLineAudioViewModel] has a dependency on
     * [MusicServiceConnection].
     */
    class Factory(private val musicServiceConnection: MusicServiceConnection) :
        ViewModelProvider.NewInstanceFactory() {

        /**
         * Builds an OnLineAudioViewModel for any requested modelClass, so the cast holds only when
         * that class is requested.
         */
        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            OnLineAudioViewModel(musicServiceConnection) as T
    }

    init {
        // Each new path replaces the previous observeRootUrl source; the model argument is always
        // this instance.
        mediaUrl = urlPath.switchMap { _urlPath ->
            observeRootUrl(this, _urlPath)
        }
    }
}
