package wix.com.mediamanager.util.saveimage

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import com.facebook.react.bridge.Promise
import wix.com.mediamanager.commons.runOnIOThread
import java.io.File
import java.net.URL

/**
 * Downloads the image to the device's pictures and resolves with the saved file's path; with
 * scanFile the gallery is told of it.
 */
class SaveImageTask(private val url: String?, private val context: Context, private val promise: Promise?, private val scanFile: Boolean) {
    fun execute() = runOnIOThread {
        try {
            val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
            val file = File(pictures, Uri.parse(url).lastPathSegment ?: "image_${System.currentTimeMillis()}.jpg")
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            if (scanFile) MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
            promise?.resolve(file.path)
        } catch (e: Exception) {
            promise?.reject(e)
        }
    }
}
