package util

import app.util2.PathUtils

/** 日志中显示的地址：null 为 ""，编码的文字照原样交出 */
fun String?.normalize(): String = PathUtils.decodeData(this ?: "")
