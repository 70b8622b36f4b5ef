/*
 * Holds one channel entry: a channel string, a default index that SzzdData.normalizeData compares
 * against each playlist's position, the playlists and the schedules. Equality and hashing cover
 * all four fields, and toString lists playlists and schedules one per line.
 */
package org.dravenex.szmj.bean.szzd

import androidx.annotation.Keep

@Keep
data class Xtr(
  val channel: String?,
  val default: Int?,
  val playlist:      List<PlayList>?,
  val schedules:     List<Schedule>?,
)
{
  override fun equals(other: Any?): Boolean
  {
    if (this === other)
    {
      return true
    }
    if (other !is Xtr)
    {
      return false
    }
    
    if (channel != other.channel)
    {
      return false
    }
    if (default != other.default)
    {
      return false
    }
    if (playlist != other.playlist)
    {
      return false
    }
    if (schedules != other.schedules)
    {
      return false
    }
    
    return true
  }
  
  override fun hashCode(): Int
  {
    // In Kotlin, hashCode on a nullable value gives 0 for null, so entries with missing fields
    // still hash.
    var result = channel.hashCode()
    result = 31 * result + default.hashCode()
    result = 31 * result + playlist.hashCode()
    result = 31 * result + schedules.hashCode()
    return result
  }
  
  override fun toString(): String
  {
    // schedules are printed under the "[content]" label, and null lists as "null".
    return "\n" +
           "---------------\n" +
           "[channel] = " + channel + "\n" +
           "[default]  = " + default + "\n" +
           "[playlist] = \n" + playlist?.joinToString("\n") + "\n" +
           "[content] = \n" + schedules?.joinToString("\n") + "\n"
  }
  
}
