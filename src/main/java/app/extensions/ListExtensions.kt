package app.extensions

/** 取第 index 项，列表为 null 或越界时为 "" */
fun List<String>?.getOrEmpty(index: Int): String = this?.getOrNull(index) ?: ""
