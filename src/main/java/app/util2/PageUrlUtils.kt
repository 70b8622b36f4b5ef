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

    // Trims the url and gives a bare host the https scheme.
    fun processUrl(url: String, loadImgPolicy: Boolean): String {
        val trimmed = url.trim()
        return if (trimmed.contains("://") || trimmed.startsWith("javascript:") || trimmed.startsWith("about:")) trimmed else "https://$trimmed"
    }

    // The page id of url under the channel path: "http://h:1/abcd1234?x" under "http://h:1" gives "abcd1234".
    fun getPageId2(path: String, url: String): String =
        url.removePrefix(path.trimEnd('/')).trimStart('/').substringBefore('?').substringBefore('#')

    // A page of the site: 4 to 8 word characters, optionally with an extension.
    fun isPageName(name: String): Boolean = pageName.matches(name)
}
