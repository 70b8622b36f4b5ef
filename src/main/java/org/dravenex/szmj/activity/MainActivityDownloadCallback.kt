/*
 * A callback that, when invoked, hands the activity a FileInfo built from the captured URL.
 */
package org.dravenex.szmj.activity

import download.event.FileInfo

class MainActivityDownloadCallback(private val activity: MainActivity, private val myUrl: String):
    (() -> Unit) {
    override fun invoke() {
        activity.setDownloadInfo(FileInfo(myUrl))
    }
}
