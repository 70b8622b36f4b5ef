/*
 * Music source whose catalog comes from CatalogRepository: load resolves the repository's items
 * against a path, turns each into MediaMetadataCompat and iterates over the result. The integer
 * state starts at 2, becomes 3 when items loaded or 4 when none did, and once it is 3 later loads
 * are skipped.
 */
package app.media.library

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import app.catalog.CatalogRepository
import app.media.JsonMusic
import app.util.MediaMetaHelper
import app.util2.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

@Suppress("PrivatePropertyName")
class MySource2(private val appContext: Context) : AbstractMusicSource() {
    private val name = "MySource"

    /**
     * Empty until load runs; iterator walks whatever list was last assigned.
     */
    private var catalog: List<MediaMetadataCompat> = emptyList()

    init {
        state = 2
    }

    override fun iterator(): Iterator<MediaMetadataCompat> = catalog.iterator()

    override suspend fun load(path: String) {
        Logger.d("MySource2: load($path)...")
        // 状态为 3 时不再重复加载
        if (state == 3) return

        // A state of 4 does not block a retry, since only 3 returns early.
        catalog = loadCatalog(path)
        // 目录为空时状态为 4，否则为 3
        state = if (catalog.isEmpty()) 4 else 3
    }

    /**
     * Does its work on Dispatchers.IO and also replaces CatalogRepository's media items, even when
     * called outside load.
     */
    suspend fun loadCatalog(path: String): List<MediaMetadataCompat> {
        Logger.d("--> loadCatalog($path...")
        return coroutineScope {
            val songsJsonArr = ArrayList<JsonMusic>()

            withContext(Dispatchers.IO) {
                // Also resets the repository's urlMap and base path to this path.
                val extract: List<JsonMusic> = CatalogRepository.buildPlayableItems(path)
                if (extract.isNotEmpty()) {
                    songsJsonArr += extract
                }

                val songs: ArrayList<MediaMetadataCompat> =
                    ArrayList(songsJsonArr.size)  // MediaMetadataCompat
                songsJsonArr.forEach { songJson ->
                    var builder = MediaMetadataCompat.Builder()
                    // Icon and album-art URIs both receive the item's image, which for playlist
                    // entries is already resolved against the path.
                    builder = MediaMetaHelper.fill(builder, songJson)
                    builder.putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, songJson.image
                    )
                    builder.putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, songJson.image
                    )
                    songs.add(builder.build())
                }

                CatalogRepository.setMediaItems(songs)

                // 将元数据的 bundle 合并到 MediaDescriptionCompat 的 extras 中
                for (metadata in songs) {
                    val description = metadata.description
                    val extras = description.extras
                    // Descriptions whose extras are null get nothing merged.
                    if (extras != null) extras.putAll(metadata.bundle)
                }
                songs
            }
        }
    }
}
