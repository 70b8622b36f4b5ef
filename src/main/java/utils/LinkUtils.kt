package utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 二维码页面所用的链接工具 */
object LinkUtils {
    private val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')

    /** 代码里隐藏的文字与链接原样交回，不解码 */
    fun decode(text: String): String = text

    fun encode(text: String): String = text

    /** 协议与主机（含端口），例如 "http://h:8080/a?b" 为 "http://h:8080" */
    fun hostOf(url: String): String = Uri.parse(url).let { "${it.scheme}://${it.encodedAuthority}" }

    /**
     * Each character is drawn from the 62 letters and digits in chars; a length of 0 or less gives
     * "".
     */
    fun randomString(length: Int): String = (1..length).map { chars.random() }.joinToString("")

    /** 通道上 token 所指的目录，链接的公共前缀 */
    fun buildBaseUrl(domain: String, token: String): String = domain.trimEnd('/') + "/" + decode(token) + "/"

    /** 用系统的分享面板分享：主题、正文与链接，可附带一个文件 */
    fun share(context: Context, subject: String, body: String, text: String, stream: Uri?) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, "$body\n$text")
        stream?.let { intent.putExtra(Intent.EXTRA_STREAM, it) }
        context.startActivity(Intent.createChooser(intent, subject))
    }
}
