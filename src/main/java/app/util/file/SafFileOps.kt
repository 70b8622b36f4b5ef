/*
 * Resolves slash-separated relative paths inside a Storage Access Framework document tree whose
 * URI string is held in treeRoot, and caches the DocumentFile found for each path prefix.
 * findDocumentFile and mkdirs share one walk: split the path, build its prefixes, scan the cache
 * from the deepest prefix back, then descend with findFile from the nearest cached node. mkdirs
 * creates missing segments on the way, while findDocumentFile gives up. The tree must be set
 * through setTreeRoot or loadTreeRoot before any lookup, and setting a reachable tree empties the
 * cache. The read and write helpers open the found document's URI through the app's
 * contentResolver.
 */
package app.util.file

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import app.util.web.putPreference
import app.util2.MimeTypes
import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.HashMap

/**
 * SAF (Storage Access Framework) 文件操作门面
 *
 * 提供 DocumentFile 缓存 + 逐级 mkdirs + 读写操作。
 */
object SafFileOps {

    /** 文档树根 — 调用 setTreeRoot 时初始化 */
    private var treeRoot = ""

    /** 文档根目录 — 由 setTreeRoot 设置 */
    private var documentRoot = ""

    /** DOCUMENT FILE CACHE */
    private var documentCache: MutableMap<String, DocumentFile?> = HashMap()

    private val lineSeparatorBytes = byteArrayOf(0X0D, 0X0A)

    // ====================== TREE ROOT ======================

    /** 文档树已知 且 文件可访问 */
    fun isTreeRootValid(): Boolean {
        // Replaces the in-memory treeRoot with the "TREE_ROOT" preference, so a stored empty
        // string makes every later lookup fail until a tree is set again.
        treeRoot = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)
            .getString("TREE_ROOT", "") as String
        if (treeRoot.isEmpty()) {
            return false
        }
        val df = fromTreeRoot(treeRoot)
        // fromTreeRoot builds a fresh DocumentFile, so exists() checks current access to the tree
        // rather than cached state.
        return df != null && df.exists()
    }

    fun clearCache() {
        documentCache.clear()
    }

    /** 通过 DocumentFile 清空目录 */
    fun clearDirectory(path: String): Boolean {
        // A missing path counts as success and a file yields false; otherwise each child is
        // deleted, per-child results are ignored, and the cache keeps its entries for them.
        val df = findDocumentFile(path)
        if (df != null && df.exists()) {
            if (!df.isDirectory) {
                return false
            }
            val files = df.listFiles()
            for (df2 in files) {
                df2.delete()
            }
        }
        return true
    }

    private fun splitPath(path: String): List<String> {
        return if (path.isEmpty()) {
            emptyList()
        } else {
            // 按分隔符拆分并去掉空段
            val parts = path.split(File.separator).toMutableList()
            // Removing from the end keeps earlier indices valid: "/a//b/" splits to "", "a", "",
            // "b", "" and leaves "a", "b".
            for (i in parts.size - 1 downTo 0) {
                if (parts[i].isEmpty()) {
                    parts.removeAt(i)
                }
            }
            return parts
        }
    }

    private fun accumulatePaths(parts: List<String>): List<String> {
        val result: MutableList<String> = ArrayList()
        var acc = ""
        // Builds one cache key per prefix: "a", "b", "c.txt" become "a", "a/b", "a/b/c.txt", with
        // no leading or trailing separator.
        for (p in parts) {
            if (acc.isNotEmpty()) {
                acc += File.separator
            }
            acc += p
            result.add(acc)
        }
        return result
    }

    /** 创建目录及父目录 */
    fun mkdirs(filePath: String): Boolean {
        val trimmed = filePath.trim()
        // With no tree the call fails; an empty path has no segments and returns true.
        val root = fromTreeRoot(treeRoot) ?: return false

        // Without a trailing separator the last segment is created as a file whose MIME type comes
        // from its extension.
        val isDir = trimmed.endsWith(File.separator)
        val strings = splitPath(trimmed)
        val partCount = strings.size

        // 预计算所有节点的累积路径
        val accumulateds = accumulatePaths(strings)
        val pathCount = accumulateds.size

        val searchStart: Int
        val currentRoot: DocumentFile

        // 单次扫描：从后往前找第一个有效缓存节点
        var i = pathCount - 1
        var foundCached: DocumentFile? = null
        var foundIdx = -1
        // Deepest cached prefix that still exists wins; for "a/b/c.txt" with only "a" cached,
        // foundIdx is 0, so the walk starts at "b" under that node.
        while (i >= 0) {
            val cached = getCachedFile(accumulateds[i])
            if (cached != null && cached.exists()) {
                foundCached = cached
                foundIdx = i
                break
            }
            i--
        }
        if (foundCached != null) {
            if (foundIdx == pathCount - 1) return true // 最终目标已缓存
            searchStart = foundIdx + 1
            currentRoot = foundCached
        } else {
            searchStart = 0
            currentRoot = root
        }

        // Slot i - searchStart holds segment i's node, and the slot before it is that segment's
        // parent.
        val nextRoots = arrayOfNulls<DocumentFile>(partCount - searchStart)
        for (i in searchStart until partCount) {
            val data: DocumentFile?
            if (i == partCount - 1) {
                // 最后一级：缓存未命中时查找，不存在则按目录或文件创建
                val accumulatedPath = accumulateds[i]
                data = getCachedFile(accumulatedPath)
                nextRoots[i - searchStart] = data
                if (data == null || !data.exists()) {
                    // The parent comes from currentRoot only when the last segment is also the
                    // first one walked.
                    val parent = if (partCount - searchStart == 1) {
                        currentRoot
                    } else {
                        nextRoots[i - 1 - searchStart]
                    }
                    if (parent == null) {
                        return false
                    }
                    val child = parent.findFile(strings[i])
                    nextRoots[i - searchStart] = child
                    if (child == null || !child.exists()) {
                        if (isDir) {
                            nextRoots[i - searchStart] = parent.createDirectory(strings[i])
                        } else {
                            val strMimeType = MimeTypes.getMimeType(File(strings[i]).extension)
                            nextRoots[i - searchStart] = parent.createFile(strMimeType, strings[i])
                        }
                    }
                    // Caching a null result reads back as a miss, and the check at the loop end
                    // then returns false.
                    cacheFile(accumulatedPath, nextRoots[i - searchStart])
                }
            } else {
                // 中间目录：缓存未命中时查找，不存在则创建目录
                val accumulatedPath = accumulateds[i]
                data = getCachedFile(accumulatedPath)
                nextRoots[i - searchStart] = data
                if (data == null || !data.exists()) {
                    val parent = if (i == searchStart) currentRoot else nextRoots[i - 1 - searchStart]
                    if (parent != null) {
                        val child = parent.findFile(strings[i])
                        nextRoots[i - searchStart] = child
                        if (child != null) {
                            if (!child.exists()) {
                                nextRoots[i - searchStart] = parent.createDirectory(strings[i])
                            }
                        } else {
                            nextRoots[i - searchStart] = parent.createDirectory(strings[i])
                        }
                        cacheFile(accumulatedPath, nextRoots[i - searchStart])
                    } else {
                        return false
                    }
                }
            }
            // The first segment left null or missing ends the call with false; directories already
            // created stay and remain cached.
            if (nextRoots[i - searchStart] == null || !nextRoots[i - searchStart]!!.exists()) {
                return false
            }
        }
        return true
    }

    /** 打开输出流 */
    fun openOutputStream(fileName: String, append: Boolean): DataOutputStream? {
        // A missing file is created first, parents included; a name ending in a separator or
        // naming a directory then fails the isFile check and yields null.
        val fileExists = isFileExists(fileName)
        if (!fileExists) {
            val created = mkdirs(fileName)
            if (!created) {
                return null
            }
        }
        val df = findDocumentFile(fileName)
        if (df != null && df.exists() && df.isFile) {
            try {
                val os = MyApp.appContext.contentResolver
                    .openOutputStream(df.uri, if (append) "wa" else "w")
                return if (os != null) DataOutputStream(os) else null
            } catch (fne: FileNotFoundException) {
                return null
            }
        } else {
            return null
        }
    }

    /** 定位文档文件 通过缓存或逐级查找 */
    fun findDocumentFile(fileName: String): DocumentFile? {
        val trimmed = fileName.trim()

        // A direct hit is returned without an exists() check; a leading separator misses here, but
        // the prefix scan below still matches "a/b".
        var df = getCachedFile(trimmed)
        if (df != null) return df

        var cachedRoot = fromTreeRoot(treeRoot)
        if (cachedRoot == null || !cachedRoot.exists()) {
            return null
        }
        val strings = splitPath(trimmed)
        val arrayLength = strings.size
        // A path with no segments, such as a single separator, is the tree root itself.
        if (arrayLength == 0) return cachedRoot
        val accumulateds = accumulatePaths(strings)
        val pathLength = accumulateds.size

        val searchStart: Int
        val currentRoot: DocumentFile

        var i = pathLength - 1
        var found: DocumentFile? = null
        var foundIdx = -1
        while (i >= 0) {
            val cached = getCachedFile(accumulateds[i])
            if (cached != null && cached.exists()) {
                found = cached
                foundIdx = i
                break
            }
            i--
        }
        if (found != null) {
            if (foundIdx == pathLength - 1) return found
            searchStart = foundIdx + 1
            currentRoot = found
        } else {
            searchStart = 0
            currentRoot = cachedRoot
        }

        val nextRoots = arrayOfNulls<DocumentFile>(arrayLength - searchStart)
        // Same walk as mkdirs with nothing created: the first missing segment returns null, and
        // each segment found is cached.
        for (i in searchStart until arrayLength) {
            val accumulatedPath = accumulateds[i]
            if (i == arrayLength - 1) {
                df = getCachedFile(accumulatedPath)
                nextRoots[i - searchStart] = df
                if (df == null || !df.exists()) {
                    cachedRoot = if (arrayLength - searchStart == 1) currentRoot else nextRoots[i - 1 - searchStart]
                    if (cachedRoot == null) {
                        return null
                    }
                    df = cachedRoot.findFile(strings[i])
                    nextRoots[i - searchStart] = df
                    if (df == null || !df.exists()) {
                        return null
                    }
                    cacheFile(accumulatedPath, df)
                }
            } else {
                df = getCachedFile(accumulatedPath)
                nextRoots[i - searchStart] = df
                if (df == null || !df.exists()) {
                    cachedRoot = if (i == searchStart) currentRoot else nextRoots[i - 1 - searchStart]
                    if (cachedRoot == null) {
                        return null
                    }
                    df = cachedRoot.findFile(strings[i])
                    nextRoots[i - searchStart] = df
                    if (df == null || !df.exists()) {
                        return null
                    }
                    cacheFile(accumulatedPath, df)
                }
            }
        }
        // Every miss returned early, so this last slot holds the target.
        return nextRoots[arrayLength - 1 - searchStart]
    }

    /** 获取文档 URI */
    fun getDocumentUri(fileName: String): Uri? {
        return findDocumentFile(fileName)?.uri
    }

    /** 设置文档树根 */
    fun setTreeRoot(tree: String): Boolean {
        // The value is kept and persisted before validation, so an unreachable tree still replaces
        // the old one; only a reachable tree updates documentRoot and empties the cache.
        treeRoot = tree
        if (treeRoot.isEmpty()) {
            return false
        }
        putPreference(R.string.pref_tree_root, treeRoot)

        val df = fromTreeRoot(treeRoot)
        val isSuccess = (df != null && df.exists())
        if (isSuccess) {
            // 设置文档根目录
            documentRoot = treeRoot.substring(treeRoot.lastIndexOf(File.separator))
            documentRoot = "$treeRoot/document$documentRoot"
            clearCache()
        }
        return isSuccess
    }

    fun loadTreeRoot() {
        treeRoot = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)
            .getString("TREE_ROOT", "") as String
        if (treeRoot.isEmpty()) {
            return
        }
        // Runs setTreeRoot with the stored value so documentRoot and the cache follow it.
        setTreeRoot(treeRoot)
    }

    /** 判断文件是否存在 */
    fun isFileExists(fileName: String): Boolean {
        if (fileName.isEmpty()) {
            return false
        }
        val df = findDocumentFile(fileName)
        // Directories, including the tree root returned for a separator-only path, give false.
        return if (df != null && df.exists()) {
            df.isFile
        } else {
            false
        }
    }

    fun readLines(fileName: String): MutableList<String> {
        val list: MutableList<String> = ArrayList()
        val df = findDocumentFile(fileName)
        if (df != null && df.exists() && df.isFile) {
            try {
                val opened = MyApp.appContext.contentResolver.openInputStream(df.uri)
                if (opened != null) {
                    // Lines are added only after the reader finishes, so an IOException leaves the
                    // list empty; decoding uses the platform default charset.
                    BufferedReader(InputStreamReader(opened)).use { reader -> list.addAll(reader.readLines()) }
                    opened.close()
                }
            } catch (_: IOException) {
            }
        }
        return list
    }

    fun cacheFile(accumulatedPath: String, documentFile: DocumentFile?) {
        // Keys are accumulatePaths prefixes; null values are allowed and look like a miss.
        documentCache[accumulatedPath] = documentFile
    }

    fun getCachedFile(fileName: String): DocumentFile? {
        var accumulatedPath = fileName
        // Only one trailing separator is removed, so "a/b/" and "a/b" share a key.
        if (accumulatedPath.endsWith(File.separator)) {
            accumulatedPath = accumulatedPath.substring(0, accumulatedPath.length - 1)
        }
        return documentCache[accumulatedPath]
    }

    fun fromTreeRoot(treeRoot: String): DocumentFile? = if (treeRoot.isEmpty()) {
        null
    } else {
        // Builds a new DocumentFile on every call; an empty string gives null, which the lookups
        // treat as having no tree.
        DocumentFile.fromTreeUri(MyApp.appContext, Uri.parse(treeRoot))
    }
}
