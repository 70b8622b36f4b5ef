package app.util2

/** 站点页面地址 */
object PageUrlUtils {
    private val pageName = Regex("\\w{4,8}(\\.\\w+)?")

    // Absolute urls are kept; a relative one is joined to the channel path with a single "/".
    fun getUsableUrl(base: String? = null, path: String, url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }
        return (base ?: path).trimEnd('/') + "/" + url.trimStart('/')
    }

    // A page of the site: 4 to 8 word characters, optionally with an extension.
    fun isPageName(name: String): Boolean = pageName.matches(name)
}
