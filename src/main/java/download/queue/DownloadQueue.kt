package download.queue

import download.event.BaseDownloadEvent
import download.event.ProgressDownloadEvent
import download.event.ResumeDownloadEvent
import download.event.StartDownloadEvent

/** 下载队列：下载地址 -> 该任务最后的事件 */
object DownloadQueue {
    private val tasks: MutableMap<String, BaseDownloadEvent> = java.util.concurrent.ConcurrentHashMap()

    fun getTasks(): MutableMap<String, BaseDownloadEvent> = tasks

    /** 尚未结束（已加入、下载中或继续下载）的任务数 */
    fun runningCount(): Int = tasks.values.count { it is StartDownloadEvent || it is ProgressDownloadEvent || it is ResumeDownloadEvent }
}
