/*
 * Shows a dialog with nine QR-code slots whose codes are built from a path record fetched for the
 * QR usage scene, and which can be shared or opened on tap. Opening the view first collects the
 * slot views into ordered lists. A coroutine then fetches the path off the main thread; with no
 * usable path, a notice dialog closes the fragment. Otherwise the URL is forced to plain http and
 * handed to slots one to eight, built at once, and to slot nine, which resolves its address over
 * the network and falls back to a preset link on failure. Each finished slot bumps a shared atomic
 * counter, and refresh is re-enabled only when it reads nine.
 */
package org.dravenex.szmj.fragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.bridge.PathManager
import app.bridge.PathRecord
import app.bridge.UsageScene
import app.util.ui.showNoticeDialog
import app.util.ui.showToast
import app.util2.Logger
import extensions.fromHtml
import app.util.file.FileUtils
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.activity.WebActivity
import org.dravenex.szmj.databinding.FragmentQrcodeBinding
import utils.HttpUtils
import utils.LinkUtils
import utils.QrcodeUtils
import utils.UrlUtils

/**
 * Dialog fragment holding the nine slots; views are bound in onCreateView, so the binding must not
 * be touched before then.
 */
class QrcodeFragment : DialogFragment() {
    private lateinit var binding: FragmentQrcodeBinding
    /**
     * Constant string used in three ways: as the second argument to buildBaseUrl for slots one to
     * seven, as the first entry of a share list when a link does not decode to http, and decoded
     * for slot eight's media link.
     */
    private val token = "8b09b4ce57519f8a0208d0abe4ccc24b0181e349"
    /**
     * Latest path record from getCheckedFanYm, overwritten on every reload; null means no path was
     * usable.
     */
    private var checkedFanYm: PathRecord? = null
    private var currentLink = ""

    /**
     * Counts completed slots for the current load; checkAllDone compares it with nine, and the
     * refresh handler sets it back to zero before reloading.
     */
    private val finishedCount = AtomicInteger(0)

    /**
     * The four lists below are filled in slot order by initViews, so slot n lives at position n -
     * 1, which loadQrcodeImage relies on.
     */
    private val textViews = mutableListOf<TextView>()
    private val imageViews = mutableListOf<ImageView>()
    private val progressBars = mutableListOf<ProgressBar>()
    private val buttons = mutableListOf<Button>()

    companion object {
        fun newInstance(): QrcodeFragment {
            return QrcodeFragment()
        }
    }

    /**
     * Applies the app's dialog style before the dialog is created, which is why it sits in
     * onCreate rather than later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialogFragmentStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the dialog fragment attaches the returned root itself.
        binding = FragmentQrcodeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must run before reload, since the fallback path in loadQrcodeImage reads the
        // view lists.
        initViews()
        reload()
    }

    private fun initViews() {
        // The tip text is HTML, so fromHtml turns the font tag and line breaks into styled text.
        binding.tvShareTips.text = fromHtml("<font color=#0000FF>分享二维码及连接的方法：</font><br>· 点击图片：分享二维码；<br>· 点击连接：打开连接；")
        binding.tvQcTitle.text = fromHtml("<font color=#0000FF>二维码及连接：</font>")

        // Refresh clears the drawables, because every slot skips rebuilding when its image view
        // still has a drawable.
        binding.btnRefresh.setOnClickListener {
            binding.btnRefresh.isEnabled = false
            resetViews()
            // Removes the qrcode folder under the app's files directory so the next load starts
            // without those files.
            FileUtils.deletePath(MyApp.appContext.filesDir.absolutePath + File.separator + "qrcode")
            // The counter must be zeroed before reload, or the nine new completions would never
            // land exactly on nine.
            finishedCount.set(0)
            // The 500 ms delay posts the toast and reload after the reset views have been drawn.
            it.postDelayed({
                activity?.showToast("正在刷新，请稍候...", false)
                reload()
            }, 500L)
        }

        // The button starts disabled and only checkAllDone turns it back on, so a second load
        // cannot begin while one is running.
        binding.btnRefresh.isEnabled = false

        // textViews
        textViews.addAll(listOf(
            binding.tvQc1, binding.tvQc2, binding.tvQc3, binding.tvQc4, binding.tvQc5,
            binding.tvQc6, binding.tvQc7, binding.tvQc8, binding.tvQc9
        ))

        // imageViews
        imageViews.addAll(listOf(
            binding.ivQc1, binding.ivQc2, binding.ivQc3, binding.ivQc4, binding.ivQc5,
            binding.ivQc6, binding.ivQc7, binding.ivQc8, binding.ivQc9
        ))

        // progressBars
        progressBars.addAll(listOf(
            binding.pbQc1, binding.pbQc2, binding.pbQc3, binding.pbQc4, binding.pbQc5,
            binding.pbQc6, binding.pbQc7, binding.pbQc8, binding.pbQc9
        ))

        // buttons
        buttons.addAll(listOf(
            binding.btnQcInfo1, binding.btnQcInfo2, binding.btnQcInfo3, binding.btnQcInfo4, binding.btnQcInfo5,
            binding.btnQcInfo6, binding.btnQcInfo7, binding.btnQcInfo8, binding.btnQcInfo9
        ))
    }

    private fun reload() {
        createQrcodes()
    }

    /**
     * Runs the path lookup on the IO dispatcher and returns null both when no path exists and when
     * its source name equals PathManager.STOP.
     */
    private suspend fun getCheckedFanYm(): PathRecord? = withContext(Dispatchers.IO) {
        PathManager.getInstance().fetchPath(UsageScene.FOR_QRCODE)?.takeIf { it.pathSourceName != PathManager.STOP }
    }

    private fun createQrcodes() {
        // Launched in lifecycleScope, so the lookup is cancelled if the fragment is destroyed
        // first.
        lifecycleScope.launch {
            checkedFanYm = getCheckedFanYm()
            if (checkedFanYm == null) {
                // With no path, the dialog's positive action closes this fragment with
                // dismissAllowingStateLoss, which still works after state has been saved.
                activity?.let { it.showNoticeDialog(
                    message = "暂未找到合适二维码的通道，请过几分钟左右再尝试。",
                    onPositive = { dismissAllowingStateLoss() }
                ) }
            } else {
                // The non-null assertion holds because the else branch runs only after the null
                // check on the same field.
                val url = normalizeHttp(checkedFanYm!!.url)
                Logger.d(" WE USE : " + url)
                showQrcodes(url)
            }
        }
    }

    private fun normalizeHttp(url: String): String =
        when {
            url.startsWith("http://") -> url
            url.startsWith("https://") -> url.replace("https://", "http://")
            else -> "http://$url"
        }

    /**
     * Called once per slot that ends up showing an image, or that already had one.
     */
    private fun markQrcodeDone() {
        finishedCount.addAndGet(1)
        checkAllDone()
    }

    private fun checkAllDone() {
        // The check uses exact equality, so the toast and re-enabling happen only on the
        // completion that makes the count nine.
        if (finishedCount.get() == 9) {
            activity?.showToast("任务完成！")
            binding.btnRefresh.isEnabled = true
        }
    }

    /**
     * False for null, for an empty list, or for a list holding any empty string.
     */
    private fun hasValidLinks(links: List<String>?): Boolean =
        !links.isNullOrEmpty() && !links.contains("")

    /**
     * Slot nine resolves its final address over the network in its own coroutine, so it finishes
     * after slots one to eight.
     */
    private fun createQrcodeForImageView9(url: String) {
        lifecycleScope.launch {
            // An existing drawable means the slot is already filled, so it only counts as done.
            if (binding.ivQc9.drawable != null) return@launch markQrcodeDone()

            if (url.isEmpty()) {
                stopCreateQrcode(9)
                return@launch
            }

            // Builds the query URL on the path's host; hostOf strips the path so both requests
            // target the same host.
            val qrLink = LinkUtils.hostOf(url) + "/v.php?api=geturl.github&random=on&action=shorturl&count=1"
            Logger.d("QrcodeFragment 9 link = " + qrLink)

            // Network work runs on IO; an empty page id sends the slot to the fallback image.
            val pageId = withContext(Dispatchers.IO) {
                UrlUtils.fetchPageId(LinkUtils.hostOf(url), qrLink)
            }
            Logger.d("QrcodeFragment 9 pageId = " + pageId)

            if (pageId.isEmpty()) {
                stopCreateQrcode(9)
                return@launch
            }

            val newLink = UrlUtils.buildLink(
                LinkUtils.hostOf(url) + "/" + pageId
            )
            Logger.d("QrcodeFragment 9 newLink = " + newLink)

            // Follows the built link with fetchLastLink, passing true and 10_000; an empty result
            // also ends in the fallback.
            val lastLink = withContext(Dispatchers.IO) {
                HttpUtils.fetchLastLink(newLink, true, 10_000)
            }

            if (lastLink.isEmpty()) {
                stopCreateQrcode(9)
                return@launch
            }

            Logger.d("QrcodeFragment 9 lastLink = " + lastLink)

            QrcodeUtils.showQrcode(lastLink, false, binding.ivQc9, "qr-9.jpg")

            // The share list holds the encoded final link, and its title comes from the button's
            // current text.
            val links = listOf(LinkUtils.encode(lastLink))
            val title = binding.btnQcInfo9.text.toString()

            // Tapping the image opens the share sheet with these two texts as subject and body,
            // while tapping the button opens the page in WebActivity.
            bindShare(0, binding.ivQc9, title, false, listOf("明真相 三退保平安！","祝您平安、幸福，有美好的明天！"), links)
            bindShare(1, binding.btnQcInfo9, title, true, emptyList(), links)

            binding.pbQc9.visibility = View.INVISIBLE
            binding.ivQc9.visibility = View.VISIBLE

            markQrcodeDone()
        }
    }

    /**
     * Hides labels and images and shows spinners for all nine slots; clearing drawables is what
     * lets every slot rebuild.
     */
    private fun resetViews() {
        for (tv in textViews) tv.visibility = View.INVISIBLE
        for (iv in imageViews) {
            iv.visibility = View.INVISIBLE
            iv.setImageDrawable(null)
        }
        for (pb in progressBars) pb.visibility = View.VISIBLE
    }

    /**
     * Failure path for a slot: logs the slot number and shows the fallback code in its place.
     */
    private fun stopCreateQrcode(index: Int) {
        Logger.d("stopCreateQrcode[$index]......")
        loadQrcodeImage(index)
    }

    /**
     * Slot index is one-based, so it is shifted by one to read the ordered view lists.
     */
    private fun loadQrcodeImage(index: Int) {
        val textView = textViews[index - 1]
        val imageView = imageViews[index - 1]
        val progressBar = progressBars[index - 1]
        val button = buttons[index - 1]

        // Nothing is drawn or counted if the image view already shows a code.
        if (imageView.drawable == null) {
            // The fallback address gets a random three-character query after "/?", so each load
            // yields a different URL.
            val url = LinkUtils.decode("a1befc6b9d5a246512009c4a7d023f8a4114c90ebcba9060330b4305db2a0969f08b66dc82d1af201ed9ed53b7853f5d9760268b7f01e0071f") +
                    "/?" + LinkUtils.randomString(3)
            QrcodeUtils.showQrcode(url, false, imageView, "qr-" + index + ".jpg")
            val links = listOf(LinkUtils.encode(url))
            // Renames the slot button so that the share and web titles match the fallback link.
            button.text = "广传平台"
            bindShare(0, imageView, button.text.toString(), false, listOf("轻松翻墙，了解真相！","与亲友一起分享翻墙的快乐吧！"), links)
            bindShare(1, button, button.text.toString(), true, emptyList(), links)
            progressBar.visibility = View.INVISIBLE
            imageView.visibility = View.VISIBLE
            textView.visibility = View.GONE
            markQrcodeDone()
        }
    }

    /**
     * Index 0 binds the view to the share sheet and index 1 to the web page; any other index binds
     * nothing.
     */
    private fun bindShare(
        index: Int,
        image: View,
        title: String,
        isAppShare: Boolean,
        content: List<String>,
        links: List<String>?
    ) {
        // A null or empty list leaves the view without a click listener.
        if (links.isNullOrEmpty()) return
        // Links that do not decode to an http address are prefixed with the token
        val link = if (LinkUtils.decode(links[0]).startsWith("http")) links else listOf(token, links[0])
        when (index) {
            0 -> image.setOnClickListener {
                showLinkDialog(this, links, content, link, it)
            }
            1 -> image.setOnClickListener {
                openWebPage(isAppShare, this, links, link, title, it)
            }
        }
    }

    /**
     * Shares the concatenated decoded text of at most the first three entries of link; content
     * needs at least two entries, which only the index 0 bindings supply.
     */
    private fun showLinkDialog(fragment: QrcodeFragment, links: List<String>?, content: List<String>, link: List<String>, view: View) {
        if (!fragment.hasValidLinks(links)) {
            fragment.activity?.showToast("连接已失效！")
            return
        }
        // The first content entry is used as the share subject and the second as its body.
        val subject = content[0]
        val body = content[1]
        val text = ((if (link.isNotEmpty()) LinkUtils.decode(link[0]) else "") +
                (if (link.size > 1) LinkUtils.decode(link[1]) else "") +
                (if (link.size > 2) LinkUtils.decode(link[2]) else ""))
        LinkUtils.share(fragment.requireContext(), subject, body, text, null)
    }

    /**
     * Only button bindings pass isAppShare true; for any other binding this returns without doing
     * anything.
     */
    private fun openWebPage(isAppShare: Boolean, fragment: QrcodeFragment, links: List<String>?, link: List<String>, title: String, view: View) {
        if (!isAppShare) return
        if (!fragment.hasValidLinks(links)) {
            fragment.activity?.showToast("连接已失效！")
            return
        }

        // 拼接非空连接
        val selectedUrl = link
            .filter { it.isNotEmpty() }
            .joinToString("") { LinkUtils.decode(it) }

        // Reached when every entry is empty or decodes to nothing.
        if (selectedUrl.isEmpty()) {
            fragment.activity?.showToast("连接为空，请检查！")
            return
        }

        // 把字符串转换为 ArrayList，便于传给 Intent
        val urlsArray = arrayListOf(LinkUtils.encode(selectedUrl))

        // WebActivity gets the slot title, with screen-on and the exit path check both turned off.
        val intent = Intent(fragment.requireContext(), WebActivity::class.java).apply {
            putExtra("EXTRA_TITLE", title)
            putExtra("EXTRA_KEEP_SCREEN_ON", false)
            putExtra("EXTRA_CHECK_PATH_BEFORE_EXIT", false)
            putStringArrayListExtra("EXTRA_URLS", urlsArray)
        }
        fragment.startActivity(intent)
    }

    /**
     * Slots one to eight are built in order on the caller's coroutine; slot nine is launched
     * separately and may finish later.
     */
    private fun showQrcodes(url: String) {
        listOf(1, 2, 3, 4, 5, 6, 7, 8).forEach { i ->
            createQrcode(i, url)
        }
        createQrcodeForImageView9(url)
    }

    /**
     * Each branch skips work if the image is already drawn, otherwise builds a link, draws its
     * code, binds both taps, swaps spinner for image and counts the slot.
     */
    private fun createQrcode(index: Int, url: String) {
        when (index) {
            1 -> {
                // Slots one to three also set their button text; slots four to eight keep the text
                // from the layout.
                if (binding.ivQc1.drawable != null) return markQrcodeDone()
                // The path URL and the token form a base, a decoded suffix is appended, and
                // buildLink is called with encrypt set to true.
                val link = UrlUtils.buildLink(LinkUtils.buildBaseUrl(url, token) + LinkUtils.decode("cf74f0dbd1a7b4777d1ad45b7000c03808"), encrypt = true)
                QrcodeUtils.showQrcode(link, false, binding.ivQc1, "qr-$index.jpg")
                val links = listOf(LinkUtils.encode(link))
                binding.btnQcInfo1.text = "动态网"
                bindShare(0, binding.ivQc1, binding.btnQcInfo1.text.toString(), false, listOf("听真相，得福报！","拥有美好未来！"), links)
                bindShare(1, binding.btnQcInfo1, binding.btnQcInfo1.text.toString(), true, emptyList(), links)
                binding.pbQc1.visibility = View.INVISIBLE
                binding.ivQc1.visibility = View.VISIBLE
                binding.tvQc1.visibility = View.GONE
                markQrcodeDone()
            }
            2 -> {
                if (binding.ivQc2.drawable != null) return markQrcodeDone()
                val link = UrlUtils.buildLink(LinkUtils.buildBaseUrl(url, token) + LinkUtils.decode("388986793d68c2fb10018fc1b5"), encrypt = true)
                QrcodeUtils.showQrcode(link, false, binding.ivQc2, "qr-$index.jpg")
                val links = listOf(LinkUtils.encode(link))
                binding.btnQcInfo2.text = "明慧之窗"
                bindShare(0, binding.ivQc2, binding.btnQcInfo2.text.toString(), false, listOf("轻松翻墙，了解真相！","涤去旧尘，明慧醒觉，迎接美好未来！"), links)
                bindShare(1, binding.btnQcInfo2, binding.btnQcInfo2.text.toString(), true, emptyList(), links)
                binding.pbQc2.visibility = View.INVISIBLE
                binding.ivQc2.visibility = View.VISIBLE
                binding.tvQc2.visibility = View.GONE
                markQrcodeDone()
            }
            3 -> {
                if (binding.ivQc3.drawable != null) return markQrcodeDone()
                val link = UrlUtils.buildLink(LinkUtils.buildBaseUrl(url, token) + LinkUtils.decode("43ec2bd0ba02f0db249d0cba07014d4ed4"), encrypt = true)
                QrcodeUtils.showQrcode(link, false, binding.ivQc3, "qr-$index.jpg")
                val links = listOf(LinkUtils.encode(link))
                binding.btnQcInfo3.text = "无界"
                bindShare(0, binding.ivQc3, binding.btnQcInfo3.text.toString(), false, listOf("轻松翻墙，了解真相！","涤去旧尘，明慧醒觉，迎接美好未来！"), links)
                bindShare(1, binding.btnQcInfo3, binding.btnQcInfo3.text.toString(), true, emptyList(), links)
                binding.pbQc3.visibility = View.INVISIBLE
                binding.ivQc3.visibility = View.VISIBLE
                binding.tvQc3.visibility = View.GONE
                markQrcodeDone()
            }
            4 -> {
                if (binding.ivQc4.drawable != null) return markQrcodeDone()
                val link = UrlUtils.buildLink(LinkUtils.buildBaseUrl(url, token) + LinkUtils.decode("b30fb0507cbe171d1740056b67015ab847"), encrypt = true)
                QrcodeUtils.showQrcode(link, false, binding.ivQc4, "qr-$index.jpg")
                val links = listOf(LinkUtils.encode(link))
                bindShare(0, binding.ivQc4, binding.btnQcInfo4.text.toString(), false, listOf("分享真相程序，轻松来翻墙！","与亲友一起分享翻墙的快乐吧！"), links)
                bindShare(1, binding.btnQcInfo4, binding.btnQcInfo4.text.toString(), true, emptyList(), links)
                binding.pbQc4.visibility = View.INVISIBLE
                binding.ivQc4.visibility = View.VISIBLE
                binding.tvQc4.visibility = View.GONE
                markQrcodeDone()
            }
            5 -> {
                if (binding.ivQc5.drawable != null) return markQrcodeDone()
                val link = UrlUtils.buildLink(LinkUtils.buildBaseUrl(url, token) + LinkUtils.decode("8452de8771e054f588062c8b1f015fe308"), encrypt = true)
                QrcodeUtils.showQrcode(link, false, binding.ivQc5, "qr-$index.jpg")
                val links = listOf(LinkUtils.encode(link))
                bindShare(0, binding.ivQc5, binding.btnQcInfo5.text.toString(), false, listOf("分享真相程序，轻松来翻墙！","与亲友一起分享翻墙的快乐吧！"), links)
                bindShare(1, binding.btnQcInfo5, binding.btnQcInfo5.text.toString(), true, emptyList(), links)
                binding.pbQc5.visibility = View.INVISIBLE
                binding.ivQc5.visibility = View.VISIBLE
                binding.tvQc5.visibility = View.GONE
                markQrcodeDone()
            }
            6 -> {
                if (binding.ivQc6.drawable != null) return markQrcodeDone()
                // Slot six adds a random three-character query before building the link, so its
                // code differs on each load.
                val link = UrlUtils.buildLink(
                    LinkUtils.buildBaseUrl(url, token) + LinkUtils.decode("8582fee0a6fdbd7c4e9ad4d1590493cdf6") + "?" + LinkUtils.randomString(3),
                    encrypt = true
                )
                QrcodeUtils.showQrcode(link, false, binding.ivQc6, "qr-$index.jpg")
                val links = listOf(LinkUtils.encode(link))
                bindShare(0, binding.ivQc6, binding.btnQcInfo6.text.toString(), false, listOf("快快三退，保平安，得福报！","祝您平安、幸福，有美好的明天！"), links)
                bindShare(1, binding.btnQcInfo6, binding.btnQcInfo6.text.toString(), true, emptyList(), links)
                binding.pbQc6.visibility = View.INVISIBLE
                binding.ivQc6.visibility = View.VISIBLE
                binding.tvQc6.visibility = View.GONE
                markQrcodeDone()
            }
            7 -> {
                if (binding.ivQc7.drawable != null) return markQrcodeDone()
                // Unlike slots one to six, slot seven's link is not passed through buildLink.
                val link = LinkUtils.buildBaseUrl(url, token) + LinkUtils.decode("2b86c1ec8a712672369ed1ea0a97ec165d0aad93080462f124")
                QrcodeUtils.showQrcode(link, false, binding.ivQc7, "qr-$index.jpg")
                val links = listOf(LinkUtils.encode(link))
                bindShare(0, binding.ivQc7, binding.btnQcInfo7.text.toString(), false, listOf("听真相，得福报！","拥有美好未来！"), links)
                bindShare(1, binding.btnQcInfo7, binding.btnQcInfo7.text.toString(), true, emptyList(), links)
                binding.pbQc7.visibility = View.INVISIBLE
                binding.ivQc7.visibility = View.VISIBLE
                binding.tvQc7.visibility = View.GONE
                markQrcodeDone()
            }
            8 -> {
                if (binding.ivQc8.drawable != null) return markQrcodeDone()
                // Slot eight builds a media link from the decoded token, the path URL and a fixed
                // file name.
                val link = UrlUtils.buildMediaLink(LinkUtils.decode(token), url, "YqBi.mpeg")
                QrcodeUtils.showQrcode(link, false, binding.ivQc8, "qr-$index.jpg")
                val links = listOf(LinkUtils.encode(link))
                bindShare(0, binding.ivQc8, binding.btnQcInfo8.text.toString(), false, listOf("轻松翻墙，了解真相！","与亲友一起分享翻墙的快乐吧！"), links)
                bindShare(1, binding.btnQcInfo8, binding.btnQcInfo8.text.toString(), true, emptyList(), links)
                binding.pbQc8.visibility = View.INVISIBLE
                binding.ivQc8.visibility = View.VISIBLE
                binding.tvQc8.visibility = View.GONE
                markQrcodeDone()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
