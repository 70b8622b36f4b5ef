package catalog

/** 网页与下载的判断规则 */
object MediaRules {
    /** 错误页的标题同时含有两组中的各一个词，例如“网页无法打开” */
    fun errorKeywordsOne(): List<String> = listOf("错误", "錯誤", "无法", "無法", "失败", "失敗", "error")

    fun errorKeywordsTwo(): List<String> = listOf("网页", "網頁", "网络", "網路", "访问", "訪問", "连接", "連接", "page", "connection")

    /** 以 https 提供时改用 http 下载的类型 */
    fun httpMimeTypes(): List<String> = listOf("application/octet-stream", "application/vnd.android.package-archive")
}
