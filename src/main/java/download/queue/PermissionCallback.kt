package download.queue

/** 权限申请的结果回调 */
interface PermissionCallback {
    fun onGranted()
    fun onDenied()
}
