package download.queue

/** 权限申请的结果回调 */
interface FinalPathUsage {
    fun onGranted()
    fun onDenied()
}
