package app.util.web

/** 结果文字 */
object ResultLabels {
    fun label(success: Boolean): String = if (success) "成功" else "失败"
}
