package model

/** 播放的节目：名称与地址 */
data class MediaSource(val name: String, val url: String)
