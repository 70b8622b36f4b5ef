package download.queue

import download.event.BaseDownloadEvent

/** 下载队列：下载地址 -> 该任务最后的事件 */
object DownloadQueue {
    private val tasks: MutableMap<String, BaseDownloadEvent> = java.util.concurrent.ConcurrentHashMap()

    fun getTasks(): MutableMap<String, BaseDownloadEvent> = tasks
}
