/*
 * Counts attempts per URL; recordAttempt is synchronized, so two concurrent calls for one URL
 * never get the same count.
 */
package util

/** 记录每个下载地址的尝试次数 */
object Limits {
    private val attempts = mutableMapOf<String, Int>()

    @Synchronized
    fun recordAttempt(url: String): Int {
        val count = (attempts[url] ?: 0) + 1
        attempts[url] = count
        return count
    }
}
