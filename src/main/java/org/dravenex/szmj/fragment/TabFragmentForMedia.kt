/*
 * Shows catalog categories and their programmes in a RecyclerView built in code, with no layout
 * file. The adapter receives this fragment as its callback. A row click opens
 * PlayerWebVideoActivity with the programme's title and resolved URL, and a title click asks the
 * hosting BaseActivity to download it. Both paths resolve relative programme URLs against the
 * current path record's URL through urlOf, using an empty base when there is no record.
 */
package org.dravenex.szmj.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.catalog.CatalogRepository
import app.media.MediaListItem
import app.util2.PageUrlUtils
import org.dravenex.szmj.activity.PlayerWebVideoActivity
import org.dravenex.szmj.adapter.MediaRecyclerAdapter
import org.dravenex.szmj.notification.ui.base.BaseActivity
import java.io.File

/** 在线影音：目录中 zxvideo 的分类标题与其节目；点击播放，下载图标下载 */
class TabFragmentForMedia : Fragment(), MediaRecyclerAdapter.FragmentCallback {
    /** 宿主页面实现的接口 */
    interface OnGetArticleListListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = MediaRecyclerAdapter(context, this@TabFragmentForMedia).apply { setItems(CatalogRepository.categories) }
        }

    /** 节目地址，相对路径以当前通道为准 */
    private fun urlOf(item: MediaListItem) = PageUrlUtils.getUsableUrl(null, CatalogRepository.pathRecord?.url.orEmpty(), item.url)

    override fun onItemClick(position: Int, item: MediaListItem) {
        // The extra keys are strings, so they must match exactly what the player activity reads.
        startActivity(Intent(requireContext(), PlayerWebVideoActivity::class.java)
            .putExtra("VideoName", item.title)
            .putExtra("VideoUrl", urlOf(item))
            .putExtra("PlayOriginalUrl", true))
    }

    /**
     * Nothing happens if the host is not a BaseActivity; the file extension comes from the item's
     * raw url, e.g. title 'Show', subtitle 'Ep1' and url 'a/b.mp3' give 'Show Ep1.mp3'.
     */
    override fun onTitleClick(item: MediaListItem) {
        // 同一条目的各集标题相同，以标题加副标题（集名）区分文件
        val name = "${item.title} ${item.subTitle}".trim()
        (activity as? BaseActivity)?.downloadFile(urlOf(item), "$name.${File(item.url).extension}")
    }

    companion object {
        /**
         * Arguments are kept across fragment recreation, unlike constructor parameters.
         */
        fun newInstance(tab: Int) = TabFragmentForMedia().apply { arguments = Bundle().apply { putInt("tab", tab) } }
    }
}
