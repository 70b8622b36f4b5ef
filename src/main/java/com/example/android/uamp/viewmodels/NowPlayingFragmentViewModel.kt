package com.example.android.uamp.viewmodels

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.format.DateUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import org.s401.szmj.R
import service.MusicServiceConnection

/** 正在播放的节目、播放/暂停图标与播放位置 */
class NowPlayingFragmentViewModel(app: Application, private val connection: MusicServiceConnection) : AndroidViewModel(app) {
    class MediaMetadata(val id: String, val title: String, val subtitle: String, val duration: Long, val url: String) {
        companion object {
            /** 例如 65000 毫秒为 "1:05" */
            fun formatTime(context: Context, position: Long): String = DateUtils.formatElapsedTime(position / 1000)
        }
    }

    val mediaMetadata = MutableLiveData<MediaMetadata>()
    val iconRes = MutableLiveData(R.drawable.ic_play_arrow_white_36dp)
    val position = MutableLiveData(0L)
    private var state: PlaybackStateCompat? = null
    private val handler = Handler(Looper.getMainLooper())

    private val stateObserver = Observer<PlaybackStateCompat> {
        state = it
        iconRes.value = if (it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING)
            R.drawable.ic_pause_white_36dp else R.drawable.ic_play_arrow_white_36dp
    }
    private val metadataObserver = Observer<MediaMetadataCompat> {
        val id = it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ?: return@Observer
        mediaMetadata.value = MediaMetadata(id, it.getString(MediaMetadataCompat.METADATA_KEY_TITLE).orEmpty(),
            it.getString(MediaMetadataCompat.METADATA_KEY_ARTIST).orEmpty(), it.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
            it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).orEmpty())
    }
    private val tick = object : Runnable {
        override fun run() {
            state?.let { s ->
                val elapsed = if (s.state == PlaybackStateCompat.STATE_PLAYING)
                    ((android.os.SystemClock.elapsedRealtime() - s.lastPositionUpdateTime) * s.playbackSpeed).toLong() else 0L
                position.value = s.position + elapsed
            }
            handler.postDelayed(this, 1000L)
        }
    }

    init {
        connection.playbackState.observeForever(stateObserver)
        connection.mediaMetadata.observeForever(metadataObserver)
        handler.post(tick)
    }

    fun seekTo(ms: Long) = connection.transportControls.seekTo(ms)

    override fun onCleared() {
        handler.removeCallbacks(tick)
        connection.playbackState.removeObserver(stateObserver)
        connection.mediaMetadata.removeObserver(metadataObserver)
    }
}
