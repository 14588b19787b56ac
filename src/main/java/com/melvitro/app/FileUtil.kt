/*
 * Helpers for turning a URL into a file name, queueing a download into the public Pictures
 * directory through the system DownloadManager, and putting text on the clipboard.
 * startDownloadAndSave uses getFileNameFromUrl for the destination, so saved files follow the same
 * order: path segment, then title, then "download".
 */
package com.melvitro.app

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import android.widget.Toast

object FileUtil {

    // 取URL路径的最后一段作文件名, 没有则用标题, 再没有则用 "download"
    fun getFileNameFromUrl(title: String?, url: String): String {
        val name = Uri.parse(url).lastPathSegment
        return when {
            !name.isNullOrBlank() -> name
            !title.isNullOrBlank() -> title
            else -> "download"
        }
    }

    // 与WebView下载相同的方式, 把图片下载到公共图片目录
    fun startDownloadAndSave(context: Context, title: String?, imageUrl: String) {
        // Only http and https URLs pass this check. A data: or blob: URL returns here with no
        // request and no toast.
        if (!URLUtil.isNetworkUrl(imageUrl)) return
        val request = DownloadManager.Request(Uri.parse(imageUrl))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_PICTURES,
            getFileNameFromUrl(title, imageUrl)
        )
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
        Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show()
    }

    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The same text serves as both the clip label and the clip content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
}
