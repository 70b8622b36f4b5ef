package app.util2

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 日期格式化；SimpleDateFormat 非线程安全，每次取用新建 */
object DateUtils {
    val dateTimeSdf: SimpleDateFormat
        get() = sdf("yyyy-MM-dd HH:mm:ss")

    val dateDashSdf: SimpleDateFormat
        get() = sdf("yyyy-MM-dd")

    /** 用于文件名，如 20261216-101500 */
    val compactDateSdf: SimpleDateFormat
        get() = sdf("yyyyMMdd-HHmmss")

    val dateSlashSdf: SimpleDateFormat
        get() = sdf("yyyy/MM/dd")

    val timeSdf: SimpleDateFormat
        get() = sdf("HH:mm")

    val slashMinuteSdf: SimpleDateFormat
        get() = sdf("yyyy/MM/dd HH:mm")

    private fun sdf(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault())

    fun formatNow(sdf: SimpleDateFormat): String = sdf.format(Date())

    /** date（null 为现在）加上若干天 */
    fun addDays(date: Date?, days: Int): Date = Date((date ?: Date()).time + days * 86_400_000L)

    /** 解析失败时为 null */
    fun parseDate(text: String, sdf: SimpleDateFormat): Date? = try {
        sdf.parse(text)
    } catch (e: java.text.ParseException) {
        null
    }

    fun formatDate(date: Date, sdf: SimpleDateFormat): String = sdf.format(date)
}
