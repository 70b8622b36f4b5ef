package app.util2

import android.util.Log

/** 日志输出：未给标签时使用应用标签 */
object Logger {
    private const val TAG = "szmj"

    fun d(msg: String) = Log.d(TAG, msg)
    fun d(tag: String, msg: String) = Log.d(tag, msg)
    fun debug(msg: String) = Log.d(TAG, msg)
    fun debug(tag: String, msg: String) = Log.d(tag, msg)
    fun i(msg: String) = Log.i(TAG, msg)
    fun i(tag: String, msg: String) = Log.i(tag, msg)
    fun info(msg: String) = Log.i(TAG, msg)
    fun info(tag: String, msg: String) = Log.i(tag, msg)
    fun log(msg: String) = Log.i(TAG, msg)
    fun logWithTag(tag: String, msg: String) = Log.i(tag, msg)
    fun v(tag: String, msg: String) = Log.v(tag, msg)
    fun verbose(tag: String, msg: String) = Log.v(tag, msg)
    fun w(tag: String, msg: String) = Log.w(tag, msg)
    fun warn(msg: String) = Log.w(TAG, msg)
    fun warn(tag: String, msg: String) = Log.w(tag, msg)
    fun e(tag: String, msg: String) = Log.e(tag, msg)
    fun e(tag: String, e: Throwable) = Log.e(tag, e.message, e)
    fun error(msg: String) = Log.e(TAG, msg)
    fun error(tag: String, msg: String) = Log.e(tag, msg)
    fun exception(tag: String, e: Throwable) = Log.e(tag, e.message, e)
}
