/*
 * Keeps the app's folder and file paths relative to the SD card root, each under a folder named by
 * the app_name resource, plus the root path itself as set by callers. initDirectories creates the
 * required entries through FileFacade.fileExists in array order, then loads the lines of the text
 * file into memory; FileFacade.resolvePath prefixes these paths with the root on older Android
 * versions.
 */
package app.util.file

import app.util2.Logger
import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import app.util.web.putPreference
import java.io.File
import java.util.ArrayList

object StoragePaths {

    /** SD 卡路径 */
    private var etpSdcardPath : String = "" // NOT null
    /**
     * Directory constants end with a separator, which SafFileOps.mkdirs treats as a directory; the
     * text file below has none, so it is created as a file.
     */
    private val appRootDir: String = MyApp.appContext.getString(R.string.app_name) + File.separator

    private val pdfDir: String = appRootDir + "PDF文件" + File.separator

    private val shareImageDir: String = appRootDir + "图片分享" + File.separator
    private val smsDir: String = appRootDir + "短信" + File.separator
    private val bookmarkQrDir: String = appRootDir + "图片分享" + File.separator + "书签二维码" + File.separator

    private val storageNodeDir: String = appRootDir + "储存节点" + File.separator
    private val commonNodeDir: String = appRootDir + "常效节点" + File.separator
    private val bookmarkDir: String = appRootDir + "书签目录" + File.separator
    private val videoDir: String = appRootDir + "视频目录" + File.separator


    private val exceptionDir: String = appRootDir + "异常/"
    private val otherShareDir: String = appRootDir + "其它分享资源/"
    private val shareDir: String = otherShareDir

    private val smsInsertFile: String = appRootDir + "短信插入内容.txt"
    private val rootDir: String = appRootDir
    private val smsInsertLines: MutableList<String> = ArrayList()
    private val requiredDirs: Array<String> = arrayOf(pdfDir, shareImageDir, exceptionDir, smsDir, shareDir)
    private val requiredFiles: Array<String> = arrayOf(smsInsertFile)

    private fun ensureDirectories(): Boolean {
        // The first entry that cannot be created is logged and ends the run with false, so the
        // remaining entries and the text file are not attempted.
        for (path in requiredDirs) {
            if (!FileFacade.fileExists(path)) {
                Logger.warn("FileManager", "创建“$path”失败！")
                return false
            }
        }
        for (path in requiredFiles) {
            if (!FileFacade.fileExists(path)) {
                Logger.warn("FileManager", "创建“$path”失败！")
                return false
            }
        }
        return true
    }

    fun getShareDir(): String {
        return shareDir
    }

    fun getOtherShareDir(): String {
        return otherShareDir
    }

    /** 下载的文件存入分享文件夹，以便分享 */
    fun getDownloadPath(): String {
        return shareDir
    }

    fun getStorageNodeDir(): String {
        return storageNodeDir
    }

    fun getCommonNodeDir(): String {
        return commonNodeDir
    }

    fun getEtpSdcardPath(): String {
        return etpSdcardPath
    }

    fun initDirectories(): Boolean {
        if (!ensureDirectories()) {
            return false
        }

        // Appends rather than replaces, so a second successful call adds the lines again.
        smsInsertLines.addAll(FileFacade.readLines(smsInsertFile))
        return true
    }

    fun saveEtpSdcardPath() {
        // Persists the value last given to setEtpSdcardPath; until then it is empty, which
        // FileFacade.getSdcardPath logs.
        putPreference(R.string.pref_key_etp_sdcard_path, etpSdcardPath)
    }

    fun setEtpSdcardPath(path: String) {
        etpSdcardPath = path
    }
}
