/*
 * Serves a media browser tree and plays its items with ExoPlayer. Subscribing to a parent ID for
 * which PathUtils.withoutPrefix gives a path loads that channel into MySource2 on the coroutine
 * scope. The service answers with an empty list and then tells clients the root changed. Any other
 * parent ID waits until the source is ready and returns either the category list, for the root, or
 * the items of one category. Playing by media ID finds the metadata in the source, stores it in
 * current and prepares the player. current then feeds both the session metadata and the duration
 * broadcast.
 */
package service

import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import app.media.library.MySource2
import app.util2.PathUtils
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import util.PlayerUtil

/**
 * 在线收听的媒体浏览服务：订阅通道地址时由 MySource2 载入节目；根下列出分类，分类下列出节目；
 * 用 ExoPlayer 播放，节目时长确定后广播给界面。
 */
class MusicService : MediaBrowserServiceCompat() {
    /**
     * Coroutines start on the main thread, and SupervisorJob keeps one failed load from cancelling
     * the others; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var source: MySource2
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSessionCompat
    /**
     * Metadata of the item last prepared by media ID; until the first one it is null, which
     * suppresses broadcasts and yields empty session metadata.
     */
    private var current: MediaMetadataCompat? = null

    override fun onCreate() {
        super.onCreate()
        source = MySource2(applicationContext)
        player = ExoPlayer.Builder(this)
            .setRenderersFactory(PlayerUtil.buildRenderersFactory(this, false))
            .setMediaSourceFactory(PlayerUtil.buildMediaSourceFactory(this))
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val metadata = current ?: return
                // player.duration is only reliable once the player is READY; this fires on every
                // transition into READY, e.g. after rebuffering, not just the first.
                if (state == Player.STATE_READY) {
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("Service_Broadcast_Action")
                        .putExtra("Media_Id", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                        .putExtra("Media_Duration", player.duration))
                }
            }
        })
        session = MediaSessionCompat(this, "MusicService").apply { isActive = true }
        // Publishing the token lets connected browsers build a MediaController for this session.
        sessionToken = session.sessionToken
        MediaSessionConnector(session).apply {
            setPlaybackPreparer(Preparer())
            // Rebuilt on each call, with the player's current duration added to the stored
            // metadata.
            setMediaMetadataProvider { player ->
                current?.let { MediaMetadataCompat.Builder(it).putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration).build() }
                    ?: MediaMetadataCompat.Builder().build()
            }
            setPlayer(player)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        session.release()
        player.release()
        super.onDestroy()
    }

    /**
     * Every client gets the same root, whatever its package or uid.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot(ROOT_ID, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        val path = PathUtils.withoutPrefix(parentId)
        // detach lets the result be sent later, from the coroutine or the whenReady callback,
        // after this method returns.
        result.detach()
        if (path != null) {
            scope.launch {
                source.load(path)
                // The channel path itself gets no children; its items appear under the root, which
                // is why ROOT_ID is notified after loading.
                result.sendResult(mutableListOf())
                notifyChildrenChanged(ROOT_ID)
            }
            return
        }
        // If the source reports not ready, an empty list is sent rather than waiting again.
        source.whenReady { ready ->
            result.sendResult(if (!ready) mutableListOf() else if (parentId == ROOT_ID) categories() else itemsOf(parentId))
        }
    }

    /**
     * The category is the album, or the genre when the album is absent or empty; album null with
     * genre 'News' gives 'News', and both empty give an empty string.
     */
    private fun categoryOf(metadata: MediaMetadataCompat): String =
        metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM).orEmpty()
            .ifEmpty { metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE).orEmpty() }

    /**
     * distinct keeps first-appearance order. Category names double as media IDs, so a later
     * onLoadChildren for one of them returns that category's items.
     */
    private fun categories() = source.map { categoryOf(it) }.distinct().map { name ->
        MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder().setMediaId(name).setTitle(name).build(),
            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }.toMutableList()

    /**
     * Each playable item carries the media ID that onPrepareFromMediaId later uses to find the
     * same metadata.
     */
    private fun itemsOf(category: String) = source.filter { categoryOf(it) == category }.map {
        MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder()
            .setMediaId(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
            .setTitle(it.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            .setSubtitle(it.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            .setMediaUri(android.net.Uri.parse(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)))
            .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }.toMutableList()

    private inner class Preparer : MediaSessionConnector.PlaybackPreparer {
        // Only prepare and play by media ID are advertised; the search and URI handlers below do
        // nothing.
        override fun getSupportedPrepareActions() =
            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

        override fun onPrepare(playWhenReady: Boolean) {
            player.playWhenReady = playWhenReady
        }

        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
            // An unknown ID returns without changing current or the player.
            val metadata = source.find { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId } ?: return
            current = metadata
            player.setMediaItem(MediaItem.Builder().setMediaId(mediaId)
                .setUri(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)).build())
            player.prepare()
            player.playWhenReady = playWhenReady
        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit
        override fun onPrepareFromUri(uri: android.net.Uri, playWhenReady: Boolean, extras: Bundle?) = Unit
        override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?) = false
    }

    companion object {
        const val ROOT_ID = "/"
    }
}
