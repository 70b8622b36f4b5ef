package com.example.android.uamp.viewmodels

import android.support.v4.media.MediaBrowserCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.example.android.uamp.MediaItemData
import service.MusicServiceConnection

/** 一个浏览层级（mediaId）下的节目列表 */
class MediaItemFragmentViewModel(
    private val mediaId: String,
    private val connection: MusicServiceConnection
) : ViewModel() {
    private val items = MutableLiveData<List<MediaItemData>?>()
    val mediaItems: LiveData<List<MediaItemData>?> = items

    private val callback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            items.postValue(children.map {
                MediaItemData(it.mediaId.orEmpty(), it.description.title?.toString().orEmpty(),
                    it.description.subtitle?.toString().orEmpty(), it.description.mediaUri?.toString().orEmpty(), it.isBrowsable)
            })
        }
    }

    init {
        connection.subscribe(mediaId, callback)
    }

    override fun onCleared() {
        connection.unsubscribe(mediaId, callback)
    }
}
