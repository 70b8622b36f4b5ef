/*
 * Wraps java.io.File and Kotlin file extensions to delete, create, test, read and write files and
 * directories given as path strings. Several methods return a Boolean or a nullable result and
 * send IOException to Logger instead of throwing. Creation is layered: createFileOrDirs and
 * createFileWithDirs first get the parent directory through createDirs, then call createFile. The
 * write helpers and getDataOutputStream run that creation before opening the file. A trailing
 * File.separator marks a path as a directory; without it the last segment is treated as a file
 * name.
 */
package app.util.file

import app.util2.Logger
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    /** 删除文件或整个目录 */
    fun deletePath(path: String): Boolean = File(path).deleteRecursively()

    /**
     * 删除目录下的所有文件或目录，不包括传入的路径指向的文件或目录
     *
     * @param path    目录路径
     */
    fun clearDirectory(path: String): Boolean {
        // An empty path, or one that is not an existing directory, counts as already clear and
        // returns true.
        if (path.isEmpty() || !File(path).isDirectory) return true
        var isSuccess = false
        try {
            // listFiles() yields null if the directory cannot be listed, and then nothing is
            // deleted; otherwise each direct child is removed recursively while the directory
            // itself stays.
            File(path).listFiles()?.let {
                it.forEach { file ->
                    file.deleteRecursively()
                }
            }
            isSuccess = true
        } catch (e: IOException) {
            Logger.exception("FileUtils", e)
        }
        return isSuccess
    }

    /**
     * 删除目录下的所有文件或目录，不包括传入的路径指向的文件或目录，可以不删除fileNames路径对应的文件或目录
     *
     * @param path    目录路径
     * @param excludedPath 不用删除的路径（文件或文件夹）列表（注意，不是路径，只是文件或者文件夹名）
     */
    fun clearDirectoryExcept(path: String, excludedPath: List<String>): Boolean {
        if (path.isEmpty() || !(File(path).isDirectory)) return true
        var isSuccess = false
        try {
            File(path).listFiles()?.let {
                it.forEach { file ->
                    if (!excludedPath.contains(file.name)) {
                        file.deleteRecursively()
                    }
                }
            }
            isSuccess = true
        } catch (e: IOException) {
            Logger.exception("FileUtils", e)
        }
        return isSuccess
    }

    private val CRLF_BYTES = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte())


    /**
     * 创建文件（传入的必须是文件路径），如果路径对应的文件不存在
     *
     * @param filePath  文件路径
     */
    fun createFile(filePath: String?): Boolean {
        // Null, blank, or a path ending in the separator (a directory path) is rejected with
        // false.
        if (filePath.isNullOrBlank() || filePath.endsWith(File.separator)) return false
        val file = File(filePath)
        var isOk = true
        // An existing regular file is left untouched and reported as true; createNewFile returns
        // false if a directory already occupies the path.
        if (!file.exists() || !file.isFile) {
            Logger.warn("FileUtils", "错误：${filePath}不存在，从新创建一个！")
            try {
                isOk = file.createNewFile()
            } catch (e: IOException) {
                Logger.exception("FileUtils", e)
                Logger.error("FileUtils", "创建“${filePath}”失败！")
                isOk = false
            }
        }
        return isOk
    }

    /**
     * 根据传入的参数是目录还是文件，确定是否应该创建文件或文件夹
     *
     * @param fileName 传入的文件或目录
     */
    fun createFileOrDirs(fileName: String): Boolean {
        var isCreateOk = false
        if (isExistingFile(fileName)) return true
        if (fileName.endsWith(File.separator)) {
            isCreateOk = createDirs(fileName)
        } else {
            // Keeps everything up to and including the last separator, e.g. "/a/b/c.txt" gives
            // "/a/b/", which createDirs treats as a directory because of the trailing separator; a
            // bare name with no separator gives an empty dirName, both checks fail and false is
            // returned.
            val dirName = fileName.substring(0, fileName.lastIndexOf(File.separator) + 1)
            if (isExistingDirectory(dirName) || createDirs(dirName)) // 文件夹存在或者创建文件夹成功
                isCreateOk = createFile(fileName)
        }
        return isCreateOk
    }

    /**
     * 创建文件，如果要操作文件的父目录经存在，则不用创建文件夹，否则连同父目录文件夹也一并创建，如果相应的文件已存在，则不做任何处理；如果传入的参数是path+name（文件路径+名称），则连同其父目录也一并创建；
     * @param filePath 文件路径
     */
    fun createFileWithDirs(filePath: String): Boolean {
        // createDirs treats a path without a trailing separator as a file and creates only its
        // parent, so "/a/b/c.txt" makes "/a/b"; createFile then adds c.txt, or returns true if it
        // already exists.
        val isDirsOk = createDirs(filePath)
        if (!isDirsOk) return false
        return createFile(filePath)
    }


    /**
     * 获取写入文件数据的DataOutputStream对象（文件路径可不存在）
     * @param outputFile 输出文件完整路径
     * @param append    为 true 时追加到已有内容之后
     *
     * 如果判定文件路径存在，不用再调用该函数，直接在需要的地方调用`val outputStream = DataOutputStream(BufferedOutputStream(FileOutputStream(outputFile)))`
     */
    fun getDataOutputStream(outputFile: String, append: Boolean): DataOutputStream? {
        // An existing file is reused; without append, FileOutputStream truncates it to zero
        // length.
        if (isExistingFile(outputFile) || createFileOrDirs(outputFile)) {
            var dataOutputStream: DataOutputStream?
            try {
                // The stream is buffered, so data reaches the file only after the caller flushes
                // or closes it; the caller owns the returned stream.
                dataOutputStream = DataOutputStream(BufferedOutputStream(FileOutputStream(outputFile, append)))
            } catch (e: FileNotFoundException) {
                Logger.error("FileUtils", "getDataOutputStream() ERROR: ${e.message}")
                dataOutputStream = null
            }
             return dataOutputStream
        }
        return null
    }

    /**
     * 读取文件文本
     */
    fun readFileText(fileName: String): String {
        // An empty name gives an empty string; any other path is read whole as UTF-8 text, and I/O
        // errors are not caught here but propagate to the caller.
        if (fileName.isEmpty()) return ""
        return (File(fileName).readText())
      }


    /**
     * 判断文件是否存在
     * @param filePath 文件路径
     * @return 存在返回 true，反之，返回 false。
     */
    fun isExistingFile(filePath: String?): Boolean {
        if (filePath.isNullOrBlank()) return false
        val file = File(filePath)
        return file.exists() && file.isFile
    }


    /**
     * 判断文件夹否存在
     * @param dirPath 文件夹路径
     * @return 存在返回 true，反之，返回 false。
     */
    fun isExistingDirectory(dirPath: String?): Boolean {
        if (dirPath.isNullOrBlank()) return false
        val file = File(dirPath)
        return file.exists() && file.isDirectory
    }


    /**
     * 创建文件夹（不创建文件）
     * @param filePath 文件夹路径或文件路径（此时，最后一级将被看作是文件而非文件夹）
     * @return 是否创建成功
     */
    fun createDirs(filePath: String): Boolean {
        if (filePath.isEmpty()) return false
        val dirFile: File
        if (filePath.endsWith(File.separator)) {
            dirFile = File(filePath)
        } else {
            // Without a trailing separator the last segment is taken as a file name and only its
            // parent is used, e.g. "/a/b" yields directory "/a".
            dirFile = File(filePath).parentFile
        }
        // 如果目录已经存在，则直接返回成功
        if (dirFile.exists() && dirFile.isDirectory) {
            return true
        }
        // 创建目录
        return dirFile.mkdirs()
    }


    /**
     * 读取该文件指定长度的内容
     * @param indexStart 写入缓冲区的起始位置
     * @param len 该文件要读取的长度
     * @return Byte array，读取失败时返回 null
     */
    fun readFileBytes(file: File?, indexStart: Int, len: Int): ByteArray? {
        var arr: ByteArray? = null
        if (file != null && file.exists() && file.isFile) {
            try {
                // The buffer holds len bytes; reading starts at the beginning of the file and
                // writes into the buffer from offset indexStart, and a single read may return
                // fewer bytes, leaving the rest zero.
                val buffer = ByteArray(len)
                FileInputStream(file).use {
                    it.read(buffer, indexStart, len)
                }
                // The buffer is returned even after a short read; null comes back only for a null
                // or missing file, a non-file, or an IOException.
                arr = buffer
            } catch (e: IOException) {
                Logger.exception("FileUtils", e)
            }
        }
        return arr
    }
    /**
     * The default len is the whole file length as Int, so passing just a name reads the entire
     * file; a missing file has length 0 and the inner overload then returns null.
     */
    fun readFileBytes(fileName: String, indexStart: Int = 0, len: Int = File(fileName).length().toInt()): ByteArray? {
        var arr: ByteArray? = null
        if (!fileName.isNullOrBlank()) {
            arr = readFileBytes(File(fileName), indexStart, len)
        }
        return arr
    }

    /**
     * 读取文件内容
     * @return List<String>
     */
    fun readLines(filePath: String?): List<String> {
        var fileLines = listOf<String>()
        // Returns an empty list, never null, when the path is null, empty, not a regular file, or
        // reading fails.
        if ((!filePath.isNullOrEmpty()) && isExistingFile(filePath)) {
            try {
                fileLines = File(filePath).readLines()
            } catch (e: IOException) {
                Logger.exception("FileUtils", e)
            }
        }
        return fileLines
    }



    /**
     * 向文件写入字节数据（文件不存在则创建）
     * @param file 文件
     * @return 是否写入成功
     */
    fun writeBytes(file: File, data: ByteArray, isAppend: Boolean): Boolean {
        // Parent directories and the file are created first; if that fails, nothing is written and
        // false is returned.
        if (!createFileWithDirs(file.absolutePath)) return false
        var isOk = true
        try {
            if (isAppend) {
                // appendBytes adds to the end, while writeBytes replaces the whole content.
                file.appendBytes(data)
            } else {
                file.writeBytes(data)
            }
        } catch (e: IOException) {
            isOk = false
            Logger.exception("FileUtils", e)
        }
        return isOk
    }


    /**
     * 根据path获取文件（如果文件不存在则创建）并写入字节数据
     * @param path 文件路径
     * @return 是否写入成功
     */
    fun writeBytes(path: String, data: ByteArray, isAppend: Boolean): Boolean {
        // Same steps as the File overload, but the File is built from path after creation
        // succeeds.
        if (!createFileWithDirs(path)) return false
        var isOk = true
        try {
            val file = File(path)
            if (isAppend) {
                file.appendBytes(data)
            } else {
                file.writeBytes(data)
            }
        } catch (e: IOException) {
            isOk = false
            Logger.exception("FileUtils", e)
        }
        return isOk
    }

}
