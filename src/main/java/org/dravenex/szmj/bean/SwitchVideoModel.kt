/*
 * Immutable name-and-URL pair, compared by both fields, and kept through shrinking by @Keep.
 */
package org.dravenex.szmj.bean

import androidx.annotation.Keep

@Keep
data class SwitchVideoModel constructor(
    val name: String,
    val url: String
)
