package app.util2

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 日期格式化；SimpleDateFormat 非线程安全，每次取用新建 */
object DateUtils {
    val dateTimeSdf: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    val dateDashSdf: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /** 用于文件名，如 20261216-101500 */
    val compactDateSdf: SimpleDateFormat
        get() = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())

    fun formatNow(sdf: SimpleDateFormat): String = sdf.format(Date())

    fun formatDate(date: Date, sdf: SimpleDateFormat): String = sdf.format(date)
}
