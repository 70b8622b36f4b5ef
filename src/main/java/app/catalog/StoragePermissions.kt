package app.catalog

import android.Manifest

/** Android 10 之前访问存储空间所需的权限 */
object StoragePermissions {
    fun getPermissions(): Array<String> =
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
