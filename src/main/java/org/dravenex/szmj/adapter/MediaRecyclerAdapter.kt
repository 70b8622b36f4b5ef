/*
 * Shows a flat list of media entries as category header rows or common rows with a title, a
 * subtitle and an optional thumbnail, and passes clicks on to a FragmentCallback. setItems
 * replaces the contents, and addItems fills mediaItems and viewTypes together, so each adapter
 * position reads its item and its row kind at the same index. getItemViewType returns the enum
 * ordinal, and onCreateViewHolder compares it with the category ordinal to pick a binding. Row
 * clicks report a position from toDataIndex, which leaves out the category rows before it.
 */
package org.dravenex.szmj.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.catalog.CatalogRepository
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import app.media.MediaListItem
import app.util.web.ResultLabels
import app.util2.Logger
import app.util2.PageUrlUtils
import app.util2.PathUtils
import app.viewtype.VIEW_HOLDER_TYPE
import app.viewtype.VIEW_HOLDER_TYPE.VIEW_HOLDER_TYPE_CATEGORY
import app.viewtype.VIEW_HOLDER_TYPE.VIEW_HOLDER_TYPE_COMMON
import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.activity.MainActivity
import org.dravenex.szmj.databinding.ItemZxysCategoryBinding
import org.dravenex.szmj.databinding.ItemZxysCommonBinding

class MediaRecyclerAdapter(
    private val context: Context,
    private val fragmentCallBack: FragmentCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kept parallel to viewTypes: only setItems and addItems change the two lists, always
     * together, so their sizes match and getItemCount can read viewTypes alone.
     */
    private val mediaItems = ArrayList<MediaListItem>()
    private val viewTypes = ArrayList<VIEW_HOLDER_TYPE>()

    class MyViewHolderCommon(val binding: ItemZxysCommonBinding) : RecyclerView.ViewHolder(binding.root)
    class MyViewHolderCategory(val binding: ItemZxysCategoryBinding) : RecyclerView.ViewHolder(binding.root)


    /**
     * Returns the ordinal of the stored type; onCreateViewHolder turns the category ordinal into a
     * category holder and every other value into a common holder.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypes[position].ordinal
    }


    override fun getItemCount(): Int {
        return viewTypes.size
    }


    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MyViewHolderCategory -> holder.let {
                val bean = mediaItems[position]

                // The header shows a square glyph followed by the localized keyWord.
                it.binding.tvCategory.text = "\u25A0 ${ResultLabels.localize(bean.keyWord)}"
                // The larger text size is applied only while MainActivity.isLargeScreen is set.
                if (MainActivity.isLargeScreen) {
                    it.binding.tvCategory.textSize = 27.5f
                }
            }

            is MyViewHolderCommon -> holder.let {
                val bean = mediaItems[position]
                it.binding.tvTitle.text = ResultLabels.localize(bean.title)
                it.binding.tvSubTitle.text = ResultLabels.localize(bean.subTitle)

                // Holders are recycled, so visibility is set in both branches to clear whatever
                // state the previous item left on this view.
                if (bean.image.isEmpty()) {
                    it.binding.ivPicture.visibility = View.GONE
                } else {
                    it.binding.ivPicture.visibility = View.VISIBLE

                    val pathRecord = CatalogRepository.pathRecord
                    val url = pathRecord?.url
                    // When CatalogRepository.pathRecord or its url is null, no image request is
                    // made for this row.
                    if (url != null) {
                        // Images starting with "http" (which also covers "https") are used as
                        // given; any other value is resolved by PageUrlUtils.getUsableUrl against
                        // the encoded pathRecord url.
                        val absoluteUrl = if (bean.image.startsWith("http")) {
                            bean.image
                        } else {
                            PageUrlUtils.getUsableUrl(path = PathUtils.encodeData(url), url = bean.image)
                        }

                        Logger.log("MediaRecyclerAdapter's imageUrl[${bean.title}] = $absoluteUrl")

                        // The request is tied to the application context rather than to this view.
                        // The placeholder drawable shows until the image arrives, which then fades
                        // in.
                        Glide.with(MyApp.appContext)
                            .load(absoluteUrl)
                            .apply(RequestOptions().placeholder(R.drawable.loctuses_ss))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(it.binding.ivPicture)
                    }
                }

                if (MainActivity.isLargeScreen) {
                    it.binding.tvTitle.textSize = 21.5f
                    it.binding.tvSubTitle.textSize = 17.5f

                    val imageView = it.binding.ivPicture
                    val lp = imageView.layoutParams
                    // Layout params are in pixels, so MainActivity.thumbnailHeight and
                    // MainActivity.thumbnailWidth are used as pixel sizes here.
                    lp.height = MainActivity.thumbnailHeight
                    lp.width = MainActivity.thumbnailWidth

                    imageView.layoutParams = lp
                }

                // The row click reports toDataIndex(position), not the raw position. For example,
                // with rows [category, common, common, category, common], position 4 has two
                // category rows before it and reports 4 − 2 = 2. The download icon reports only
                // the item.
                holder.itemView.setOnClickListener { v -> fragmentCallBack.onItemClick(toDataIndex(position), mediaItems[position]) }
                it.binding.ivDownload.setOnClickListener { v -> fragmentCallBack.onTitleClick(mediaItems[position]) }
            }

            else -> {}
        }
    }


    /**
     * Any view type other than the category ordinal, including unexpected ones, gets a common
     * holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_HOLDER_TYPE_CATEGORY.ordinal) {
            MyViewHolderCategory(ItemZxysCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            MyViewHolderCommon(ItemZxysCommonBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }


    // Converts an adapter position into an index that skips the category rows before it.
    fun toDataIndex(index: Int): Int {
        // Only rows strictly before index are counted. The work grows with the position, and an
        // index larger than viewTypes.size throws when viewTypes[i] is read.
        var countCategory = 0
        for (i in 0..<index) {
            if (viewTypes[i] == VIEW_HOLDER_TYPE_CATEGORY) {
                countCategory++
            }
        }

        return index - countCategory
    }


    /**
     * A null or empty list leaves the adapter empty. notifyDataSetChanged runs in every case, so
     * the whole list redraws.
     */
    fun setItems(items: List<MediaListItem>?) {
        mediaItems.clear()
        viewTypes.clear()

        if (items != null && items.isNotEmpty()) {
            addItems(items)
        }
        notifyDataSetChanged()
    }


    /**
     * Items are appended in input order. Any type other than VIEW_HOLDER_TYPE_CATEGORY is stored
     * as VIEW_HOLDER_TYPE_COMMON, so it is shown as a common row.
     */
    private fun addItems(items: List<MediaListItem>) {
        var item: MediaListItem
        val count = items.size
        var i = 0

        while (i < count) {
            item = items[i]

            viewTypes.add(if (item.type == VIEW_HOLDER_TYPE_CATEGORY) {
                VIEW_HOLDER_TYPE_CATEGORY
            } else {
                VIEW_HOLDER_TYPE_COMMON
            })

            mediaItems.add(item)
            i++
        }
    }


    /**
     * onItemClick gets the index that skips category rows, plus the item; onTitleClick is fired by
     * the download icon.
     */
    interface FragmentCallback {
        fun onItemClick(position: Int, item: MediaListItem)
        fun onTitleClick(item: MediaListItem)
    }


    companion object {
        private const val TAG = "MediaRecyclerAdapter"
    }
}
