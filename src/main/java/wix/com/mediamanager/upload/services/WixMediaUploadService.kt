/*
 * A service that callers start and bind while uploads run; its binder returns the service instance
 * so callers can call it directly. Its only visible work follows a failure: it posts an error
 * notification whose tap or retry action restarts the service with ACTION_RETRY, and
 * onStartCommand turns that into a call to the retry callback set on the instance.
 */
package wix.com.mediamanager.upload.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import androidx.core.app.NotificationCompat
import wix.com.mediamanager.R

class UploadServiceBinder(val service: WixMediaUploadService) : Binder()

/**
 * Runs while uploads do; after a failure it shows a notification whose retry action calls
 * retryUploadFromServiceCallback.
 */
class WixMediaUploadService : Service() {
    var retryUploadFromServiceCallback: (() -> Unit)? = null

    override fun onBind(intent: Intent?) = UploadServiceBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If no callback has been set, the retry intent is ignored.
        if (intent?.action == ACTION_RETRY) {
            retryUploadFromServiceCallback?.invoke()
        } else if (intent?.getBooleanExtra(EXTRA_START_WITH_ERROR, false) == true) {
            handleErrorUploadingState()
        }
        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY
    }

    fun handleErrorUploadingState() {
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        // Notification channels exist only from Android 8, and creating an existing channel again
        // just updates it, so doing this on every failure is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.media_manager_uploads), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // From Android 12 a pending intent must state its mutability; FLAG_UPDATE_CURRENT reuses
        // the pending intent for request code 0.
        val retry = PendingIntent.getService(
            this, 0, Intent(this, WixMediaUploadService::class.java).setAction(ACTION_RETRY),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(getString(R.string.media_manager_upload_failed))
            .setContentIntent(retry)
            .addAction(0, getString(R.string.media_manager_retry), retry)
            .setAutoCancel(true)
            .build()
        // Because the id is fixed, a new failure replaces the earlier notification instead of
        // adding another.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val ACTION_RETRY = "wix.com.mediamanager.RETRY_UPLOADS"
        private const val EXTRA_START_WITH_ERROR = "startWithError"
        private const val CHANNEL_ID = "media_manager_uploads"
        private const val NOTIFICATION_ID = 10492

        fun startAndBindService(context: Context, connection: ServiceConnection, startWithError: Boolean) {
            val intent = Intent(context, WixMediaUploadService::class.java).putExtra(EXTRA_START_WITH_ERROR, startWithError)
            // The service is started as well as bound, so it keeps running after unbinding until
            // stopService is called.
            context.startService(intent)
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }

        fun stopAndUnbindService(context: Context, connection: ServiceConnection) {
            context.unbindService(connection)
            context.stopService(Intent(context, WixMediaUploadService::class.java))
        }
    }
}
