/*
 * Pairs a date with TimeTable entries; the text form is an indented date, then one entry per line.
 */
package org.dravenex.szmj.bean.szzd

import androidx.annotation.Keep

@Keep
data class Schedule(
        val date: String,
        val schedule: List<TimeTable>) {
    override fun toString(): String =
        "  $date\n${schedule.joinToString("\n")}\n"
}
