/*
 * Runs HTTP downloads on a background executor and mirrors each download's state into a
 * notification whose id is the hash of its download URL. A start request arrives through
 * onStartCommand, enqueueDownload hands it to AppExecutors.networkIO, and transferDownload streams
 * the response into a file. While it does so it posts Start, Progress, Success and Failure events
 * through a main-looper Handler, and handleDownloadEvent redraws the notification through
 * updateNotification and rebroadcasts some events over LocalBroadcastManager. Buttons in the
 * notification send broadcasts back to notificationReceiver, which sets entries in the shared
 * taskStates map that the worker loop polls to stop. onCreate must run first because it sets the
 * lateinit builder, handler and notification manager, and onDestroy marks every task cancelled and
 * removes the notifications.
 */
package org.dravenex.szmj.notification.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import download.event.BaseDownloadEvent
import download.event.CancelDownloadEvent
import download.event.FailureDownloadEvent
import download.event.FileInfo
import download.event.PauseDownloadEvent
import download.event.ProgressDownloadEvent
import download.event.ResumeDownloadEvent
import download.event.StartDownloadEvent
import download.event.SuccessDownloadEvent

import app.catalog.AppExecutors
import app.catalog.CatalogRepository
import app.util.file.FileFacade
import app.util.file.FileUtils
import app.util.file.SafFileOps
import app.util.file.StoragePaths
import util.AppUtil
import util.Limits
import app.util.formatSize
import app.util.formatSpeed
import app.util.ui.showToast

import org.s401.szmj.R

class DownloadServiceWithRemoteView2 : Service() {
    private lateinit var notificationManager: NotificationManager
    /**
     * One builder is shared by every download's notification, and each event mutates it in place,
     * so any setting an event does not reset carries over into the next notification built from
     * it.
     */
    private lateinit var builder: NotificationCompat.Builder
    private lateinit var handler: Handler
    /**
     * Keys are the drawable ids used at lookup sites and values may be null; releaseResources
     * recycles every bitmap, so none may be drawn after onDestroy.
     */
    private lateinit var iconBitmaps: Map<Int, Bitmap?>

    /**
     * Handles two actions: notification button commands, which may become an event that redraws
     * the notification and is broadcast, and a UI query for the number of unfinished tasks, which
     * is answered with a local broadcast.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            val action = intent?.action ?: return
            if (action == NOTIFICATION_BROADCAST_ACTION) {
                Log.e(TAG, "BR: " + intent.getIntExtra(PARAM_EXTRA_COMMAND_ID, -1))
                val command = intent.getIntExtra(PARAM_EXTRA_COMMAND_ID, -1)
                // Only the pause and stop branches yield an event; resume, cancel and unknown
                // commands return from inside the when, so only those two reach updateNotification
                // and broadcastEvent below.
                val event: BaseDownloadEvent = when (command) {
                    NOTIFICATION_COMMAND_ID_PAUSE_DOWNLOAD -> {
                        val fileInfo = intent.getParcelableExtra<FileInfo>(PARAM_EXTRA_PARCELABLE)
                        if (fileInfo == null || fileInfo.downUrl.isEmpty()) {
                            this@DownloadServiceWithRemoteView2.showToast("暂停下载出错，下载链接已失效！")
                            return
                        }
                        // The notification id and the taskStates key are both downUrl.hashCode(),
                        // so the same URL always addresses the same notification and the same
                        // state entry.
                        val fileId = fileInfo.downUrl.hashCode()
                        this@DownloadServiceWithRemoteView2.showToast("暂停下载...")
                        // Marking the task true makes isTaskCancelled return true, so the worker
                        // flushes and leaves its loop after its next read; a pause therefore keeps
                        // the partial file, and a later resume asks for the rest with a Range
                        // header.
                        setTaskStateByCode(fileId, true)
                        builder.setAutoCancel(true)
                        notificationManager.cancel(fileId)
                        PauseDownloadEvent(fileInfo)
                    }
                    NOTIFICATION_COMMAND_ID_RESUME_DOWNLOAD -> {
                        val fileInfo = intent.getParcelableExtra<FileInfo>(PARAM_EXTRA_PARCELABLE)
                        if (fileInfo == null || fileInfo.downUrl.isEmpty()) {
                            this@DownloadServiceWithRemoteView2.showToast("继续下载出错，下载链接已失效！")
                            return
                        }
                        // A new worker is scheduled with isResume true; the resume event is
                        // broadcast without a notification update, because that worker's own
                        // StartDownloadEvent redraws the notification.
                        enqueueDownload(fileInfo, true)
                        broadcastEvent(ResumeDownloadEvent(fileInfo))
                        return
                    }
                    NOTIFICATION_COMMAND_ID_STOP_DOWNLOAD -> {
                        val fileInfo = intent.getParcelableExtra<FileInfo>(PARAM_EXTRA_PARCELABLE)
                        if (fileInfo == null || fileInfo.downUrl.isEmpty()) {
                            this@DownloadServiceWithRemoteView2.showToast("停止下载出错，下载链接已失效！")
                            return
                        }
                        val fileId = fileInfo.downUrl.hashCode()
                        // Stop marks the task cancelled just as pause does; the difference lies in
                        // the CancelDownloadEvent that is drawn and broadcast.
                        setTaskStateByCode(fileId, true)
                        notificationManager.cancel(fileId)
                        CancelDownloadEvent(fileInfo)
                    }
                    NOTIFICATION_COMMAND_ID_CANCEL -> {
                        val fileInfo = intent.getParcelableExtra<FileInfo>(PARAM_EXTRA_PARCELABLE)
                        if (fileInfo == null || fileInfo.downUrl.isEmpty()) {
                            this@DownloadServiceWithRemoteView2.showToast("取消通知出错，下载链接已失效！")
                            return
                        }
                        val fileId = fileInfo.downUrl.hashCode()
                        // Only the notification is removed here; this command comes from the
                        // delete intent of a finished download, so no task state changes.
                        notificationManager.cancel(fileId)
                        return
                    }
                    else -> return
                }
                updateNotification(event)
                broadcastEvent(event)
            } else if (action == UI_BROADCAST_ACTION) {
                val command = intent.getIntExtra(PARAM_EXTRA_COMMAND_ID, -1)
                // Any other UI command is ignored.
                if (command == UI_COMMAND_ID_QUERY_NUMBER_OF_UNFINISHED_TASKS) {
                    val reply = Intent()
                    reply.action = SERVICE_BROADCAST_ACTION
                    reply.putExtra(PARAM_EXTRA_COMMAND_ID, SERVICE_COMMAND_ID_REPORT_NUMBER_OF_UNFINISHED_TASKS)
                    // The count is taken at reply time from the taskStates entries that are still
                    // false.
                    reply.putExtra(PARAM_EXTRA_INT, countUnfinishedTasks())
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(reply)
                }
            }
        }
    }

    /**
     * Searched for in the Content-Disposition header after spaces and quotes have been stripped
     * from it.
     */
    private val filenamePrefix = "filename="

    // download url hash -> whether the task has been cancelled; worker threads and the main thread share it
    private val taskStates = ConcurrentHashMap<Int, Boolean>()

    /**
     * The key is the download URL and is hashed here to match the map's keys; a URL with no entry
     * counts as not cancelled, so its worker keeps running.
     */
    private fun isTaskCancelled(key: String): Boolean {
        val state = taskStates[key.hashCode()]
        return state ?: false
    }

    /**
     * Entries are set false when a worker starts, true on pause, stop or destroy, and removed on
     * success or failure, so this counts the tasks that are currently running.
     */
    private fun countUnfinishedTasks(): Int {
        var count = 0
        for (state in taskStates.values) {
            if (!state) {
                count++
            }
        }
        return count
    }

    /**
     * The map is already concurrent; the lock on the service instance is taken by these two
     * writers only, while readers such as isTaskCancelled and countUnfinishedTasks read without
     * it.
     */
    @Synchronized
    private fun setTaskStateByName(key: String, state: Boolean) {
        taskStates[key.hashCode()] = state
    }

    @Synchronized
    private fun setTaskStateByCode(key: Int, state: Boolean) {
        taskStates[key] = state
    }

    /**
     * The service is only started, never bound, so binding is refused with null.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * initBitmaps must run before createNotificationBuilder because buildNotificationViews reads
     * iconBitmaps, and notificationManager must be set before createNotificationChannel uses it.
     */
    override fun onCreate() {
        super.onCreate()
        initBitmaps()
        setReceiverRegistered(true)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        builder = createNotificationBuilder()
        handler = ServiceHandler(this)
    }

    /**
     * Resources are released before the superclass runs its own teardown.
     */
    override fun onDestroy() {
        releaseResources()
        super.onDestroy()
    }

    /**
     * An action other than the two commands, including a missing intent whose action becomes the
     * empty string, is only logged; the superclass default is returned in every case.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "DownloadServiceWithRV2: onStartCommand..." + intent?.action)
        val action = intent?.action ?: ""
        if (action == SERVICE_COMMAND_START_DOWNLOAD) {
            createDownload(intent)
        } else if (action == SERVICE_COMMAND_STOP_SERVICE) {
            // Started through startForegroundService, so it must enter the foreground before it stops.
            showNotification(NOTIFICATION_ID_SERVICE, builder.build())
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Some values are loaded from differently named 24dp drawables, so a key names the slot that
     * lookup sites use rather than the image that is loaded.
     */
    private fun initBitmaps() {
        iconBitmaps = mapOf(
            R.drawable.download_cloud_blue_48 to AppUtil.drawableOf(R.drawable.ic_download_cloud_blue_24),
            R.drawable.download_continue_blue_48 to AppUtil.drawableOf(R.drawable.ic_download_continue_blue_24),
            R.drawable.download_file_blue_48 to AppUtil.drawableOf(R.drawable.ic_download_file_blue_24),
            R.drawable.download_pause_blue_24 to AppUtil.drawableOf(R.drawable.download_pause_blue_24),
            R.drawable.download_fail_blue_48 to AppUtil.drawableOf(R.drawable.download_fail_blue_48),
            R.drawable.download_cancel_blue_24_2 to AppUtil.drawableOf(R.drawable.download_cancel_blue_24_2)
        )
    }

    /**
     * Builds the placeholder expanded view that the builder starts with; updateNotification builds
     * a fresh RemoteViews for every start and progress event instead of editing this one.
     */
    private fun buildNotificationViews(): RemoteViews {
        val remoteViews = RemoteViews(packageName, R.layout.item_download_notification2)
        remoteViews.setTextViewText(R.id.tvStatus, "准备下载")
        remoteViews.setTextViewText(R.id.tvSpeed, "0.0KB/s")
        remoteViews.setTextViewText(R.id.tvProgress, "0.0%")
        remoteViews.setTextViewText(R.id.tvTextProgress, "0KB/0KB")
        remoteViews.setImageViewBitmap(R.id.ivBig, iconBitmaps[R.drawable.download_cloud_blue_48])
        remoteViews.setBitmap(R.id.btnPause, "setCompoundDrawables", iconBitmaps[R.drawable.download_pause_blue_24])
        remoteViews.setProgressBar(R.id.pbProgress, 100, 0, false)
        return remoteViews
    }

    /**
     * The FileInfo comes from the KEY_DOWNLOAD_FILE_INFO extra; a missing FileInfo or an empty URL
     * ends with a toast and schedules no task.
     */
    private fun createDownload(intent: Intent?) {
        Log.e(TAG, "DownloadServiceWithRV2: createDownload().....")
        val fileInfo = intent?.getParcelableExtra<FileInfo>(KEY_DOWNLOAD_FILE_INFO)
        if (fileInfo == null || fileInfo.downUrl.isEmpty()) {
            Log.e(TAG, "错误【onStartCommand】: 下载参数错误!")
            showToast("错误：下载参数错误!")
            return
        }
        enqueueDownload(fileInfo, false)
    }

    /**
     * Called once in onCreate; the builder starts ongoing and not auto-cancelling, and the
     * terminal events in updateNotification and handleDownloadEvent change those flags later.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        val remoteView2 = buildNotificationViews()
        val priority = NotificationCompat.PRIORITY_DEFAULT
        val title = "准备下载（点按下拉查看详情）"
        val contentText = "0KB/0KB"
        val maxValue = 100
        val indeterminate = false
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_2)
            .setWhen(System.currentTimeMillis())
            .setOngoing(true)
            .setAutoCancel(false)
            .setSmallIcon(R.drawable.ic_notification_download)
            .setColor(ResourcesCompat.getColor(resources, R.color.main, theme))
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setPriority(priority)
            .setContentTitle(title)
            .setContentText(contentText)
            .setProgress(maxValue, 0, indeterminate)
            .setCustomBigContentView(remoteView2)
    }

    /**
     * Channels exist only from Android O; on older versions the method returns early and
     * NotificationCompat ignores the builder's channel id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID_2,
            NOTIFICATION_CHANNEL_NAME_2,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.canBypassDnd()
        channel.enableLights(true)
        channel.shouldShowLights()
        channel.lightColor = Color.GREEN
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.setShowBadge(true)
        channel.setBypassDnd(true)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The four notification actions, each mapped one to one onto a command id in
     * buildActionIntent.
     */
    enum class ActionType {
        TYPE_PAUSE,
        TYPE_STOP,
        TYPE_RESUME,
        TYPE_CANCEL
    }

    /**
     * Builds a broadcast PendingIntent that reaches notificationReceiver carrying the command id
     * and the FileInfo. For example, a URL hash of 10 gives request code 31*10+256 = 566 for pause
     * and 31*10+258 = 568 for stop, so the pause and stop intents of one download stay distinct
     * PendingIntents.
     */
    private fun buildActionIntent(type: ActionType, fileInfo: FileInfo): PendingIntent {
        val command = when (type) {
            ActionType.TYPE_PAUSE -> NOTIFICATION_COMMAND_ID_PAUSE_DOWNLOAD
            ActionType.TYPE_STOP -> NOTIFICATION_COMMAND_ID_STOP_DOWNLOAD
            ActionType.TYPE_RESUME -> NOTIFICATION_COMMAND_ID_RESUME_DOWNLOAD
            ActionType.TYPE_CANCEL -> NOTIFICATION_COMMAND_ID_CANCEL
        }
        val intent = Intent()
        intent.action = NOTIFICATION_BROADCAST_ACTION
        intent.putExtra(PARAM_EXTRA_COMMAND_ID, command)
        intent.putExtra(PARAM_EXTRA_PARCELABLE, fileInfo)
        Log.e(TAG, "intentType = ${type.name}, command = $command")
        // The cancel intent serves as the delete intent of a finished notification and fires at
        // most once; the others are rebuilt on every progress update, and FLAG_UPDATE_CURRENT
        // swaps in the latest extras.
        var flags = if (type == ActionType.TYPE_CANCEL) {
            PendingIntent.FLAG_ONE_SHOT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // From Android 12 a PendingIntent must declare its mutability, and immutable suffices
        // because the receiver only reads the extras set here.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        // The request code tells downloads apart, or the intents of one command would share extras.
        return PendingIntent.getBroadcast(this, 31 * fileInfo.downUrl.hashCode() + command, intent, flags)
    }

    /**
     * Each call schedules its own worker with no check by URL, so two calls for one URL run two
     * workers that share one taskStates entry and one notification id.
     */
    private fun enqueueDownload(fileInfo: FileInfo, isResume: Boolean) {
        showToast("已加入下载队列...", false)
        AppExecutors.networkIO.execute { executeDownload(this, fileInfo, isResume) }
    }

    /**
     * Called with true from onCreate and with false from releaseResources; unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    private fun setReceiverRegistered(isRegister: Boolean) {
        if (isRegister) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(NOTIFICATION_BROADCAST_ACTION)
            intentFilter.addAction(UI_BROADCAST_ACTION)
            // Only this app (its notification actions) may send these commands.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
            } else {
                // Below Android 13 the receiver is protected by a permission string built from the
                // package name, so only senders that hold it are delivered.
                registerReceiver(notificationReceiver, intentFilter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
            }
        } else {
            unregisterReceiver(notificationReceiver)
        }
    }

    /**
     * Runs on a network executor thread. Resetting the state to false lets a URL that was paused
     * or stopped run again. An empty or relative filePath takes the downloadFile path, which goes
     * through the storage facade; an absolute one takes downloadFileDirect, which writes through
     * java.io.File.
     */
    private fun executeDownload(service: DownloadServiceWithRemoteView2, fileInfo: FileInfo, isResume: Boolean) {
        service.setTaskStateByName(fileInfo.downUrl, false)
        if (fileInfo.filePath == "" || !File(fileInfo.filePath).isAbsolute) {
            service.downloadFile(fileInfo, isResume)
        } else {
            service.downloadFileDirect(fileInfo, isResume)
        }
    }

    /**
     * The event travels as a Parcelable extra inside the app's process, tagged with the progress
     * command id so receivers can tell it from the unfinished-task reply.
     */
    private fun broadcastEvent(downloadEvent: BaseDownloadEvent?) {
        val intent = Intent()
        intent.action = SERVICE_BROADCAST_ACTION
        intent.putExtra(PARAM_EXTRA_COMMAND_ID, SERVICE_COMMAND_ID_REPORT_STATUS_BAR_PROGRESS)
        intent.putExtra(PARAM_EXTRA_PARCELABLE, downloadEvent)
        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        broadcastManager.sendBroadcast(intent)
    }

    /**
     * Runs on the main thread, called from the handler or the receiver, and returns without
     * posting anything when AppUtil.isNotifiable is false. Start and progress events rebuild the
     * custom expanded view; the terminal events clear it and show only the collapsed title and
     * text.
     */
    private fun updateNotification(event: BaseDownloadEvent) {
        Log.e(TAG, event.javaClass.toString())
        if (!AppUtil.isNotifiable(this)) {
            return
        }
        var details = ""
        var sizeText = ""
        var speedString = ""
        var progressText = ""
        var progress = 0
        // Stays true for a start event, so the custom bar shows as indeterminate until the first
        // progress event sets it false.
        var isIndeterminate = true
        // The same hash that keys taskStates, so every update for a URL replaces that URL's one
        // notification.
        val notificationId = event.fileInfo.downUrl.hashCode()
        val filePath = event.fileInfo.filePath
        val fileName = AppUtil.displayNameOf(filePath)
        val mustShown: Boolean
        // A paused download's resume intent belongs to its own notification only.
        builder.setContentIntent(null)
        when (event) {
            is StartDownloadEvent -> {
                // remove previously downloaded app packages before a new download starts
                val path = StoragePaths.getDownloadPath()
                val newapp = CatalogRepository.szzdData?.newapp
                val fileNameNewapp = newapp?.appname?.trim()
                val pathNewapp = "$path$fileNameNewapp"
                val newapptv = CatalogRepository.szzdData?.newapptv
                val fileNameNewapptv = newapptv?.appname?.trim()
                val pathNewapptv = "${StoragePaths.getDownloadPath()}$fileNameNewapptv"
                // Under scoped storage the stale files are found and deleted through SAF
                // documents; otherwise they are deleted through java.io.File.
                if (FileFacade.isScopedStorage()) {
                    var exists = SafFileOps.isFileExists(pathNewapp)
                    if (exists) {
                        SafFileOps.findDocumentFile(pathNewapp)?.delete()
                    }
                    exists = SafFileOps.isFileExists(pathNewapptv)
                    if (exists) {
                        SafFileOps.findDocumentFile(pathNewapptv)?.delete()
                    }
                } else {
                    var exists = FileUtils.isExistingFile(pathNewapp)
                    if (exists) {
                        // A path containing "storage" is treated as an already resolved filesystem
                        // path; any other path is passed through FileFacade.resolvePath first.
                        val resolvedPath = if (pathNewapp.indexOf("storage") >= 0) pathNewapp else FileFacade.resolvePath(pathNewapp)
                        File(resolvedPath).deleteRecursively()
                    }
                    exists = FileUtils.isExistingFile(pathNewapptv)
                    if (exists) {
                        val resolvedPath = if (pathNewapptv.indexOf("storage") >= 0) pathNewapptv else FileFacade.resolvePath(pathNewapptv)
                        File(resolvedPath).deleteRecursively()
                    }
                }
                // Resets the builder fields that a previous terminal event may have changed, such
                // as ongoing, auto-cancel and the small icon.
                mustShown = true
                builder.setWhen(System.currentTimeMillis())
                builder.setOngoing(true)
                builder.setAutoCancel(false)
                builder.setSmallIcon(R.drawable.ic_notification_download)
                builder.setContentTitle("准备下载（点按下拉查看详情）")
                sizeText = "0KB/0KB"
                builder.setContentText("0KB/0KB")
                builder.setProgress(100, 0, false)
                details = "准备下载"
                speedString = "0.0KB/s"
                progressText = "0KB"
            }
            is ProgressDownloadEvent -> {
                val totalSize = event.totalSize
                val loadedSize = event.downSize
                details = fileName
                // Example: with totalSize and downSize both 2,000,000 the title marks the download
                // as complete; with totalSize -1 (length unknown) it stays the bare file name.
                if (totalSize > 0 && loadedSize >= totalSize) {
                    details = "下载完成：$fileName"
                }
                speedString = formatSpeed(event.speed)
                // totalSize is -1 when the server sends no length, which selects the unknown-total
                // text; a total of 0 still takes the first branch.
                sizeText = if (totalSize >= 0) {
                    resources.getString(R.string.download_text_progress, formatSize(loadedSize), formatSize(totalSize))
                } else {
                    resources.getString(R.string.download_text_progress_with_unknown_total_size, formatSize(loadedSize))
                }
                progressText = if (totalSize > 0) AppUtil.formatProgressText(loadedSize, totalSize) else ""
                // Example: 750,000 of 2,000,000 bytes gives 750000*100/2000000 = 37; the Long
                // multiplication does not overflow on files larger than 2 GB.
                progress = if (totalSize > 0) (loadedSize * 100 / totalSize).toInt() else 0
                builder.setContentTitle(details)
                builder.setContentText(sizeText)
                builder.setProgress(100, progress, false)
                isIndeterminate = false
                mustShown = true
            }
            is FailureDownloadEvent -> {
                builder.setSmallIcon(R.drawable.ic_notification_download_fail)
                builder.setLargeIcon(iconBitmaps[R.drawable.download_fail_blue_48])
                builder.setContentTitle("下载 $fileName 失败！")
                builder.setContentText("失败详情：${event.errorInfo}")
                // A maximum of 0 removes the progress bar from the standard layout.
                builder.setProgress(0, 0, false)
                builder.setCustomBigContentView(null)
                mustShown = false
            }
            is SuccessDownloadEvent -> {
                mustShown = false
                // Swiping the finished notification away fires the one-shot cancel broadcast,
                // which just cancels that notification id.
                val deleteIntent = buildActionIntent(ActionType.TYPE_CANCEL, event.fileInfo)
                builder.setOngoing(false)
                builder.setSmallIcon(R.drawable.ic_notification_done)
                builder.setLargeIcon(iconBitmaps[R.drawable.download_file_blue_48])
                builder.setContentTitle(fileName)
                builder.setContentText("下载完成 · ${formatSize(event.totalSize)}")
                builder.setProgress(0, 0, false)
                builder.setCustomBigContentView(null)
                builder.setDeleteIntent(deleteIntent)
            }
            is CancelDownloadEvent -> {
                builder.setSmallIcon(R.drawable.ic_notification_download)
                builder.setLargeIcon(iconBitmaps[R.drawable.download_cancel_blue_24_2])
                builder.setContentTitle("下载被取消")
                builder.setContentText("文件：$fileName")
                builder.setProgress(0, 0, false)
                builder.setCustomBigContentView(null)
                mustShown = false
            }
            is PauseDownloadEvent -> {
                builder.setSmallIcon(R.drawable.ic_notification_download)
                builder.setLargeIcon(iconBitmaps[R.drawable.download_continue_blue_48])
                builder.setContentTitle("下载被暂停，是否还继续下载？")
                builder.setContentText("点击后可继续下载：$fileName")
                builder.setProgress(0, 0, false)
                // Tapping the paused notification sends the resume broadcast; clearing the content
                // intent at the top of this method keeps it off the notifications built later.
                builder.setContentIntent(buildActionIntent(ActionType.TYPE_RESUME, event.fileInfo))
                builder.setCustomBigContentView(null)
                mustShown = false
            }
            else -> return
        }
        // Only start and progress events get here; a fresh RemoteViews carries pause and stop
        // buttons bound to this download's own intents.
        if (mustShown) {
            val remoteView2 = RemoteViews(this.packageName, R.layout.item_download_notification2)
            remoteView2.setTextViewText(R.id.tvStatus, details)
            remoteView2.setTextViewText(R.id.tvSpeed, speedString)
            remoteView2.setTextViewText(R.id.tvProgress, progressText)
            remoteView2.setTextViewText(R.id.tvTextProgress, sizeText)
            remoteView2.setImageViewBitmap(R.id.ivBig, iconBitmaps[R.drawable.download_cloud_blue_48])
            remoteView2.setProgressBar(R.id.pbProgress, 100, progress, isIndeterminate)
            remoteView2.setOnClickPendingIntent(R.id.btnPause, buildActionIntent(ActionType.TYPE_PAUSE, event.fileInfo))
            remoteView2.setOnClickPendingIntent(R.id.btnCancel, buildActionIntent(ActionType.TYPE_STOP, event.fileInfo))
            builder.setCustomBigContentView(remoteView2)
        }
        // Posted under the URL-hash id; on Android O and later it goes through startForeground, so
        // the most recently updated download becomes the foreground notification.
        val notification = builder.build()
        showNotification(notificationId, notification)
    }

    /**
     * On Android O and later every post tries startForeground, which also shows the notification;
     * if that throws, a plain notify posts it instead. Earlier versions always use notify.
     */
    private fun showNotification(notificationId: Int, notification: Notification?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForeground(notificationId, notification)
            } catch (e: Exception) {
                e.printStackTrace()
                notificationManager.notify(notificationId, notification)
            }
        } else {
            notificationManager.notify(notificationId, notification)
        }
    }

    /**
     * Runs on the worker thread. When not resuming and the given path does not exist, the start
     * event uses a FileInfo named from the URL, while the transfer still gets the original
     * fileInfo for its path choices; isNeedNewName true makes the transfer name and open the
     * target through FileFacade.
     */
    private fun downloadFile(fileInfo: FileInfo, isResume: Boolean) {
        Log.e(TAG, "downloadFile..........")
        val url = fileInfo.downUrl
        val actual = if (!isResume && !File(fileInfo.filePath).exists()) {
            val fileName = AppUtil.fileNameOrDefault(url)
            FileInfo(url, fileName)
        } else {
            fileInfo
        }
        postEvent(StartDownloadEvent(actual))
        transferDownload(url, fileInfo, actual, isResume, true)
    }

    /**
     * Follows the same start steps for an absolute path, but the transfer writes through
     * FileOutputStream to that path.
     */
    private fun downloadFileDirect(fileInfo: FileInfo, isResume: Boolean) {
        Log.e(TAG, "downloadFile..........")
        val url = fileInfo.downUrl
        val actual = if (!isResume && !File(fileInfo.filePath).exists()) {
            val fileName = AppUtil.fileNameOrDefault(url)
            FileInfo(url, fileName)
        } else {
            fileInfo
        }
        postEvent(StartDownloadEvent(actual))
        transferDownload(url, fileInfo, actual, isResume, false)
    }

    /**
     * currentInfo begins as the start info, so a failure before the target is known is reported
     * under it; once the target is chosen it becomes FileInfo(url, target) for every later event.
     */
    private fun transferDownload(
        url: String,
        fileInfo: FileInfo,
        startInfo: FileInfo,
        isResume: Boolean,
        isNeedNewName: Boolean
    ) {
        var currentInfo = startInfo
        try {
            // The attempt is recorded before any network work, including attempts that later fail.
            Limits.recordAttempt(url)
            val requestUrl = URL(url)
            val conn = requestUrl.openConnection() as HttpURLConnection
            if (isResume) {
                // The Range start is the length of the part already saved: through File for an
                // absolute path, through the SAF document under scoped storage (0 if none is
                // found), and otherwise through the resolved path. Example: 4096 saved bytes give
                // "bytes=4096-".
                val startPos = when {
                    File(fileInfo.filePath).isAbsolute -> File(fileInfo.filePath).length()
                    FileFacade.isScopedStorage() -> SafFileOps.findDocumentFile(fileInfo.filePath)?.length() ?: 0L
                    else -> File(FileFacade.resolvePath(fileInfo.filePath)).length()
                }
                conn.setRequestProperty("Range", "bytes=$startPos-")
            }
            // Sets a 15-second connect timeout; reading responseCode then sends the request and
            // waits for the status.
            conn.connectTimeout = 15000
            val httpCode = conn.responseCode
            // A 404 ends the task with a failure event; every other status goes on to read the
            // body.
            if (httpCode == 404) {
                postEvent(FailureDownloadEvent(currentInfo, "Http错误码: 404"))
                conn.disconnect()
                return
            }
            // Checked after the response arrives, so a task paused or stopped during the connect
            // ends here without posting any event.
            if (isTaskCancelled(url)) {
                conn.disconnect()
                return
            }
            // With an empty filePath the name comes from Content-Disposition or the URL under the
            // download directory; the task fails when no name is found or when
            // FileFacade.fileExists returns false for the path.
            val target = if (isNeedNewName) {
                val savePath = if (fileInfo.filePath.isEmpty()) {
                    getDownloadTarget(conn.getHeaderField("content-disposition"), url)
                } else {
                    fileInfo.filePath
                }
                if (savePath.isNullOrEmpty()) {
                    postEvent(FailureDownloadEvent(currentInfo, "获取下載文件名失败"))
                    conn.disconnect()
                    return
                }
                if (!FileFacade.fileExists(savePath)) {
                    postEvent(FailureDownloadEvent(currentInfo, "創建下載文件失败"))
                    conn.disconnect()
                    return
                }
                savePath
            } else {
                val savePath = if (fileInfo.filePath.isEmpty()) {
                    getDownloadTarget(conn.getHeaderField("content-disposition"), url)
                } else {
                    fileInfo.filePath
                }
                if (savePath.isNullOrEmpty()) {
                    postEvent(FailureDownloadEvent(currentInfo, "获取下載文件名失败"))
                    conn.disconnect()
                    return
                }
                fileInfo.filePath
            }
            logResponseHeaders(conn)
            // contentLength is -1 when unknown; for a Range response it counts only the remaining
            // bytes, so a resumed download's progress runs from zero over the rest of the file.
            val totalSize = conn.contentLength.toLong()
            val input = conn.inputStream
            currentInfo = FileInfo(url, target)
            val outStream: OutputStream
            if (isNeedNewName) {
                // The append flag is passed through, so a resumed download adds to the existing
                // content.
                val dataStream: DataOutputStream? = FileFacade.openOutputStream(currentInfo.filePath, isResume)
                if (dataStream == null) {
                    postEvent(FailureDownloadEvent(currentInfo, "获取文件下载流失败"))
                    input.close()
                    conn.disconnect()
                    return
                }
                outStream = dataStream
            } else {
                val file = File(currentInfo.filePath)
                // A resumed download appends to the part already saved.
                if (!isResume && file.exists()) {
                    file.delete()
                }
                if (!file.exists() && !file.createNewFile()) {
                    input.close()
                    conn.disconnect()
                    return
                }
                outStream = FileOutputStream(File(currentInfo.filePath), isResume)
            }
            // lastTime and lastDownloadedSize mark the previous progress report, and speed is
            // measured over the window since then.
            val buffer = ByteArray(1024)
            var downloadedSize = 0L
            var lastTime = Date().time
            val startTime = lastTime
            var curTime = startTime
            var timeUsed = 0L
            var lastDownloadedSize = 0L
            var readSize = 0
            while (true) {
                // With a known length the loop ends once exactly that many bytes have been read;
                // with an unknown length only the end of the stream or a cancellation ends it.
                if (totalSize > 0 && downloadedSize == totalSize) break
                readSize = input.read(buffer)
                if (readSize == -1) break
                outStream.write(buffer, 0, readSize)
                downloadedSize += readSize
                curTime = Date().time
                timeUsed = curTime - lastTime
                val cancel = isTaskCancelled(url)
                // Example: totalSize 10,000 and a final read that brings downloadedSize to 10,000
                // post a last progress event (when not cancelled and timeUsed > 0) and then a
                // success event.
                if (downloadedSize >= totalSize && totalSize > 0) {
                    println("....100%: timeUsed = $timeUsed")
                    if (!cancel && timeUsed > 0) {
                        postEvent(
                            ProgressDownloadEvent(
                                currentInfo,
                                downloadedSize,
                                totalSize,
                                (curTime - startTime) / 1000,
                                (downloadedSize - lastDownloadedSize) * 1000 / timeUsed
                            )
                        )
                    }
                    postEvent(SuccessDownloadEvent(currentInfo, totalSize))
                    break
                }
                // Both halves reduce to timeUsed >= 500, so progress is reported at most once
                // every half second whether or not the length is known.
                if (totalSize <= 0 && timeUsed >= 500 || totalSize > 0 && timeUsed >= 500) {
                    if (!cancel) {
                        postEvent(
                            ProgressDownloadEvent(
                                currentInfo,
                                downloadedSize,
                                totalSize,
                                (curTime - startTime) / 1000,
                                (downloadedSize - lastDownloadedSize) * 1000 / timeUsed
                            )
                        )
                    }
                    lastTime = curTime
                    lastDownloadedSize = downloadedSize
                }
                // A cancelled task flushes and leaves the loop with its partial file in place for
                // a later Range resume; no event is posted, because the receiver already drew the
                // pause or stop.
                if (cancel) {
                    outStream.flush()
                    break
                }
            }
            // A stream that ends before the known length is reached reports its byte counts, for
            // example "7000/10000".
            if (totalSize > 0 && downloadedSize < totalSize && readSize == -1) {
                postEvent(FailureDownloadEvent(currentInfo, "下载中断：$downloadedSize/$totalSize"))
            }
            // without a known content length, completion is reported once the stream ends
            if (totalSize <= 0) {
                outStream.flush()
                postEvent(
                    ProgressDownloadEvent(
                        currentInfo,
                        downloadedSize,
                        totalSize,
                        (curTime - startTime) / 1000,
                        (downloadedSize - lastDownloadedSize) * 1000 / maxOf(timeUsed, 1L)
                    )
                )
                // Success needs at least one byte and a real end of stream, so a task cancelled
                // with an unknown length gets no success event.
                if (downloadedSize > 0 && readSize == -1) {
                    postEvent(SuccessDownloadEvent(currentInfo, downloadedSize))
                }
            }
            conn.disconnect()
            input.close()
            outStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "DownloadService == " + e.message)
            val reason = e.message ?: "未知错误"
            postEvent(FailureDownloadEvent(currentInfo, reason))
        }
    }

    /**
     * Called from worker threads; the handler runs on the main looper, so every event is handled
     * and drawn on the main thread in the order it was posted.
     */
    private fun postEvent(event: BaseDownloadEvent) {
        val msg = handler.obtainMessage()
        val bundle = msg.data
        bundle.putParcelable(KEY_DOWNLOAD_FILE_INFO, event)
        handler.sendMessage(msg)
    }

    /**
     * Reads the status again, which HttpURLConnection keeps after the first call, and prints each
     * header with its values joined by commas.
     */
    @Throws(IOException::class)
    private fun logResponseHeaders(conn: HttpURLConnection) {
        val code = conn.responseCode
        val msg = conn.responseMessage
        println("responseCode = $code , $msg")
        val headers = conn.headerFields
        for ((headKey, headValues) in headers) {
            val singleHead = headValues.joinToString(", ")
            println("$headKey -> $singleHead")
        }
    }

    /**
     * Example: "attachment; filename=\"a b.apk\"" loses every space and quote to become
     * "attachment;filename=ab.apk", and the text after the prefix up to any ';' gives "ab.apk";
     * the spaces inside the name are removed as well. With no usable header name the URL's file
     * name is used, and null is returned when both are empty.
     */
    private fun getDownloadTarget(headFileName: String?, urlString: String): String? {
        var fileName = ""
        val regex = Regex("[ \"\']")
        if (!headFileName.isNullOrEmpty()) {
            val actualFileName = regex.replace(headFileName, "")
            val startPos = actualFileName.indexOf(filenamePrefix)
            if (startPos != -1) {
                val pos = startPos + filenamePrefix.length
                fileName = actualFileName.substring(pos).substringBefore(';')
            }
        }
        fileName = lastPathSegment(fileName)
        if (fileName.isEmpty()) {
            fileName = lastPathSegment(AppUtil.fileNameOfUrl(urlString))
        }
        if (fileName.isEmpty()) {
            Log.e(TAG, "getDownloadTarget() gets a EMPTY fileName!!!")
            return null
        }
        println("getDownloadTarget(): $fileName")
        return StoragePaths.getDownloadPath() + fileName
    }

    /**
     * Keeps only the part after the last '/' or '\\' and rejects "." and "..", so a name cannot
     * leave the download directory. Example: "../x/y.apk" gives "y.apk" and ".." gives "".
     */
    private fun lastPathSegment(name: String): String {
        val segment = name.substringAfterLast('/').substringAfterLast('\\')
        return if (segment == "." || segment == "..") "" else segment
    }

    /**
     * Marking every task cancelled makes each running worker stop after its next read; all
     * notifications are then cancelled and the service leaves the foreground.
     */
    private fun releaseResources() {
        for (value in iconBitmaps.values) {
            if (value != null && !value.isRecycled) {
                value.recycle()
            }
        }
        setReceiverRegistered(false)
        for (task in taskStates) {
            setTaskStateByCode(task.key, true)
        }
        builder.setAutoCancel(true)
        builder.setOngoing(false)
        notificationManager.cancelAll()
        stopForeground(true)
    }

    /**
     * Runs on the main thread for events posted by workers. Start, success and failure are
     * broadcast at the end; progress and cancel events return before broadcastEvent, so they are
     * not rebroadcast from here.
     */
    private fun handleDownloadEvent(msg: Message) {
        val bundle = msg.data
        val event = bundle.getParcelable<BaseDownloadEvent>(KEY_DOWNLOAD_FILE_INFO) ?: return
        val filePath = event.fileInfo.filePath
        val fileNotificationId = event.fileInfo.downUrl.hashCode()
        val fileName = AppUtil.displayNameOf(filePath)
        if (event is StartDownloadEvent) {
            Log.e(TAG, "...StartDownloadEvent...")
            showToast("开始下载...")
            updateNotification(event)
        } else if (event is ProgressDownloadEvent) {
            val progressText = if (event.totalSize == -1L) "" else AppUtil.formatProgressText(event.downSize, event.totalSize)
            Log.e(TAG, "...ProgressDownloadEvent: ${event.fileInfo.downUrl} ->$progressText")
            updateNotification(event)
            return
        } else if (event is SuccessDownloadEvent) {
            Log.e(TAG, "...SuccessDownloadEvent[" + event.fileInfo.filePath + "]...")
            showToast("成功下载：\n保存位置：${event.fileInfo.filePath}")
            // Success and failure remove the task's entry, so it no longer counts as unfinished.
            taskStates.remove(fileNotificationId)
            // Auto-cancel is set before the redraw so the finished notification goes away when
            // tapped.
            builder.setAutoCancel(true)
            updateNotification(event)
        } else if (event is FailureDownloadEvent) {
            Log.e(TAG, "...FailureDownloadEvent... 原因：" + event.errorInfo)
            showToast("下载失败...")
            updateNotification(event)
            taskStates.remove(fileNotificationId)
            builder.setAutoCancel(true)
            // The failure notification drawn above is removed again by its id right away.
            notificationManager.cancel(fileNotificationId)
        } else if (event is CancelDownloadEvent) {
            Log.e(TAG, "...CancelDownloadEvent...")
            showToast("取消下载...")
            builder.setAutoCancel(true)
            notificationManager.cancel(fileNotificationId)
            return
        } else {
            return
        }
        broadcastEvent(event)
    }

    /**
     * Holds the service weakly and is bound to the main looper whatever thread creates it; a
     * message that arrives after the service is gone is dropped.
     */
    private class ServiceHandler(service: Service) : Handler(Looper.getMainLooper()) {
        private val serviceRef: WeakReference<Service?> = WeakReference<Service?>(service)

        override fun handleMessage(msg: Message) {
            Log.i(TAG, msg.toString())
            if (serviceRef.get() == null) {
                return
            }
            val downloadService = serviceRef.get() as DownloadServiceWithRemoteView2?
            if (downloadService != null) {
                downloadService.handleDownloadEvent(msg)
            }
            super.handleMessage(msg)
        }
    }

    /**
     * The command ids fall into groups: 256 to 259 for notification buttons, 304 and 305 for
     * service-to-UI reports, and 352 for the UI query, all carried in PARAM_EXTRA_COMMAND_ID.
     */
    companion object {
        private const val TAG = "DownloadServiceWithRV2"

        private const val NOTIFICATION_BROADCAST_ACTION = "Notification_Broadcast_Action"
        private const val UI_BROADCAST_ACTION = "UI_Broadcast_Action"
        const val SERVICE_BROADCAST_ACTION = "Service_Broadcast_Action"

        const val SERVICE_COMMAND_START_DOWNLOAD = "Service_Command_Start_Download"
        const val SERVICE_COMMAND_STOP_SERVICE = "Service_Command_Stop_Service"

        const val PARAM_EXTRA_COMMAND_ID = "Param_Extra_Command_Id"
        const val PARAM_EXTRA_PARCELABLE = "Param_Extra_Parcelable"
        const val PARAM_EXTRA_INT = "Param_Extra_Int"
        /**
         * The same key names the FileInfo extra of a start intent and the event stored in each
         * handler message's bundle.
         */
        const val KEY_DOWNLOAD_FILE_INFO = "Key_Download_File_Info"

        private const val NOTIFICATION_COMMAND_ID_PAUSE_DOWNLOAD = 256
        private const val NOTIFICATION_COMMAND_ID_RESUME_DOWNLOAD = 257
        private const val NOTIFICATION_COMMAND_ID_STOP_DOWNLOAD = 258
        private const val NOTIFICATION_COMMAND_ID_CANCEL = 259

        const val SERVICE_COMMAND_ID_REPORT_NUMBER_OF_UNFINISHED_TASKS = 304
        const val SERVICE_COMMAND_ID_REPORT_STATUS_BAR_PROGRESS = 305
        private const val UI_COMMAND_ID_QUERY_NUMBER_OF_UNFINISHED_TASKS = 352

        /**
         * Used only when a stop command must enter the foreground before stopSelf.
         */
        private const val NOTIFICATION_ID_SERVICE = 1
        private const val NOTIFICATION_CHANNEL_ID_2 = "My_Download_Channel_2"
        private const val NOTIFICATION_CHANNEL_NAME_2 = "My_Download_Name_2"
    }
}
