/*
 * Shows the bookmarks read from the app database in a RecyclerView and lets the user select
 * several of them and delete them. The adapter reports when selection mode starts or ends, which
 * shows or hides the edit menu group. The delete action gathers the selected ids and opens a
 * confirmation dialog, whose callback removes the selected rows and hides the group again. Clicks
 * and selection counts go to the host activity, which must implement
 * OnBookmarkInteractionListener.
 */
package org.dravenex.szmj.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.media.Bookmark
import app.util.ui.showToast
import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.adapter.BookmarkRecyclerViewAdapter
import org.dravenex.szmj.databinding.FragmentBookmarkListBinding
import org.dravenex.szmj.ui.dialogs.DeleteBookmarksDialog

/**
 * A fragment representing a list of Items.
 */
class BookmarksFragment : Fragment(),
    BookmarkRecyclerViewAdapter.OnSelectionModeListener,
    DeleteBookmarksDialog.OnDeleteListener {
    /**
     * Set only when the context passed to onAttach is an Activity, otherwise it stays null.
     */
    private var activity: Activity? = null

    private lateinit var path: String
    private var listener: OnBookmarkInteractionListener? = null
    private var bookmarks: MutableList<Bookmark> = mutableListOf()
    lateinit var bookmarkRecyclerViewAdapter: BookmarkRecyclerViewAdapter
    private var menu: Menu? = null
    private lateinit var binding: FragmentBookmarkListBinding
    private val TAG: String = "BookmarksFragment"

    /**
     * 宿主 activity 必须实现的接口
     */
    interface OnBookmarkInteractionListener {
        fun onBookmarkSelectionChanged(selectionMode: Boolean, count: Int)
        fun onBookmarkClicked(bookmark: Bookmark)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Activity) {
            this.activity = context
        }
        if (context is OnBookmarkInteractionListener) {
            listener = context
        } else {
            // Throwing here stops a host without the callbacks from attaching, so listener is
            // non-null from onAttach until onDetach.
            throw RuntimeException(
                "$context must implement OnBookmarkInteractionListener"
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // A missing or empty "path" argument shows a toast and skips loading, which leaves the
        // list empty.
        path = arguments?.getString("path") ?: ""
        if (path.isEmpty()) {
            getActivity()?.showToast("参数错误")
            return
        }
        // Copied into a mutable list before onViewCreated builds the adapter on it.
        bookmarks = MyApp.dbHandler.getBookmarks().toMutableList()

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_bookmark_edit, menu)
        this.menu = menu
        // The edit group starts hidden and is shown only while the adapter is in selection mode.
        menu.setGroupVisible(R.id.group_edit, false)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentBookmarkListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_delete) {
            // Copies the ids in the order the selection iterates, so selected bookmarks with ids
            // 4, 7 and 9 give [4, 7, 9].
            val ids = IntArray(bookmarkRecyclerViewAdapter.selectedBookmarks.size)
            var i = 0
            for (bk in bookmarkRecyclerViewAdapter.selectedBookmarks) {
                ids[i++] = bk.id
            }
            showDeleteDialog(ids)
            true

        } else super.onOptionsItemSelected(item)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opts in to the options menu callbacks, which then run onCreateOptionsMenu and store
        // menu.
        setHasOptionsMenu(true)
        // The adapter is built only here, so addBookmark, removeBookmark and clearSelection must
        // not be called before the view exists.
        bookmarkRecyclerViewAdapter = BookmarkRecyclerViewAdapter(requireContext(), bookmarks, listener)
        bookmarkRecyclerViewAdapter.selectionListener = this
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = bookmarkRecyclerViewAdapter
    }

    override fun onSelectionModeChanged(isSelectionMode: Boolean) {
        setEditMenuVisible(isSelectionMode)
    }

    override fun onBookmarksDeleted(bookmarkIDs: IntArray) {
        // Removes the adapter's selected rows, and the ids passed in are not read here.
        bookmarkRecyclerViewAdapter.deleteSelected()
        menu?.setGroupVisible(R.id.group_edit, false)
    }


    fun addBookmark(item: Bookmark) {
        bookmarkRecyclerViewAdapter.data.add(item)
        // Redraws the whole list because the position of the change is not tracked.
        bookmarkRecyclerViewAdapter.notifyDataSetChanged()
    }

    fun clearSelection() {
        bookmarkRecyclerViewAdapter.exitSelectionMode()
    }

    fun removeBookmark(item: Bookmark) {
        bookmarkRecyclerViewAdapter.data.remove(item)
        bookmarkRecyclerViewAdapter.notifyDataSetChanged()
    }

    fun showDeleteDialog(bookmarkIDs: IntArray) {
        val dialog = DeleteBookmarksDialog.newInstance(bookmarkIDs)
        dialog.setListener(this)
        dialog.show(
            requireActivity().supportFragmentManager,
            "BookmarksDeleteDialog"
        )
    }

    /**
     * Does nothing before onCreateOptionsMenu has run.
     */
    fun setEditMenuVisible(visible: Boolean) {
        menu?.setGroupVisible(R.id.group_edit, visible)
    }

    companion object {

        /**
         * 构造一个 fragment 实例
         *
         * @param path 路径
         * @return 实例
         */
        fun newInstance(path: String): BookmarksFragment {
            // Stores the path in the arguments bundle, and onCreate reads it back under the same
            // key.
            val fragment = BookmarksFragment()
            val args = Bundle()
            args.putString("path", path)
            fragment.arguments = args
            return fragment
        }
    }
}
