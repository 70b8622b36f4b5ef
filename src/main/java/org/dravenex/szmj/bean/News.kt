package org.dravenex.szmj.bean

import androidx.annotation.Keep
import app.json.JsonName
import java.util.Date

@Keep
data class News(
    @field:JsonName("title")
    val title: String,
    @field:JsonName("url")
    val url: String
) {
    companion object {
        private const val TAG = "News"

        /**
         * Process-wide mutable state shared by every caller.
         */
        var currentBean: BeanNewsData? = null
        var updatedTime: Date? = null
        /**
         * 600,000 ms, which is 10 minutes.
         */
        const val MAX_UPDATE_TIME_INTERVAL = 1000 * 60 * 10
    }
}
