/*
 * Provides an abstract activity base that handles storage access, APK downloads through a
 * foreground service, and package installation for its subclasses. onCreate sets the content view
 * and validates arguments. It then checks storage passively before the subclass's initData and
 * onAfterCreate run. Public entry points such as downloadFile, installOrDownload and
 * checkThenTryToDo go through requestPermission. requestPermission stores a PermissionCallback
 * that checkPermissions, the system result callbacks or the directory picker later resolve through
 * onPermissionGranted or onPermissionDenied, which run it and then clear it. Download state is
 * shared with the service through DownloadQueue's task map, keyed by download URL, and a local
 * broadcast receiver keeps that map current between onResume and onPause.
 */
package org.dravenex.szmj.notification.ui.base

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import java.io.File
import org.s401.szmj.R
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.activity.SimpleBaseActivity
import org.dravenex.szmj.notification.service.DownloadServiceWithRemoteView2
import app.catalog.StoragePermissions
import app.util.file.FileFacade
import app.util.file.FileUtils
import app.util.file.SafFileOps
import app.util.file.StoragePaths
import app.util.ui.showDialog
import app.util.ui.showDialogByRes
import app.util.ui.showNoticeDialog
import app.util.ui.showToast
import app.util2.InstallHelper
import app.util2.Logger
import download.event.BaseDownloadEvent
import download.event.CancelDownloadEvent
import download.event.FailureDownloadEvent
import download.event.FileInfo
import download.event.IndexMode
import download.event.PauseDownloadEvent
import download.event.ProgressDownloadEvent
import download.event.ResumeDownloadEvent
import download.event.StartDownloadEvent
import download.event.SuccessDownloadEvent
import download.queue.DownloadQueue
import download.queue.PermissionCallback

abstract class BaseActivity : SimpleBaseActivity() {

    /**
     * Holds the last FileInfo that setDownloadInfo handed to doRealDownload.
     */
    private var currentDownloadInfo : FileInfo? = null
    /**
     * Holds the FileInfo waiting to be installed, with its path normalized by
     * updatePendingInstallInfo. installDownloadedApp clears it only after the installer activity
     * starts. If that start fails, or the install permission is still missing, the value stays for
     * the retry made when the unknown-sources settings screen returns.
     */
    var pendingInstallInfo : FileInfo? = null
        private set
    /**
     * Holds the callback from the latest requestPermission call. A newer request overwrites one
     * that has not been resolved yet, and onPermissionGranted and onPermissionDenied set it back
     * to null after invoking it, so it fires at most once.
     */
    private var permissionCallback : PermissionCallback? = null
    /**
     * When true, the next directory-picker result counts as a change of directory rather than part
     * of a permission request. Cancelling the picker then does not call onPermissionDenied, and a
     * successful pick is saved without calling onPermissionGranted.
     */
    var treePickerPending = false

    private val TAG = "BaseActivity"

    private var indexMode : IndexMode = IndexMode.INDEX_STANDARD

    abstract fun getContentView(): View?

    abstract fun validateArguments(): Boolean
    abstract fun initData(savedInstanceState: Bundle?)
    abstract fun onAfterCreate()
    /**
     * Receives only SuccessDownloadEvent instances, and only for URLs already present in the
     * download queue.
     */
    abstract fun onDownloadUpdate(event: BaseDownloadEvent)
    /**
     * Runs after every reloadState. Because checkStoragePermission can trigger it from onCreate
     * before initData, it must cope with data that is not initialized yet.
     */
    abstract fun refreshUi()

    /**
     * Handles only the service's broadcast action and dispatches on the command id extra. Ids that
     * match no branch are ignored.
     */
    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            if (intent == null) return
            when (intent.action) {
                DownloadServiceWithRemoteView2.SERVICE_BROADCAST_ACTION -> {
                    val commandId = intent.getIntExtra(DownloadServiceWithRemoteView2.PARAM_EXTRA_COMMAND_ID, -1)
                    when (commandId) {
                        DownloadServiceWithRemoteView2.SERVICE_COMMAND_ID_REPORT_NUMBER_OF_UNFINISHED_TASKS -> {
                            // A missing count extra reads as 0, so the toast then reports zero
                            // files.
                            val intVal = intent.getIntExtra(DownloadServiceWithRemoteView2.PARAM_EXTRA_INT, 0)
                            this@BaseActivity.showToast("正在下载的文件有 " + intVal + " 个")
                        }
                        DownloadServiceWithRemoteView2.SERVICE_COMMAND_ID_REPORT_STATUS_BAR_PROGRESS -> {
                            // Each progress report carries the task's latest event; a null
                            // parcelable is dropped.
                            val msg = intent
                                .getParcelableExtra<BaseDownloadEvent>(DownloadServiceWithRemoteView2.PARAM_EXTRA_PARCELABLE)
                            if (msg != null) {
                                val fileDownloadUrl = msg.fileInfo.downUrl
                                // 只更新已在下载队列中的任务
                                if (DownloadQueue.getTasks().containsKey(fileDownloadUrl)) {
                                    // Storing the event here is what later lets doRealDownload
                                    // tell whether a URL is queued, running, paused, finished or
                                    // failed. Checking the key first keeps an event for a URL that
                                    // is no longer queued from putting it back.
                                    DownloadQueue.getTasks()[fileDownloadUrl] = msg
                                    // Progress, pause and failure events only update the map; the
                                    // subclass hook sees completed downloads alone.
                                    if (msg is SuccessDownloadEvent) {
                                        onDownloadUpdate(msg)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passive check at creation that never prompts. From API 29 the saved SAF tree is loaded only
     * if it is still valid. Below API 23 (M), storage permissions are granted at install, so the
     * first operand is true and initStoragePath always runs. From 23 to 28 it runs only if every
     * runtime storage permission is already held.
     */
    private fun checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 29) {
            // 已设置并可访问目录时直接加载
            if (hasStorageAccess()) {
                SafFileOps.loadTreeRoot()
                reloadState()
            }
        } else if (!(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 29) || hasStoragePermission()) {
            initStoragePath()
        }
    }

    private fun initStoragePath() {
        // The preference key is itself a string resource, so the saved path is looked up under
        // that resource's text in the default shared preferences.
        val prefKey = getString(R.string.pref_key_etp_sdcard_path, "")
        StoragePaths.setEtpSdcardPath(PreferenceManager.getDefaultSharedPreferences(this).getString(prefKey, "") as String)
        // An empty saved path means none was stored yet. The external storage root is then used
        // and persisted, and an empty string is used if that directory is unavailable.
        if (StoragePaths.getEtpSdcardPath().isEmpty()) {
            // 没有保存过路径时使用外部存储根目录
            StoragePaths.setEtpSdcardPath(Environment.getExternalStorageDirectory()?.absolutePath ?: "")
            StoragePaths.saveEtpSdcardPath()
        }
        reloadState()
    }

    /**
     * Called after each change to the storage root so the directories are set up and the subclass
     * refreshes its UI.
     */
    private fun reloadState() {
        StoragePaths.initDirectories()
        refreshUi()
    }

    private fun applyStatusBarColor() {
        val color = ResourcesCompat.getColor(resources, R.color.colorPrimary, this.theme)
        window.statusBarColor = color
    }

    @RequiresApi(21)
    private fun hasStorageAccess(): Boolean {
        return SafFileOps.isTreeRootValid()
    }

    /**
     * Both guards show the same toast: there is no pending FileInfo, or it has no source according
     * to hasSource.
     */
    private fun installDownloadedApp() {
        if (pendingInstallInfo == null) {
            showToast("程序安装出现错误")
            return
        }

        val info = pendingInstallInfo as FileInfo

        if (!info.hasSource()) {
            showToast("程序安装出现错误")
            return
        }

        // pendingInstallInfo is cleared only once startActivity succeeds. If no installer can
        // handle the intent, the exception is caught, the info is kept and a toast is shown.
        try {
            startActivity(InstallHelper.createInstallIntent(this, info))
            pendingInstallInfo = null
        } catch (ex: Exception) {
            ex.printStackTrace()
            showToast("没有找到合适的应用安装程序")
        }
    }

    /**
     * The URI string is trimmed before it is stored as the tree root. Saving always ends any
     * pending directory change.
     */
    private fun saveTreeUri(treeUri: Uri) {
        val treeUriTrimmed : String = treeUri.toString().trim()
        SafFileOps.setTreeRoot(treeUriTrimmed)
        reloadState()

        treePickerPending = false
        Logger.debug(TAG, "Uri: $treeUriTrimmed")
    }

    /**
     * Without a stored callback, for example after a picker result arrives unexpectedly, a generic
     * cancellation toast is shown instead.
     */
    private fun onPermissionDenied() {
        if (permissionCallback == null) {
            showToast("\uD83D\uDE18 没有权限，下载被取消", false)
            return
        }
        permissionCallback?.onDenied()
        permissionCallback = null
    }

    private fun canInstallPackages(): Boolean {
        // Before API 26 there is no per-app permission to install unknown apps, so this returns
        // true.
        return Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls()
    }

    /**
     * LocalBroadcastManager is bound to the application context, so registration does not depend
     * on this activity's context object. Calls must pair register with unregister.
     */
    private fun setReceiverRegistered(isRegistered: Boolean) {
        if (isRegistered) {
            val filter = IntentFilter()
            filter.addAction(DownloadServiceWithRemoteView2.SERVICE_BROADCAST_ACTION)
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(downloadReceiver, filter)
        } else {
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(downloadReceiver)
        }
    }

    /**
     * 由外部调用的检查权限函数
     * 使用结果回调的方式自定义对成功和失败后操作
     */
    fun requestPermission(onPermStateChanged: PermissionCallback) {
        // Stores the callback before checking, because the check may finish asynchronously in a
        // dialog, the picker or a system result.
        permissionCallback = onPermStateChanged
        checkPermissions()
    }

    /**
     * 检查所需的存储权限，缺少时发起申请
     */
    private fun checkPermissions() {
        // From API 29 a missing or invalid tree launches the directory picker and returns, and
        // handleTreePickResult resolves the callback. From API 23 to 28, the rationale dialog
        // leads to the app settings, whose result comes back under
        // REQUEST_CODE_ALL_FILES_ACCESS_PERMISSION. Otherwise the runtime permission request
        // reports to onRequestPermissionsResult. Below API 23, with a valid tree, or with
        // permission already held, the code falls through and grants immediately.
        if (Build.VERSION.SDK_INT >= 29) {
            if (!hasStorageAccess()) {
                pickSaveDirectory()
                return
            }
            SafFileOps.loadTreeRoot()
        } else if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 29) {
            // The rationale is checked before hasStoragePermission. Android returns true for it
            // only after an earlier denial of a permission that is still not granted, so a user
            // who already granted it skips the dialog.
            if (shouldShowRationale()) {
                val msg = getString(
                    R.string.rationale_for_storage_permission,
                    getString(R.string.permission_name_storage)
                )
                val positiveBtn = getString(R.string.go_to_the_settings)

                showDialog(message = msg, btnPositive = positiveBtn, onPositive = {
                    openAppDetailsSettings() }, onNegative = {
                    onPermissionDenied() })
                return
            }
            if (!hasStoragePermission()) {
                requestStoragePermission()
                return
            }
        }

        // Storage is reloaded before the callback runs, so the granted action sees initialized
        // directories.
        reloadState()
        onPermissionGranted()
    }

    /**
     * 请求对一般存储空间的总括权限
     */
    private fun requestStoragePermission() {
        // The explanatory dialog appears only while no sdcard path has been saved yet, which is
        // the state before initStoragePath first succeeds. Later requests go straight to the
        // system prompt. Both routes report back under REQUEST_CODE_STORAGE_PERMISSIONS.
        val prefKey = getString(R.string.pref_key_etp_sdcard_path, "")
        val sdCardPath = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(prefKey, "") as String

        if (sdCardPath.isEmpty()) {
            val msg = getString(
                R.string.request_details_about_permission,
                getString(R.string.permission_name_storage)
            )
            val positiveBtn = getString(R.string.dialog_i_know)
            showDialog(
                message = msg,
                btnPositive = positiveBtn,
                onPositive = {
                    ActivityCompat.requestPermissions(
                        this@BaseActivity,
                        StoragePermissions.getPermissions(),
                        REQUEST_CODE_STORAGE_PERMISSIONS
                    )
                }, onNegative = {
                    onPermissionDenied() })
        } else {
            ActivityCompat.requestPermissions(
                this,
                StoragePermissions.getPermissions(),
                REQUEST_CODE_STORAGE_PERMISSIONS
            )
        }
    }

    /**
     * 请求对特定目录的访问权限
     */
    @RequiresApi(21)
    fun pickSaveDirectory() {
        // The tree root is read under the literal key "TREE_ROOT". When none is stored, an
        // explanation comes first and the picker opens from its positive button. With a stored
        // root, the picker opens directly, so the user can choose again.
        val treeUri = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("TREE_ROOT", "") as String

        if (treeUri.isEmpty()) {
            showDialogByRes(
                messageId = R.string.request_saving_path,
                btnPositiveId = R.string.dialog_i_know,
                onPositive = {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    startActivityForResult(intent, REQUEST_CODE_PICK_DIR)
                }
            )
            return
        }

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(intent, REQUEST_CODE_PICK_DIR)
    }

    /* 接收系统授权的回调消息 REQUEST_CODE_* */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?) {
        // Each request code is matched to the flow that started it. Unknown codes fall through to
        // the superclass.
        when (requestCode) {
            REQUEST_CODE_ALL_FILES_ACCESS_PERMISSION ->
                if (hasStoragePermission()) {
                    Logger.info(TAG, "获得权限了！")
                    showToast("成功获得访问存储空间的权限")
                    initStoragePath()
                    onPermissionGranted()
                } else {
                    onPermissionDenied()
                }

            REQUEST_CODE_PICK_DIR ->
                handleTreePickResult(resultCode, data)

            REQUEST_CODE_INSTALL_PERMISSION ->
                if (canInstallPackages()) {
                    showToast("成功获得安装程序的权限，开始安装...")
                    installDownloadedApp()
                } else {
                    showToast("获取安装程序权限失败，安装取消了")
                }

            else ->
                super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @TargetApi(21)
    private fun handleTreePickResult(resultCode: Int, data: Intent?) {
        // Cancelling a picker that a permission request started counts as a denial. Cancelling a
        // pending directory change only resets the flag.
        if (resultCode != Activity.RESULT_OK) {
            if (!treePickerPending) {
                onPermissionDenied()
            }
            treePickerPending = false
            return
        }

        val treeUri: Uri? = data?.data
        if (treeUri == null) {
            onPermissionDenied()
            return
        }

        // Taking the persistable read and write grant keeps access to the tree after the app
        // restarts. It is taken before the comparison, so it is renewed even when the same tree is
        // picked again.
        contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val savedRoot = prefs.getString("TREE_ROOT", "") as String

        // 选择的目录与已保存的相同时无需再次保存
        if (treePickerPending) {
            treePickerPending = false
            if (savedRoot.isNotEmpty() && savedRoot == treeUri.toString()) return
            saveTreeUri(treeUri)
        } else {
            if (savedRoot.isNotEmpty() && savedRoot == treeUri.toString()) {
                onPermissionGranted()
                return
            }
            saveTreeUri(treeUri)
            onPermissionGranted()
        }
    }

    /**
     * 是否需要向用户说明申请存储权限的理由
     */
    private fun shouldShowRationale(): Boolean {
        // Only WRITE_EXTERNAL_STORAGE is examined here, while hasStoragePermission checks the
        // whole StoragePermissions list.
        return ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun onPermissionGranted() {
        Logger.info(TAG, "\uD83C\uDF89\uD83C\uDF89\uD83C\uDF89 终于可以干活了...")
        permissionCallback?.onGranted()
        permissionCallback = null
    }

    private fun openAppDetailsSettings() {
        // Opens this app's details page through the raw action string. The result is routed under
        // REQUEST_CODE_ALL_FILES_ACCESS_PERMISSION, and the permission is then re-checked there.
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        intent.data = Uri.fromParts("package", packageName, null)
        startActivityForResult(intent, REQUEST_CODE_ALL_FILES_ACCESS_PERMISSION)
    }

    @RequiresApi(26)
    private fun openUnknownSourcesSettings() {
        // The package URI opens the unknown-sources toggle for this app only.
        // REQUEST_CODE_INSTALL_PERMISSION brings the result back to onActivityResult.
        val packageURI = Uri.parse("package:$packageName")
        val intent =
            Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
        startActivityForResult(intent, REQUEST_CODE_INSTALL_PERMISSION)
    }

    private fun hasStoragePermission(): Boolean {
        // Returns true only if none of the listed permissions is denied, and true for an empty
        // list.
        val permissions = StoragePermissions.getPermissions().toList()
        return !anyPermissionDenied(permissions)
    }

    private fun anyPermissionDenied(permissions: List<String>): Boolean {
        for (permission in permissions) {
            if (isPermissionDenied(permission)) {
                return true
            }
        }
        return false
    }

    private fun isPermissionDenied(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray
    ) {
        // Only the storage request is handled here.
        if (requestCode != REQUEST_CODE_STORAGE_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        // grantResults is ignored and the permissions are queried again. A partial grant therefore
        // counts as a denial.
        if (hasStoragePermission()) {
            Logger.info(TAG, "获得权限了！")
            initStoragePath()
            onPermissionGranted()
        } else {
            onPermissionDenied()
        }
    }

    fun downloadFile(
        url: String, fileNameSaved: String) {

        Logger.debug("tryToDownload.....$url, $fileNameSaved")
        val separator = File.separator
        // Downloads go into the app's cache directory under "szmj_app". For example, the name
        // "a.apk" with cacheDir "/data/x/cache" gives "/data/x/cache/szmj_app/a.apk".
        val f = File(this.cacheDir.absolutePath + separator + "szmj_app")
        if (!f.exists()) f.mkdirs()

        val savePath = cacheDir.absolutePath + separator + "szmj_app/" + fileNameSaved

        // Built with false where downloadAndInstall passes true, and no install info is recorded
        // here.
        val fileInfo = FileInfo(url, savePath, null, false)
        // 先删除已存在的同名文件
        if (FileFacade.isScopedStorage()) {
            if (SafFileOps.isFileExists(savePath)) {
                val del: DocumentFile? = SafFileOps.findDocumentFile(savePath)
                del?.delete()
            }
        } else if (FileUtils.isExistingFile(savePath)) {
            // Paths that do not contain "storage" are passed through FileFacade.resolvePath before
            // deletion. Cache-directory paths under /data fall into this branch.
            val resolvedPath = if (savePath.indexOf("storage") < 0) {
                FileFacade.resolvePath(savePath)
            } else {
                savePath
            }
            // deleteRecursively also removes a directory that has the same name.
            File(resolvedPath).deleteRecursively()
        }
        // The old file is deleted before the permission check, so a denied request still leaves it
        // removed.
        checkThenTryToDo(actionOnGrantedPerm = {
            setDownloadInfo(fileInfo)
        })
    }

    fun setDownloadInfo(lastFileInfo: FileInfo) {
        currentDownloadInfo = lastFileInfo

        // Always goes through the queue-state check in doRealDownload, which may start the
        // service, ask for confirmation or do nothing.
        doRealDownload(lastFileInfo)
    }

    /**
     * Unlike downloadFile, this skips requestPermission and the deletion of an existing file, and
     * goes straight to setDownloadInfo.
     */
    fun downloadAndInstall(url: String, fileNameSaved: String) {
        Logger.debug("tryToDownloadInstall.....$url, $fileNameSaved")
        FileFacade.buildSavePath(url, fileNameSaved)
        val separator = File.separator

        val f = File(this.cacheDir.absolutePath + separator + "szmj_app")
        if (!f.exists()) f.mkdirs()

        val savePath = cacheDir.absolutePath + separator + "szmj_app/" + fileNameSaved
        val fileInfo = FileInfo(url, savePath, null, true)

        // The absolute cache path passes through updatePendingInstallInfo unchanged and is stored
        // for installing after the download.
        updatePendingInstallInfo(fileInfo)

        setDownloadInfo(fileInfo)
    }

    fun installFromFileInfo(fileDown: FileInfo) {
        Logger.debug("tryToInstallNewApp()...")
        // FileFacade.isRegularFile decides existence here, before the pending info is set and the
        // install permission is checked.
        if (!FileFacade.isRegularFile(fileDown.filePath)) {
            showToast("安装文件不存在，请检查！")
            return
        }
        updatePendingInstallInfo(fileDown)
        checkInstallPermission()
    }

    fun installOrDownload(info: FileInfo) {
        Logger.debug("tryToInstallNewApp()...")
        val file = File(info.filePath)
        // This check uses java.io.File on the raw filePath. A missing file is downloaded once
        // permission is granted, and an existing one goes to installation.
        if (!file.exists()) {
            checkThenTryToDo(actionOnGrantedPerm = { setDownloadInfo(info) })
        } else {
            updatePendingInstallInfo(info)
            checkInstallPermission()
        }
    }

    /**
     * With the install permission, installation starts now. Otherwise the dialog leads to the
     * unknown-sources settings, and that result retries the install in onActivityResult.
     */
    fun checkInstallPermission() {
        if (canInstallPackages()) {
            installDownloadedApp()
        } else {
            showDialog(message =
            "神州明见APP新版下载成功！\n" +
                "请在随后的窗口选择本程序“" + InstallHelper.getInstallerLabel(this) + "”，" +
                "并授予安装程序的权限。谢谢！",
                    btnPositive = "好的", onPositive = { openUnknownSourcesSettings() },
                    onNegative = {
                        showToast("没能获得安装程序的权限，安装取消了")
                    })
        }
    }

    fun updatePendingInstallInfo(fileInfo: FileInfo) {
        var info = fileInfo
        // An absolute path (the app's own cacheDir) is used as it is. Otherwise, with scoped
        // storage a document URI is attached to a non-empty path, and without it filePath is
        // relative to the sdcard path: "/sdcard" plus "a.apk" gives "/sdcard/a.apk".
        if (File(info.filePath).isAbsolute) {
            // already a full path
        } else if (FileFacade.isScopedStorage()) {
            if (info.filePath.isNotEmpty()) {
                info = info.copy(uri = SafFileOps.getDocumentUri(info.filePath))
            }
        } else {
            val basePath = StoragePaths.getEtpSdcardPath() + File.separator
            val filePath = basePath + info.filePath
            info = info.copy(filePath = filePath)
        }
        this.pendingInstallInfo = info
    }

    private fun startDownloadService(fileInfo: FileInfo) {
        // The task is recorded as StartDownloadEvent before the service starts. A second request
        // for the same URL then stops at the "already queued" branch of doRealDownload.
        MyApp.setDownloadServiceStarted(true)
        // 将任务放入下载队列
        DownloadQueue.getTasks()[fileInfo.downUrl] = StartDownloadEvent(fileInfo)
        val intent = Intent(this, DownloadServiceWithRemoteView2::class.java)
        intent.action = DownloadServiceWithRemoteView2.SERVICE_COMMAND_START_DOWNLOAD
        intent.putExtra(DownloadServiceWithRemoteView2.KEY_DOWNLOAD_FILE_INFO, fileInfo)
        // startForegroundService on API 26 and later requires the service to call startForeground
        // shortly after it starts.
        ContextCompat.startForegroundService(this, intent)
    }

    fun stopDownloadService() {
        // The stop command is also delivered through startForegroundService.
        val intent = Intent(this, DownloadServiceWithRemoteView2::class.java)
        intent.action = DownloadServiceWithRemoteView2.SERVICE_COMMAND_STOP_SERVICE
        ContextCompat.startForegroundService(this, intent)
    }

    fun doRealDownload(fileInfo: FileInfo) {
        val fileDownloadUrl = fileInfo.downUrl
        // Decides based on the last stored event for this URL. A StartDownloadEvent, a pause, or
        // an event still in progress only informs the user. Success or failure asks before
        // restarting, a cancel falls through to a fresh start, and any other event type does
        // nothing. For example, a URL whose stored event is FailureDownloadEvent shows the dialog,
        // and confirming stores StartDownloadEvent and starts the service.
        if (DownloadQueue.getTasks().containsKey(fileDownloadUrl)) {
            when (DownloadQueue.getTasks()[fileDownloadUrl]) {
                is StartDownloadEvent -> {
                    showToast("已經加入下載隊列中了，請耐心等待...")
                    return
                }
                is PauseDownloadEvent -> {
                    val msg = "下載已暫停，是否接著下載？如需繼續下載，請在狀態欄點擊暫停項，即可繼續下載。"
                    showNoticeDialog(message = msg, btnPositive = "我知道了")
                    return
                }
                is ProgressDownloadEvent, is ResumeDownloadEvent -> {
                    showToast("正在下載中...")
                    return
                }
                is SuccessDownloadEvent -> {
                    val msg = "已經成功下載，是否從新下載？"
                    val btnPositive = "從新下載"
                    showDialog(message = msg,
                        btnPositive = btnPositive, onPositive = { startDownloadService(fileInfo) })
                    return
                }
                is CancelDownloadEvent -> {
                }
                is FailureDownloadEvent -> {
                    val msg = "下載失敗，是否從新下載？"
                    val btnPositive = "從新下載"
                    showDialog(message = msg,
                        btnPositive = btnPositive, onPositive = { startDownloadService(fileInfo) })
                    return
                }
                else -> {
                    Logger.debug("doRealDownload: NO ACTION")
                    return
                }
            }
        }
        // Reached when the URL is not queued, or after a CancelDownloadEvent.
        startDownloadService(fileInfo)
    }

    /**
     * 有存储权限时执行操作，否则提示
     */
    fun checkThenTryToDo(
        actionOnGrantedPerm: () -> Unit,
        tipOnDenyPerm: String = "没有获取访问存储空间的权限，无法保存文件。"
    ) {
        // Wraps the action in a one-shot PermissionCallback. A denial shows tipOnDenyPerm, or the
        // default storage message if none is given.
        requestPermission(object : PermissionCallback {
            override fun onGranted() {
                actionOnGrantedPerm()
            }

            override fun onDenied() {
                this@BaseActivity.showToast(tipOnDenyPerm)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 27 (O_MR1) the activity method replaces the window flags. The older path also
        // dismisses the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
        setContentView(getContentView())
        // Invalid arguments finish the activity before any storage checks or subclass
        // initialization run.
        if (!validateArguments()) {
            showToast("参数错误！")
            finish()
            return
        }
        // Runs before initData, so refreshUi may already run at this point.
        checkStoragePermission()
        applyStatusBarColor()

        initData(savedInstanceState)

        onAfterCreate()
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and removed in onPause, so each resume registers it once.
        setReceiverRegistered(true)
    }

    override fun onPause() {
        super.onPause()
        // While paused, service broadcasts are not received, so the task map is not updated from
        // them in that time.
        setReceiverRegistered(false)
    }

    companion object {
        /**
         * These codes must stay distinct, because onActivityResult and onRequestPermissionsResult
         * choose each flow by matching them.
         */
        private const val REQUEST_CODE_STORAGE_PERMISSIONS = 10
        private const val REQUEST_CODE_ALL_FILES_ACCESS_PERMISSION = 11
        private const val REQUEST_CODE_PICK_DIR = 12
        private const val REQUEST_CODE_INSTALL_PERMISSION = 13
    }

}
