package app.util2

/** 通道与目录数据的网络访问 */
object UrlValidator {
    fun forcedLabel(forced: Boolean): String = if (forced) "强制" else "普通"
}
