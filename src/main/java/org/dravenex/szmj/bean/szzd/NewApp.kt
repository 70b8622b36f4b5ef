/*
 * Describes an available app update, and isValid checks its name, version and page id.
 */
package org.dravenex.szmj.bean.szzd

import androidx.annotation.Keep

@Keep
data class NewApp(
        val appname: String,
        val sha512: String? = "",
        val size: String? = "",
        val updateinfo: String,
        val version: String,
        val pageID: String? = ""
) {
    /**
     * Passes only with a non-empty appname, a version such as 1.2.1234567890 (ten digits last),
     * and a pageID that is null or 4 to 8 word characters; the default empty pageID fails.
     */
    fun isValid(): Boolean = appname.isNullOrEmpty() == false &&
            Regex("\\d{1,2}\\.\\d{1,2}\\.\\d{10}").matches(version) &&
            (pageID == null || Regex("\\w{4,8}").matches(pageID))

    override fun toString(): String =
            "appname = $appname\n" +
                    "sha512 = $sha512\n" +
                    "size = $size\n" +
                    "updateinfo = $updateinfo\n" +
                    "version = $version\n" +
                    "pageId = ${pageID}"
}
