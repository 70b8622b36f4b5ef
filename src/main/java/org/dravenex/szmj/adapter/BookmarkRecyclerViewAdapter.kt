/*
 * RecyclerView adapter that lists bookmarks, each with a category label, a formatted date, a
 * description and a per-row delete button. A long press enters selection mode, where taps toggle
 * rows in selectedBookmarks; outside that mode, taps go to the listener. State lives in
 * selectionMode and selectedBookmarks. toggleSelection restyles one holder in place, while the
 * long press, exitSelectionMode, deleteSelected and deleteBookmark rebind every row with
 * notifyDataSetChanged. Only the per-row delete removes a bookmark from the database;
 * deleteSelected changes the in-memory list alone.
 */
package org.dravenex.szmj.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import app.media.Bookmark
import app.storage.DatabaseHelper
import app.util2.DateUtils
import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.databinding.ItemBookmarkBinding
import org.dravenex.szmj.fragment.BookmarksFragment

/**
 * The adapter removes items from the list it was given rather than from a copy, so whoever holds
 * that list sees the deletions.
 */
class BookmarkRecyclerViewAdapter(
    private val context: Context,
    val data: MutableList<Bookmark>,
    private val listener: BookmarksFragment.OnBookmarkInteractionListener?
) : RecyclerView.Adapter<BookmarkRecyclerViewAdapter.ViewHolder>() {
    private val tag = "BookmarkAdapter"

    inner class ViewHolder(val binding: ItemBookmarkBinding) : RecyclerView.ViewHolder(binding.root)

    private var selectionMode = false
    /**
     * contains and remove on this list rely on Bookmark's equals, so two equal bookmarks count as
     * one selection.
     */
    val selectedBookmarks = mutableListOf<Bookmark>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemBookmarkBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bookmark = data[position]
        holder.binding.tvTitle.text = bookmark.title
        holder.binding.tvCategory.text = getCategoryName(bookmark.category)
        // The date and the description are separated by a full-width space.
        holder.binding.tvDescription.text = "${DateUtils.formatDate(bookmark.createdDate, DateUtils.dateDashSdf)}　${bookmark.description}"
        holder.binding.ibDeleteBookmark.setBackgroundColor(getBackgroundColor())
        holder.binding.ivIcon.setBackgroundResource(R.color.icon_background_pink)
        // Each bind resets the unselected look because holders are recycled, then gives a selected
        // row its selected styling again.
        holder.binding.ivCheckIcon.visibility = View.INVISIBLE
        // 删除按钮点击事件处理
        holder.binding.ibDeleteBookmark.setOnClickListener { view -> deleteBookmark(bookmark, this, view) }

        // The theme colour is set first, and the selected branch below may replace it with the
        // selected background resource.
        holder.itemView.setBackgroundColor(getBackgroundColor())
        if (selectedBookmarks.contains(bookmark)) {
            holder.itemView.setBackgroundResource(R.color.item_background_light)
            holder.binding.ibDeleteBookmark.setBackgroundResource(R.color.item_background_light_gray)
            holder.binding.ivIcon.setBackgroundResource(R.color.item_background_gray)
            holder.binding.ivCheckIcon.visibility = View.VISIBLE
        }

        // 设置事件监听器
        holder.itemView.setOnClickListener { onItemClick(bookmark, holder, position) }
        holder.itemView.setOnLongClickListener { onItemLongClick(holder, position) }
    }

    @ColorInt
    private fun getBackgroundColor(): Int {
        // The literal is only the fallback used when the theme gives no colorBackground; the
        // TypedArray must be recycled after it is read.
        var backgroundColor = 0xFFFAFAFA.toInt()
        val typedArray = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        backgroundColor = typedArray.getColor(0, backgroundColor)
        typedArray.recycle()
        return backgroundColor
    }

    private fun getCategoryName(category: Int?): String {
        // Maps a stored category code to a fixed display label; a null or unlisted code, such as
        // 12, falls to the else label.
        return when (category) {
            7 -> "明慧网"
            9 -> "法轮大法网"
            15 -> "神韵艺术团"
            81 -> "新唐人节目表"
            14 -> "神州明见"
            1 -> "动态网"
            2 -> "大纪元"
            10 -> "大纪元退党网站"
            5 -> "新纪元周刊"
            3 -> "新唐人"
            11 -> "无界"
            6 -> "希望之声"
            8 -> "正见网"
            4 -> "看中国"
            69 -> "明见网"

            else -> "未设定"
        }
    }

    override fun getItemCount() = data.size

    /**
     * 点击条目：选择模式下切换选中状态，否则通知监听器
     */
    private fun onItemClick(
        bookmark: Bookmark,
        holder: ViewHolder,
        position: Int
    ) {
        if (!selectionMode) {
            listener?.onBookmarkClicked(bookmark)
        } else {
            toggleSelection(holder, position)
        }
    }

    fun toggleSelection(holder: ViewHolder, position: Int) {
        // The bookmark is read from data by position, so the position must still be valid in data
        // when this runs.
        val bookmark = data[position]
        if (selectedBookmarks.contains(bookmark)) {
            selectedBookmarks.remove(bookmark)
            holder.itemView.setBackgroundColor(getBackgroundColor())
            holder.binding.ibDeleteBookmark.setBackgroundColor(getBackgroundColor())
            holder.binding.ivIcon.setBackgroundResource(R.color.icon_background_pink)
            holder.binding.ivCheckIcon.visibility = View.INVISIBLE
        } else {
            selectedBookmarks.add(bookmark)
            holder.itemView.setBackgroundResource(R.color.item_background_light)
            holder.binding.ibDeleteBookmark.setBackgroundResource(R.color.item_background_light_gray)
            holder.binding.ivIcon.setBackgroundResource(R.color.item_background_gray)
            holder.binding.ivCheckIcon.visibility = View.VISIBLE
        }
        // The listener gets the current mode and count; after the first long press, for example,
        // that is (true, 1).
        listener?.onBookmarkSelectionChanged(selectionMode, selectedBookmarks.size)
    }

    private fun onItemLongClick(
        holder: ViewHolder,
        position: Int
    ): Boolean {
        // A long press always starts a fresh selection holding only this row; every row is
        // rebound so an earlier selection loses its styling. Returning true consumes the event, so
        // no click follows.
        selectionMode = true
        // Because of the clear, the toggle below always takes its add branch.
        selectedBookmarks.clear()
        notifyDataSetChanged()
        toggleSelection(holder, position)
        // selectionListener hears only about entering the mode; exitSelectionMode and
        // deleteSelected set the mode to false without calling it.
        selectionListener?.onSelectionModeChanged(selectionMode)
        return true
    }

    interface OnSelectionModeListener {
        fun onSelectionModeChanged(isSelectionMode: Boolean)
    }

    var selectionListener: OnSelectionModeListener? = null
    /**
     * Neither listener is notified here, unlike deleteSelected, which reports (false, 0).
     */
    fun exitSelectionMode() {
        selectionMode = false
        selectedBookmarks.clear()
        notifyDataSetChanged()
    }

    fun deleteSelected() {
        // Removes every item equal to a selected one from the list only; no database call is made
        // here.
        data.removeAll(selectedBookmarks)

        selectionMode = false
        selectedBookmarks.clear()
        // This is reported after clearing, so the listener always receives (false, 0).
        listener?.onBookmarkSelectionChanged(selectionMode, selectedBookmarks.size)
        notifyDataSetChanged()
    }

    /**
     * 删除书签
     */
    private fun deleteBookmark(bookmark: Bookmark, adapter: BookmarkRecyclerViewAdapter, view: View) {
        // The row is deleted from the database by id before the list changes; when called from a
        // bind, the adapter argument is this same adapter.
        MyApp.dbHandler.deleteById(DatabaseHelper.TableType.BOOKMARK, bookmark.id)

        adapter.data.remove(bookmark)
        // The bookmark is also dropped from the selection so that a later deleteSelected no longer
        // counts it.
        selectedBookmarks.remove(bookmark)

        notifyDataSetChanged()

    }
}
