package com.example.android.uamp

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.dravenex.szmj.databinding.FragmentMediaitemBinding
import org.s401.szmj.R

/** 节目列表：点按一项播放或打开，下载图标下载该节目 */
class MediaItemAdapter(private val listener: Listener) :
    ListAdapter<MediaItemData, MediaItemAdapter.ViewHolder>(MediaItemData.diffCallback) {

    interface Listener {
        fun onItemClicked(element: MediaItemData)
        fun onDownloadRequested(url: String, fileNameSaved: String)
    }

    class ViewHolder(val binding: FragmentMediaitemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(FragmentMediaitemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.binding.title.text = item.title
        holder.binding.subtitle.text = item.subTitle
        holder.binding.itemState.setImageResource(if (item.isPlaying) R.drawable.ic_pause_white_36dp else R.drawable.ic_play_arrow_white_36dp)
        holder.binding.ivDownload.visibility = if (item.isBrowsable) android.view.View.GONE else android.view.View.VISIBLE
        holder.itemView.setOnClickListener { listener.onItemClicked(item) }
        holder.binding.ivDownload.setOnClickListener { listener.onDownloadRequested(item.url, item.mediaId) }
    }
}
