/*
 * Holds one timetable entry, a time and a title, with value equality on both fields and two text
 * forms.
 */
package org.dravenex.szmj.bean.szzd

import androidx.annotation.Keep

@Keep
data class TimeTable(
  val time: String,
  val title: String,
)
{
  override fun equals(other: Any?): Boolean
  {
    if (this === other)
    {
      return true
    }
    if (other !is TimeTable)
    {
      return false
    }
    
    if (time != other.time)
    {
      return false
    }
    if (title != other.title)
    {
      return false
    }
    
    return true
  }
  
  override fun hashCode(): Int
  {
    var result = time.hashCode()
    result = 31 * result + title.hashCode()
    return result
  }
  
  override fun toString(): String
  {
    // Indented four spaces for debug listings; toTimeString gives the plain "time title" form.
    return "    " + time + ", " + title
  }
  
  fun toTimeString(): String
  {
    return time + " " + title
  }
}
