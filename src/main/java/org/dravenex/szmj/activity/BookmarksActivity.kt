/*
 * Hosts a bookmark list and lets the user open a bookmark in a web view on top of it. onCreate
 * requires a non-empty "path" extra, then adds a BookmarksFragment once under a tag. Clicking a
 * bookmark replaces the list with a WebViewFragment on the back stack, and that fragment's
 * add/remove callbacks are forwarded to the list found by the tag. Back presses either leave
 * selection mode or, outside it, let a topmost WebViewFragment consume them first.
 */
package org.dravenex.szmj.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentTransaction
import app.media.Bookmark
import org.s401.szmj.R
import org.dravenex.szmj.databinding.ActivityBookmarksBinding
import org.dravenex.szmj.fragment.BookmarksFragment
import org.dravenex.szmj.fragment.WebViewFragment
import app.util.ui.showToast

class BookmarksActivity : SimpleBaseActivity(),
    BookmarksFragment.OnBookmarkInteractionListener {
    /**
     * Mirrors the list's selection state; set by onBookmarkSelectionChanged and turned off by
     * onBackPressed.
     */
    private var selectionMode: Boolean = false
    private val bookmarkListTag = "BookMarkList"
    private lateinit var webViewFragment: WebViewFragment
    private lateinit var binding: ActivityBookmarksBinding
    private lateinit var path: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBookmarksBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // validateArguments has already called finish() on failure; returning here keeps the
        // fragment from being added.
        if (!validateArguments()) return

        setupActionBar()
        addBookmarksFragment(savedInstanceState)
    }

    private fun validateArguments(): Boolean {
        path = intent.extras?.getString("path") ?: ""
        if (path.isEmpty()) {
            showToast("参数错误！")
            finish()
            return false
        }
        return true
    }

    private fun setupActionBar() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.title = "书签"
        }
        window.statusBarColor = ResourcesCompat.getColor(
            resources,
            R.color.colorPrimary,
            theme
        )
    }

    private fun addBookmarksFragment(savedInstanceState: Bundle?) {
        // On recreation the fragment manager restores the existing list, so adding it again would
        // make a duplicate.
        if (savedInstanceState != null) return

        val bookmarksFragment = BookmarksFragment.newInstance(path).apply {
            arguments = intent.extras
        }

        supportFragmentManager.beginTransaction().apply {
            add(R.id.fragment_container_bookmark, bookmarksFragment, bookmarkListTag)
        }.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (!selectionMode) {
            val fragmentStack = supportFragmentManager.fragments
            val currentFragment = fragmentStack[fragmentStack.size - 1]

            if (currentFragment is WebViewFragment) {
                when {
                    // The two handlers are tried in this order, and a true from either consumes
                    // the press; only if both decline does the activity's default back handling
                    // run.
                    currentFragment.handleVideoBackPressed() -> return
                    currentFragment.handleBackPressed() -> return
                }
            }
            super.onBackPressed()
            return
        }

        // Reached only in selection mode, so this always sets the flag to false, then clears the
        // list's selection, hides the edit menu and restores the plain title.
        selectionMode = !selectionMode
        // Looked up by tag, so this also works after recreation.
        (supportFragmentManager.findFragmentByTag(bookmarkListTag) as BookmarksFragment?)?.apply {
            clearSelection()
            setEditMenuVisible(selectionMode)
        }
        updateTitle(selectionMode, 0)
    }

    override fun onBookmarkSelectionChanged(selectionMode: Boolean, count: Int) {
        this.selectionMode = selectionMode
        updateTitle(selectionMode, count)
    }

    private fun updateTitle(selectionMode: Boolean, count: Int) {
        title = if (selectionMode) {
            // For example, a count of 3 gives "已选择3个书签".
            String.format("已选择%d个书签", count)
        } else {
            "书签"
        }
    }

    override fun onBookmarkClicked(bookmark: Bookmark) {
        supportFragmentManager.beginTransaction().apply {
            webViewFragment = WebViewFragment.newInstance(
                bookmark.pageID,
                bookmark.id.toLong(),
                bookmark.category
            ).apply {
                // Keeps the list in sync with changes made in the web view: "add" and "remove"
                // update it, other actions are ignored, and nothing happens if the list fragment
                // isn't found.
                setBookmarkListener(object : WebViewFragment.OnBookmarkChangedListener {
                    override fun onBookmarkChanged(bookmark: Bookmark, action: String) {
                        (supportFragmentManager.findFragmentByTag(bookmarkListTag) as BookmarksFragment?)?.apply {
                            when (action) {
                                "add" -> addBookmark(bookmark)
                                "remove" -> removeBookmark(bookmark)
                            }
                        }
                    }
                })
            }

            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            replace(R.id.fragment_container_bookmark, webViewFragment)
            // Lets a back press that the web view's handlers decline return to the list.
            addToBackStack(null)
        }.commit()
    }
}
