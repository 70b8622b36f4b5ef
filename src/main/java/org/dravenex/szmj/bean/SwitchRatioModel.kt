/*
 * Immutable name-and-index pair; @Keep stops code shrinkers from removing or renaming it.
 */
package org.dravenex.szmj.bean

import androidx.annotation.Keep

@Keep
data class SwitchRatioModel constructor(
    val name: String,
    val index: Int
)
