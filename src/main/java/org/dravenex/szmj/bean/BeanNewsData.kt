/*
 * Holds parsed feed data as optional CommonBean sections, each with a site title, a site url, a
 * News list and text, and maps an index from 0 to 5 to a fixed category label and to one section.
 */
package org.dravenex.szmj.bean

import androidx.annotation.Keep

@Keep
data class BeanNewsData(
    val epochtimes: CommonBean? = null,
    val ntdtv: CommonBean? = null,
    val aboluowang: CommonBean? = null,
    val secretchina: CommonBean? = null,
    val wujie_top: CommonBean? = null,
    val wujie_minghui: CommonBean? = null,
    val dongtaiwang: CommonBean? = null,
) {
    /**
     * getCategory and getNews give each index the same meaning. Any index outside 0 to 5 falls
     * back to the index-0 label and section.
     */
    fun getCategory(index: Int): String {
        return when (index) {
            0 -> "大陆新闻"
            1 -> "明慧要闻"
            2 -> "视频新闻"
            3 -> "今日看点"
            4 -> "推荐新闻"
            5 -> "一月新闻排行"
            else -> "大陆新闻"
        }
    }

    fun getNews(index: Int): List<News> {
        val bean = when (index) {
            0 -> epochtimes
            1 -> wujie_minghui
            2 -> ntdtv
            3 -> secretchina
            4 -> aboluowang
            5 -> wujie_top
            else -> epochtimes
        }

        // A null section or a null list yields an empty list, never null.
        return bean?.list ?: emptyList()
    }


    @Keep
    data class CommonBean(
        val site_title: String? = null,
        val site_url: String? = null,
        val list: List<News>? = null,
        val text: String? = null,
    )
}
