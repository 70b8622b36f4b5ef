package app.util.web

/** 结果文字 */
object ResultLabels {
    fun label(success: Boolean): String = if (success) "成功" else "失败"

    /** 目录文字照站点所写显示 */
    fun localize(text: String): String = text
}
