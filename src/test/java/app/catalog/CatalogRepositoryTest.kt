/*
 * Robolectric tests that feed Gson-parsed catalogue JSON into CatalogRepository and check the
 * validity flags, the video category list, the playable items built for a channel URL, and the
 * resolving of item ids to URLs.
 */
package app.catalog

import app.viewtype.VIEW_HOLDER_TYPE
import com.google.gson.Gson
import org.dravenex.szmj.bean.szzd.SzzdData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    /**
     * All zxvideo entries but the last share the keyword 电影; the last one's only video is a .doc,
     * so its category has nothing playable. The .txt and .exe sources check that files which
     * aren't playable are dropped.
     */
    private val json = """
        {
          "soh": [{"name": "新闻", "url": "/soh/news.mp3", "duration": 60}],
          "mhradio": [{"name": "广播", "url": "https://cdn.example/radio.mp3"}],
          "xtr": [{"channel": "台一", "default": 0, "playlist": [{"name": "主", "url": "/live/a.m3u8"}],
                   "schedules": []}],
          "zxaudio": [{"title": "歌", "keyword": "合辑", "video": ["/audio/a.mp3", "/audio/b.txt"],
                       "image": ["/img/a.jpg"], "subtitle": ["合辑 第一"]}],
          "zxvideo": [{"title": "片一", "keyword": "电影", "video": ["/video/a.mp4"], "image": ["/img/v.jpg"], "subtitle": []},
                      {"title": "片二", "keyword": "电影", "video": ["/video/b.mp4", "/video/c.exe"], "image": [], "subtitle": ["下"]},
                      {"title": "坏", "keyword": "空", "video": ["/video/d.doc"], "image": [], "subtitle": []}]
        }
    """

    @Test
    fun catalogueJsonBecomesListsWithSourcesResolvedAgainstTheChannel() {
        val data = Gson().fromJson(json, SzzdData::class.java)
        assertTrue(data.isDataValid)
        CatalogRepository.setData(data)

        assertTrue(CatalogRepository.isDataValid())
        assertFalse(CatalogRepository.isDataInvalid())
        assertTrue(CatalogRepository.hasItems())
        assertTrue(CatalogRepository.hasExtras())

        // Video categories: one header, then its playable items; a category with none is left out.
        val categories = CatalogRepository.categories
        assertEquals(listOf(VIEW_HOLDER_TYPE.VIEW_HOLDER_TYPE_CATEGORY, VIEW_HOLDER_TYPE.VIEW_HOLDER_TYPE_COMMON,
            VIEW_HOLDER_TYPE.VIEW_HOLDER_TYPE_COMMON), categories.map { it.type })
        assertEquals("电影", categories[0].keyWord)
        // c.exe in the second entry is dropped, leaving one item for each of the two entries.
        assertEquals(listOf("/video/a.mp4", "/video/b.mp4"), categories.drop(1).map { it.url })
        assertEquals("下", categories[2].subTitle)

        val items = CatalogRepository.buildPlayableItems("http://127.0.0.1:8080/")
        // Relative sources are joined to the channel; absolute ones stay; "b.txt" is not playable.
        assertEquals(listOf("https://cdn.example/radio.mp3", "http://127.0.0.1:8080/soh/news.mp3", "http://127.0.0.1:8080/audio/a.mp3"),
            items.map { it.source })
        val audio = items.single { it.source.endsWith("/audio/a.mp3") }
        // Relative images are joined to the channel like sources, with no double slash from the
        // channel's trailing '/'.
        assertEquals("http://127.0.0.1:8080/img/a.jpg", audio.image)
        // Here the id equals 歌, a space, and the subtitle without its keyword 合辑, which is " 第一",
        // hence the two spaces.
        assertEquals("歌  第一", audio.id)
        // The JSON has no genre, so 希望之声 comes from the repository for soh items.
        assertEquals("希望之声", items.single { it.source.endsWith("news.mp3") }.genre)

        // An audio item's id resolves on the channel the items were last built for, until a reset.
        CatalogRepository.buildPlayableItems("http://127.0.0.1:8080")
        // Built again for the channel without a trailing slash, and the resolved URL still has a
        // single slash.
        assertEquals("http://127.0.0.1:8080/audio/a.mp3", CatalogRepository.resolveUrl("歌  第一"))
        CatalogRepository.reset()
        assertFalse(CatalogRepository.isDataValid())
        // After reset the id resolves to "" instead of a URL.
        assertEquals("", CatalogRepository.resolveUrl("歌  第一"))
    }

    @Test
    fun catalogueMissingAListIsInvalid() {
        // The mhradio and xtr lists are missing, so the data is invalid although the lists that
        // are given parse.
        val data = Gson().fromJson("""{"soh": [{"name": "a", "url": "/a.mp3"}], "zxaudio": [], "zxvideo": []}""", SzzdData::class.java)
        assertFalse(data.isDataValid)
        CatalogRepository.setData(data)
        assertFalse(CatalogRepository.isDataValid())
        assertTrue(CatalogRepository.isDataInvalid())
        // Invalid data gives no categories.
        assertFalse(CatalogRepository.hasCategories())
    }
}
