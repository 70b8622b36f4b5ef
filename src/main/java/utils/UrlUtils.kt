/*
 * Builds channel links for QR codes and asks a channel's short-link API for a page id; buildLink
 * returns url unchanged either way, because LinkUtils.encode returns its input.
 */
package utils

import app.util2.UrlValidator
import java.io.IOException

/** 二维码链接的构成与通道的短链接接口 */
object UrlUtils {
    /** 通道上的链接；加密的形式由隐藏的编码给出（原样交回） */
    fun buildLink(url: String, encrypt: Boolean = false): String = if (encrypt) LinkUtils.encode(url) else url

    /** 通道上 prefix 目录中的媒体文件 */
    fun buildMediaLink(prefix: String, domain: String, fileName: String): String = domain.trimEnd('/') + "/" + prefix + "/" + fileName

    /** 短链接接口回答的第一个链接去掉 host 后的页面名；失败时为 "" */
    fun fetchPageId(host: String, apiUrl: String): String = try {
        UrlValidator.fetchText(apiUrl).lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?.removePrefix(host)?.trim('/').orEmpty()
    } catch (e: IOException) {
        ""
    }
}
