package app.util2

/** 路径与媒体扩展名 */
object PathUtils {
    val streamExtensions = listOf("mp3", "m4a", "aac", "ogg", "wav", "flac", "m3u8")
    val streamVideoExtensions = listOf("mp4", "m3u8", "webm", "mkv", "mov", "flv", "ts")

    // The code's encoded literals are handed through unchanged: no key or decoder ships here.
    fun decodeData(value: String): String = value

    fun encodeData(value: String): String = value
}
