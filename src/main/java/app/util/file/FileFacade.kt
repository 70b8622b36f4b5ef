/*
 * Routes work on paths relative to the SD card root to SafFileOps on Android 10 (API 29) and
 * later, and to FileUtils with the root prefixed on older versions. Callers pass relative paths
 * such as the StoragePaths constants, which SafFileOps resolves against its document tree instead.
 * The two delete helpers and the name helpers behave the same on every version.
 */
package app.util.file

import android.os.Build
import app.util2.Logger
import java.io.DataOutputStream
import java.io.File

/**
 * SAF 感知的文件操作门面
 *
 * 按系统版本在 SafFileOps 与 FileUtils 之间选择实现
 */
object FileFacade {

    private val scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    private val legacyStorage = Build.VERSION.SDK_INT in Build.VERSION_CODES.M until Build.VERSION_CODES.Q

    /** 将相对路径解析为绝对路径：sdcardPath + "/" + file */
    fun resolvePath(fileName: String): String {
        // With root "/sd" and "a/b.txt" this gives "/sd/a/b.txt"; an empty root gives "/a/b.txt".
        return getSdcardPath() + File.separator + fileName
    }

    /** 删除目录 */
    fun deleteFile(path: File) {
        // Takes an absolute File, uses FileUtils on every version, and does nothing when the path
        // is absent.
        if (path.exists()) {
            FileUtils.clearDirectory(path.absolutePath)
        }
    }

    /** 删除但排除指定文件 */
    fun deleteExcluding(path: File, excludedPath: List<String>) {
        if (path.exists()) {
            FileUtils.clearDirectoryExcept(path.absolutePath, excludedPath)
        }
    }

    /** 检查相对路径的文件是否存在；不存在时自动创建 */
    fun fileExists(file: String): Boolean {
        // On the SAF side missing segments are created through mkdirs, where a trailing separator
        // makes the last one a directory.
        return if (scopedStorage) {
            SafFileOps.mkdirs(file)
        } else {
            FileUtils.createFileOrDirs(resolvePath(file))
        }
    }

    /** 安全获取 SD 卡根路径 */
    fun getSdcardPath(): String {
        val result = StoragePaths.getEtpSdcardPath()
        // An empty root is only logged; callers still receive it.
        if (result.isEmpty()) {
            Logger.warn("DFile", "FileManager.pathSdcard is EMPTY!")
        }
        return result
    }

    fun clearDirectory(fileName: String): Boolean {
        return if (scopedStorage) {
            SafFileOps.clearDirectory(fileName)
        } else {
            FileUtils.clearDirectory(resolvePath(fileName))
        }
    }

    fun isScopedStorage(): Boolean = scopedStorage

    /** 打开输出流 — 兼容 SAF + 传统 IO */
    fun openOutputStream(fileName: String, append: Boolean): DataOutputStream? {
        return if (scopedStorage) {
            SafFileOps.openOutputStream(fileName, append)
        } else {
            val path = resolvePath(fileName)
            FileUtils.getDataOutputStream(path, append)
        }
    }

    /** 由文件路径得到对应的字符串 */
    fun getFileExtension(fileName: String): String {
        return File(fileName).extension
    }

    /** 提取文件名 */
    fun getFileName(fileName: String): String {
        return File(fileName).name
    }

    /** 构建标准分享文件路径 */
    fun buildSavePath(url: String, fileNameSaved: String): String {
        // The share directory already ends with a separator, so an empty saved name and a url
        // ending in "/docs/a.pdf" give share dir + "a.pdf", still relative to the root.
        return StoragePaths.getShareDir() +
            (if (fileNameSaved.isEmpty()) getFileName(url) else fileNameSaved)
    }

    fun isRegularFile(fileName: String): Boolean {
        return if (scopedStorage) {
            SafFileOps.isFileExists(fileName)
        } else {
            // A path containing "storage" anywhere is used as given; "a/b.txt" gets the root
            // prefixed first.
            FileUtils.isExistingFile(
                if (fileName.indexOf("storage") < 0) resolvePath(fileName) else fileName
            )
        }
    }

    fun readLines(fileName: String): List<String> {
        return if (scopedStorage) {
            SafFileOps.readLines(fileName)
        } else {
            FileUtils.readLines(resolvePath(fileName))
        }
    }
}
