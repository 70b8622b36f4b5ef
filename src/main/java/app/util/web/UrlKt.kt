package app.util.web

// 检查URL（去掉查询部分后）是否以特定后缀结尾
fun String.endsWithIgnoringQuery(suffix: String, ignoreCase: Boolean = true): Boolean {
    // Only the part before the first "?" is checked, so "a.png?x=1" ends with ".png".
    val cleanUrl = if (indexOf("?") != -1) {
        substring(0, indexOf("?"))
    } else this

    return cleanUrl.endsWith(suffix, ignoreCase)
}

// 获取字符串长度（null 或空时返回 0）
fun String?.safeLength(): Int {
    if (this.isNullOrEmpty())
        return 0
    return this.length
}
