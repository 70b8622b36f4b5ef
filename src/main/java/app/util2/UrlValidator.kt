package app.util2

import app.bridge.PathManager
import app.bridge.UsageScene
import app.catalog.CatalogRepository
import app.state.LoadState
import android.text.TextUtils
import android.util.Base64
import android.webkit.WebView
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.dravenex.szmj.bean.szzd.SzzdData
import java.util.concurrent.TimeUnit

/** 通道与目录数据的网络访问 */
object UrlValidator {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    fun forcedLabel(forced: Boolean): String = if (forced) "强制" else "普通"

    fun clientFactory(): OkHttpClient = client

    /** 读取网页文本；失败时抛出 IOException */
    fun fetchText(url: String, followRedirects: Boolean = true, timeoutMs: Int = 10000): String {
        val caller = client.newBuilder().followRedirects(followRedirects)
            .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
        caller.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}: $url")
            return response.body?.string() ?: ""
        }
    }

    /** 在网页中显示网络错误 */
    fun reportError(webView: WebView, errorCode: Int, description: String) {
        val html = "<html><head><meta charset=\"utf-8\"><title>网络错误</title></head><body><p style=\"text-align:center\">" +
            "网络错误（$errorCode）：${TextUtils.htmlEncode(description)}</p></body></html>"
        // Base64 keeps "#" and "%" of the text as they are.
        webView.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64")
    }

    /** 站点以外的地址（本地文件、about: 等）不附加请求头 */
    fun isWithoutHeaders(url: String): Boolean = !url.startsWith("http://") && !url.startsWith("https://")

    /**
     * 从当前通道下载目录数据并存入 CatalogRepository；数据有效时返回 true。
     */
    suspend fun downloadSzzd(): Boolean = withContext(Dispatchers.IO) {
        CatalogRepository.loadState = LoadState.LOADING
        val path = PathManager.getInstance().fetchOneFinalPath(UsageScene.FOR_MEDIA)
        if (path == null || path.pathSourceName == PathManager.STOP) {
            CatalogRepository.statusMessage = "未找到可用的通道"
            CatalogRepository.loadState = LoadState.FAILED
            return@withContext false
        }
        try {
            val url = PageUrlUtils.getUsableUrl(null, path.url, PathUtils.decodeData(CatalogRepository.catalogHash))
            val data = Gson().fromJson(fetchText(url), SzzdData::class.java) ?: throw IllegalStateException("目录为空")
            SzzdData.normalizeData(data)
            CatalogRepository.setData(data)
            CatalogRepository.pathRecord = path
            val valid = CatalogRepository.isDataValid()
            CatalogRepository.statusMessage = if (valid) "目录已更新" else "目录数据不完整"
            CatalogRepository.loadState = if (valid) LoadState.LOADED else LoadState.FAILED
            valid
        } catch (e: Exception) {
            Logger.exception("UrlValidator", e)
            CatalogRepository.statusMessage = "目录下载失败"
            CatalogRepository.loadState = LoadState.FAILED
            false
        }
    }
}
