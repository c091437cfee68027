/*
 * Logs the id of each download the system download manager reports as finished. The receiver is a
 * single instance, so registering and unregistering must be paired on the same Context;
 * unregistering a receiver that was never registered throws.
 */
package wix.com.mediamanager.downloader.models

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import wix.com.mediamanager.commons.log

/**
 * Listens for the system download manager's completed downloads while the host is in the
 * foreground.
 */
class AndroidDownloader(val context: Context) {
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The id is logged as -1 when the broadcast carries no download id.
            log("download complete ${intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)}", tag = "AndroidDownloader")
        }
    }

    fun registerDownloadManagerReceiver(context: Context) {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From Android 13 a receiver registered at runtime must declare whether it is exported,
        // and this broadcast comes from the system download manager, which is outside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(downloadCompleteReceiver, filter)
        }
    }

    fun unregisterReceiver(context: Context) {
        context.unregisterReceiver(downloadCompleteReceiver)
    }
}

class WixDownloadManager(val androidDownloader: AndroidDownloader)
