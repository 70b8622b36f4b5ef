package app.bridge

import app.util.file.FileFacade
import app.util.file.StoragePaths
import app.util2.Logger
import app.util2.UrlValidator
import okhttp3.Request
import java.util.Date

/**
 * 通道管理：读取路径源（用户的节点文件），为路径编号、检测，并按用途依次给出可用路径。
 *
 * Each usage hands out its working paths in turn, so a second call switches to the next working
 * one (after the last it starts over). When no path answers, the stop record (source name
 * "SRC_STOP") comes back; with no path at all, null. Calls block on network probes: run them off
 * the main thread.
 */
class PathManager private constructor() {
    internal val sources = mutableListOf<PathSource>()
    private val lastGiven = mutableMapOf<UsageScene, String>()

    @Volatile
    private var checkStopped = false

    /** 读取路径源：储存节点与常效节点文件夹中的节点文件 */
    @Synchronized
    fun prepare() {
        if (sources.isEmpty()) {
            sources += PathSource("储存节点", ShareSource.LOCAL, StoragePaths.getStorageNodeDir() + NODE_FILE)
            sources += PathSource("常效节点", ShareSource.LOCAL, StoragePaths.getCommonNodeDir() + NODE_FILE)
        }
        sources.forEachIndexed { index, source ->
            if (source.needsUpdate()) refresh(source, index)
        }
    }

    /** 把检测成功的路径存入常效节点文件，供以后启动时使用 */
    @Synchronized
    fun backupPaths() {
        val working = sources.flatMap { it.pathList }.filter { it.isSuccess }.map { it.url }.distinct()
        if (working.isEmpty()) return
        FileFacade.openOutputStream(sources[1].url, false)?.use {
            it.write(working.joinToString("\n", postfix = "\n").toByteArray())
        }
        sources[1].updateRecord.updateList.clear()
    }

    /** 停止正在进行的检测 */
    fun stopFlagCheck() {
        checkStopped = true
    }

    fun fetchPath(usage: UsageScene): PathRecord? = fetchOneFinalPath(usage)

    /** 下一个可用路径；没有路径时为 null，没有可用路径时为停止记录 */
    @Synchronized
    fun fetchOneFinalPath(usage: UsageScene): PathRecord? {
        checkStopped = false
        prepare()
        val paths = sources.flatMap { it.pathList }.distinctBy { it.url }
        if (paths.isEmpty()) return null
        val start = paths.indexOfFirst { it.url == lastGiven[usage] } + 1
        for (i in paths.indices) {
            if (checkStopped) break
            val path = paths[(start + i) % paths.size]
            val checked = probe(path)
            val source = sources.first { it.name == path.pathSourceName }
            source.replacePathList(source.pathList.map { if (it.url == path.url) checked else it })
            Logger.log("通道检测：${checked.describe()}")
            if (checked.isSuccess) return checked.also { lastGiven[usage] = it.url }
        }
        return PathRecord(STOP, checkMessage = STOP)
    }

    private fun refresh(source: PathSource, index: Int) {
        val lines = FileFacade.readLines(source.url).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val base = if (index == 0) PathCounter().firstStartId else PathCounter().secondStartId
        source.replacePathList(lines.mapIndexed { i, url ->
            PathRecord(
                source.name,
                if (Regex("^(https?://)?\\d{1,3}(\\.\\d{1,3}){3}([:/].*)?$").matches(url)) ProviderType.IP else ProviderType.CF,
                base + i,
                url,
                if (url.startsWith("http://")) Scheme.HTTP else Scheme.HTTPS
            ).apply { upgradeToHttps() }
        })
        source.currentHashCode = lines.hashCode()
        source.lastUpdateTime = Date().time
        source.updateRecord.addResult(UpdateResult(false))
    }

    private fun probe(path: PathRecord): PathRecord {
        val start = System.currentTimeMillis()
        return try {
            UrlValidator.clientFactory().newCall(Request.Builder().url(path.url).build()).execute().use { response ->
                val bytes = response.body?.bytes()?.size ?: 0
                val time = System.currentTimeMillis() - start
                path.copy(
                    checkResult = if (response.isSuccessful) ProbeResult.SUCCESS else ProbeResult.FAIL,
                    checkMessage = "HTTP ${response.code}",
                    time = time,
                    bandwidth = (bytes * 1000L / maxOf(time, 1L)).toInt()
                )
            }
        } catch (e: Exception) {
            path.copy(checkResult = ProbeResult.FAIL, checkMessage = e.toString(), time = System.currentTimeMillis() - start)
        }
    }

    companion object {
        const val STOP = "SRC_STOP"
        private const val NODE_FILE = "节点.txt"
        private val instance = PathManager()

        @JvmStatic
        fun getInstance(): PathManager = instance
    }
}
