/*
 * Shows a single TabFragmentForMedia in its content area once validateArguments confirms that
 * CatalogRepository has categories. initData hides the loading panel and colours the status bar.
 * On first creation only, it also adds the fragment. Memory callbacks clear or trim Glide's cache,
 * and the up button shows an exit status before finishing.
 */
package org.dravenex.szmj.activity

import android.content.ComponentCallbacks2
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.res.ResourcesCompat
import app.catalog.CatalogRepository
import com.bumptech.glide.Glide
import download.event.BaseDownloadEvent
import org.s401.szmj.R
import org.dravenex.szmj.databinding.ActivityZxyyBinding
import org.dravenex.szmj.fragment.TabFragmentForMedia
import org.dravenex.szmj.notification.ui.base.BaseActivity
import app.util.ui.showStatus

class ZxyyActivity : BaseActivity(),
    TabFragmentForMedia.OnGetArticleListListener {
    private lateinit var binding: ActivityZxyyBinding
    private lateinit var videoTabFragment: TabFragmentForMedia

    override fun getContentView(): View {
        binding = ActivityZxyyBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun validateArguments(): Boolean {
        if (!CatalogRepository.hasCategories()) {
            // With no categories, result code 6 is set for the caller before false is returned.
            setResult(6)
            return false
        }
        return true
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Low memory empties Glide's memory cache.
        Glide.get(this@ZxyyActivity).clearMemory()
    }

    private val tag = "ZxyyActivity"

    override fun initData(savedInstanceState: Bundle?) {
        window.statusBarColor = ResourcesCompat.getColor(resources, R.color.colorPrimary, theme)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // State 1 hides the panel and clears its text, so the empty message passed here is never
        // shown.
        postLoadingState(1, "")
        // After recreation the FragmentManager restores the fragment itself, so no new transaction
        // runs and videoTabFragment is assigned only on first creation.
        if (savedInstanceState != null) return
        videoTabFragment = TabFragmentForMedia.newInstance(0)

        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.content, videoTabFragment)
            it.commit()
        }
    }

    /**
     * Show/hide the loading/status panel on the UI thread:
     * state 0 shows it with [message], state 1 hides it.
     */
    private fun postLoadingState(state: Int, message: String) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so this method can be called from any thread.
        runOnUiThread {
            val container = binding.incLoading.container
            val label = binding.incLoading.messageView

            // Any state other than 0 or 1 leaves the panel as it was.
            when (state) {
                0 -> {
                    container.visibility = View.VISIBLE
                    label.text = message
                }
                1 -> {
                    container.visibility = View.GONE
                    label.text = ""
                }
            }
        }
    }

    override fun refreshUi() {
    }

    override fun onAfterCreate() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                showStatus("正在退出...", false)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // When the UI is hidden the whole memory cache is dropped, and every level, that one
        // included, is also passed to Glide's trimMemory.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) Glide.get(this).clearMemory()
        Glide.get(this).trimMemory(level)
    }

    /**
     * Download events are ignored by this screen.
     */
    override fun onDownloadUpdate(event: BaseDownloadEvent) {}
}
