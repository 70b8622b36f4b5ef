/*
 * Gson-mapped news entry with a title and a url. Its companion holds a shared BeanNewsData with
 * its update Date, and MAX_UPDATE_TIME_INTERVAL is 1000 × 60 × 10 = 600000 milliseconds, which is
 * ten minutes.
 */
package org.dravenex.szmj.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class News(
    @field:SerializedName("title")
    val title: String,
    @field:SerializedName("url")
    val url: String
) {
    companion object {
        private const val TAG = "News"

        var currentBean: BeanNewsData? = null
        var updatedTime: Date? = null
        const val MAX_UPDATE_TIME_INTERVAL = 1000 * 60 * 10
    }
}
