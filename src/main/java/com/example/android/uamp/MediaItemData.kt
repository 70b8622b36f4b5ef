package com.example.android.uamp

import androidx.recyclerview.widget.DiffUtil

/** 列表中的一项：可浏览的分类或可播放的节目 */
data class MediaItemData(
    val mediaId: String,
    val title: String,
    val subTitle: String,
    val url: String,
    val isBrowsable: Boolean,
    var isPlaying: Boolean = false
) {
    companion object {
        val diffCallback = object : DiffUtil.ItemCallback<MediaItemData>() {
            override fun areItemsTheSame(oldItem: MediaItemData, newItem: MediaItemData) = oldItem.mediaId == newItem.mediaId
            override fun areContentsTheSame(oldItem: MediaItemData, newItem: MediaItemData) = oldItem == newItem
        }
    }
}
