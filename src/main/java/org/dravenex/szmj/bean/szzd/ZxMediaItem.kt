/*
 * Holds one media entry: a title, a search keyword, and lists of video, poster and subtitle links.
 */
package org.dravenex.szmj.bean.szzd

import androidx.annotation.Keep

@Keep
data class ZxMediaItem(
    var title: String,

    // 搜索关键字
    var keyword: String,

    // 视频链接
    val video: List<String>,

    // 海报链接
    val image: List<String>,

    // 字幕链接
    val subtitle: List<String>
) {
    /**
     * Each list prints one link per line, and an empty list prints nothing after its header.
     */
    override fun toString(): String {
        return "\n---------------\n[title] = " + title +
            "\n[keyword] = " + keyword +
            "\n[video] = \n" + video.joinToString(separator = "\n") +
            "\n[image] = \n" + image.joinToString(separator = "\n") +
            "\n[subtitle] = \n" + subtitle.joinToString(separator = "\n") +
            "\n}"
    }
}
