package app.util2

import android.content.Context
import android.content.res.Configuration

/** 路径与媒体扩展名 */
object PathUtils {
    val streamExtensions = listOf("mp3", "m4a", "aac", "ogg", "wav", "flac", "m3u8")
    val streamVideoExtensions = listOf("mp4", "m3u8", "webm", "mkv", "mov", "flv", "ts")

    /** 按扩展名（含点）识别网页中的链接 */
    fun imageExtensions() = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp")
    fun videoExtensions() = listOf(".mp4", ".m3u8", ".webm", ".mkv", ".mov", ".flv", ".ts")
    fun audioExtensions() = listOf(".mp3", ".m4a", ".aac", ".ogg", ".wav", ".flac")

    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    private const val CHANNEL_PREFIX = "channel:"

    /** 把通道地址标成媒体浏览的订阅编号 */
    fun withPrefix(url: String): String = CHANNEL_PREFIX + url

    /** 订阅编号中的通道地址；不是通道时为 null */
    fun withoutPrefix(id: String): String? = if (id.startsWith(CHANNEL_PREFIX)) id.removePrefix(CHANNEL_PREFIX) else null

    /** 通道地址去掉末尾的 "/"，以便接上页面路径 */
    fun resolveUrl(url: String): String = url.trimEnd('/')

    /** 休眠，被中断时直接返回 */
    fun sleepQuietly(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (_: InterruptedException) {
        }
    }

    // The code's encoded literals are handed through unchanged: no key or decoder ships here.
    fun decodeData(value: String): String = value

    fun encodeData(value: String): String = value
}
