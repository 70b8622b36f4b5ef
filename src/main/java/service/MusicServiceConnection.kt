/*
 * Connects to a media browser service as soon as it is created and exposes connection, playback
 * state and metadata as LiveData. On connection it records the root ID and registers a controller
 * callback that posts every non-null state and metadata change. subscribe(path) keeps at most one
 * channel subscription, dropping the previous one first. The two-argument overloads pass straight
 * to the browser for callers that want the children. disconnect clears all state and reconnects at
 * once.
 */
package service

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

/** 与 MusicService 的连接：浏览、订阅、播放控制与播放状态 */
class MusicServiceConnection(private val context: Context, serviceComponent: ComponentName) {
    val isConnected = MutableLiveData(false)
    val playbackState = MutableLiveData(NOTHING_PLAYING)
    val mediaMetadata = MutableLiveData(NO_METADATA)

    private var mediaController: MediaControllerCompat? = null
    /**
     * Throws if read before onConnected has created the controller.
     */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController!!.transportControls

    private var rootId = ""
    private var subscribedPath: String? = null
    /**
     * Empty on purpose: the path subscription only triggers loading in the service, and the
     * returned children are ignored.
     */
    private val loadCallback = object : MediaBrowserCompat.SubscriptionCallback() {}

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // postValue lets these callbacks update LiveData from any thread.
            state?.let { playbackState.postValue(it) }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            metadata?.let { mediaMetadata.postValue(it) }
        }
    }

    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(context, serviceComponent,
        object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                // rootId stays empty until connected, which is what hasRoot reports.
                rootId = browser().root
                mediaController = MediaControllerCompat(context, browser().sessionToken).apply {
                    registerCallback(controllerCallback)
                }
                isConnected.postValue(true)
            }

            override fun onConnectionSuspended() {
                isConnected.postValue(false)
            }

            override fun onConnectionFailed() {
                isConnected.postValue(false)
            }
        }, null
    ).apply { connect() }

    private fun browser() = mediaBrowser

    fun hasRoot() = rootId.isNotEmpty()

    fun rootMediaId() = rootId

    /** 让服务从通道 path 载入节目 */
    fun subscribe(path: String) {
        // Calling subscribe with 'a' and then with 'b' leaves only 'b' subscribed.
        unsubscribe()
        subscribedPath = path
        mediaBrowser.subscribe(path, loadCallback)
    }

    fun unsubscribe() {
        subscribedPath?.let { mediaBrowser.unsubscribe(it) }
        subscribedPath = null
    }

    fun subscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) =
        mediaBrowser.subscribe(parentId, callback)

    fun unsubscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) =
        mediaBrowser.unsubscribe(parentId, callback)

    /** 断开服务（只被绑定的服务随之结束）并重新连接，下一个通道路径由新的连接载入 */
    fun disconnect() {
        // The old controller stops sending updates, but mediaController keeps pointing to it until
        // the next onConnected replaces it.
        mediaController?.unregisterCallback(controllerCallback)
        subscribedPath = null
        mediaBrowser.disconnect()
        rootId = ""
        isConnected.postValue(false)
        playbackState.postValue(NOTHING_PLAYING)
        mediaMetadata.postValue(NO_METADATA)
        // connect runs straight after disconnect, so isConnected becomes true again once
        // onConnected fires.
        mediaBrowser.connect()
    }

    companion object {
        private val NOTHING_PLAYING = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build()
        private val NO_METADATA = MediaMetadataCompat.Builder().build()
    }
}
