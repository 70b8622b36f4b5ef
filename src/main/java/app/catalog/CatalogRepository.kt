/*
 * Singleton holding catalog state built from an SzzdData. setData splits the data into three
 * JsonMusic lists plus categories and copies its validity flag. buildPlayableItems then resolves
 * each entry's source against a base path and records resolved-to-original pairs in urlMap.
 * setMediaItems stores the metadata built from that result, which getUrlForMediaId maps back to an
 * original source. Lookups therefore need setData, buildPlayableItems and setMediaItems to have
 * run in that order.
 */
package app.catalog

import android.support.v4.media.MediaMetadataCompat
import app.bridge.PathRecord
import app.media.JsonMusic
import app.media.MediaListItem
import app.state.LoadState
import app.util.UriHelper
import app.util2.PageUrlUtils
import org.dravenex.szmj.bean.szzd.SzzdData

@Suppress("MemberVisibilityCanBePrivate")
object CatalogRepository {
    var statusMessage = ""
    var loadState: LoadState = LoadState.LOADING

    var pathRecord: PathRecord? = null

    var szzdData: SzzdData? = null
        private set


    /**
     * 标记当前数据是否为有效数据
     *
     * 默认值为 `false`，表示初始状态下数据是无效的。
     */
    @Volatile
    private var dataValid = false
    /**
     * Filled by setMediaItems and searched by media ID in getUrlForMediaId.
     */
    private val mediaItems: MutableList<MediaMetadataCompat> = mutableListOf()
    /**
     * Maps each resolved URL from buildPlayableItems back to the entry's original source; if two
     * entries resolve to the same URL, the later source wins.
     */
    private val urlMap: MutableMap<String, String?> = mutableMapOf()

    var catalogHash = "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49"
    /**
     * Base path from the latest buildPlayableItems call; while empty, resolveUrl returns an empty
     * string.
     */
    private var currentPath = ""

    private val songs: MutableList<JsonMusic> = mutableListOf()
    private val featured: MutableList<JsonMusic> = mutableListOf()
    private val playlists: MutableList<JsonMusic> = mutableListOf()

    private fun setSongs(items: List<JsonMusic>) {
        songs.clear()
        songs.addAll(items)
    }

    private fun setFeatured(items: List<JsonMusic>) {
        featured.clear()
        featured.addAll(items)
    }

    private fun setPlaylists(items: List<JsonMusic>) {
        playlists.clear()
        playlists.addAll(items)
    }

    /**
     * 重置数据源，清空旧数据
     */
    fun reset() {
        // urlMap is left as it is; the data is gone, so it is no longer valid.
        dataValid = false
        currentPath = ""
        songs.clear()
        featured.clear()
        playlists.clear()
        categories.clear()
        mediaItems.clear()
        szzdData = null
    }

    /**
     * Only playlists are searched, not songs or featured; with currentPath "base/" and a playlist
     * source "a.mp3" the result is "base/a.mp3".
     */
    fun resolveUrl(mediaId: String) =
        if (currentPath.isNotEmpty() && playlists.isNotEmpty()) {
            // Returns "" when there is no path or no playlists. An unknown ID yields currentPath
            // alone. The path is the one buildPlayableItems last resolved against.
            currentPath + (playlists.firstOrNull { it.id == mediaId }?.source ?: "")
        } else {
            ""
        }

    /**
     * Finds the metadata with this media ID, parses its media URI through UriHelper, then looks
     * the string up in urlMap. Returns null when no item matches, the URI fails to parse, or the
     * string is not a key, for example after buildPlayableItems ran with another path.
     */
    fun getUrlForMediaId(mediaId: String): String? {
        return mediaItems.firstOrNull { mediaItem ->
            mediaItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
        }?.let { mediaItem ->
            val mediaUri = mediaItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
            UriHelper.parse(mediaUri)?.toString()?.let { uriString ->
                urlMap[uriString]
            }
        }
    }

    /**
     * Leaves mediaItems, urlMap and currentPath untouched, so buildPlayableItems and setMediaItems
     * must run again before lookups reflect the new data.
     */
    fun setData(data: SzzdData) {
        szzdData = data
        this.dataValid = data.isDataValid
        setSongs(SzzdData.buildSoundOfHopeItems(data))
        setFeatured(SzzdData.buildMingHuiRadioItems(data))
        setPlaylists(SzzdData.buildAudioItems(data))
        setCategories(SzzdData.buildVideoCategories(data))
    }

    /**
     * Categories are not counted.
     */
    fun hasItems(): Boolean {
        return playlists.isNotEmpty() || songs.isNotEmpty() || featured.isNotEmpty()
    }

    /**
     * Derived from szzdData rather than the dataValid field; the two agree after setData and after
     * reset.
     */
    fun isDataInvalid(): Boolean {
        val data = szzdData
        return data == null || !data.isDataValid
    }

    /**
     * 检查数据是否为有效数据
     *
     * 该方法返回一个布尔值，用于判断当前数据是否有效。它直接返回私有变量 dataValid 的值，
     * 该变量表示数据的有效性状态，可能通过其他逻辑更新。
     *
     * @return 返回一个布尔值，表示数据是否为有效数据。返回 true 表示数据有效，false 表示数据无效。
     */
    fun isDataValid(): Boolean {
        return this.dataValid
    }

    /**
     * Returns the backing list itself, so callers can change the repository's items.
     */
    fun getMediaItems(): MutableList<MediaMetadataCompat> = mediaItems

    /**
     * Filled by setData and cleared by reset; being mutable and public, outside writes change what
     * hasCategories reports.
     */
    val categories: MutableList<MediaListItem> = mutableListOf()

    private fun setCategories(category: List<MediaListItem>) {
        categories.clear()
        categories.addAll(category)
    }

    /**
     * True only when data is set and its xtr collection is non-empty.
     */
    fun hasExtras() = (szzdData != null && szzdData?.xtr?.isNotEmpty() == true)

    /**
     * 检查当前数据是否包含分类信息
     *
     * 该方法通过调用分类列表的 `isNotEmpty()` 方法来判断是否存在分类。
     * 如果分类列表中有至少一个分类项，则返回 `true`，否则返回 `false`。
     *
     * @return Boolean 返回当前数据是否包含分类信息，`true` 表示存在分类，`false` 表示没有分类
     */
    fun hasCategories(): Boolean = categories.isNotEmpty()

    /**
     * 可以使用的Source对应的完整URI
     * @return 已处理的列表
     */
    fun buildPlayableItems(path: String): List<JsonMusic> {
        // Storing the path first gives resolveUrl the same base; clearing urlMap drops mappings
        // made for any earlier path.
        currentPath = path
        urlMap.clear()
        val result = mutableListOf<JsonMusic>()
        // Featured entries come first, then songs, then playlists, and the result keeps that
        // order.
        featured.forEach {
            val validUrl = PageUrlUtils.getUsableUrl(null, path, it.source)
            urlMap[validUrl] = it.source

            result.add(it.copy(source = validUrl))
        }
        songs.forEach {
            val validUrl = PageUrlUtils.getUsableUrl(null, path, it.source)
            urlMap[validUrl] = it.source

            result.add(it.copy(source = validUrl))
        }
        // Only playlist entries also get their image resolved against the path.
        playlists.forEach {
            val validUrl = PageUrlUtils.getUsableUrl(null, path, it.source)
            urlMap[validUrl] = it.source
            result.add(
                it.copy(
                    source = validUrl,
                    image = PageUrlUtils.getUsableUrl(null, path, it.image)
                )
            )
        }
        return result
    }

    /**
     * Replaces contents in place, so a list obtained from getMediaItems shows the new items.
     */
    fun setMediaItems(data: List<MediaMetadataCompat>) {
        mediaItems.clear()
        mediaItems.addAll(data)
    }
}
