package app.bridge

/** 路径编号的显示格式 */
object FormatStrings {
    fun pathIdFormat(): String = AppConfig.getFileNameFormat()
}
