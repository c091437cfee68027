/*
 * Sends an image to whichever app handles ACTION_EDIT. When the result comes back through
 * onActivityResult, the edited image is rescaled into a cached JPEG that is passed to the
 * callback. Only one pending callback is kept: a second edit replaces the first, and the callback
 * is cleared before it runs, so each result is delivered once.
 */
package wix.com.mediamanager.imagedit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import wix.com.mediamanager.commons.models.MediaOptions
import java.io.File

/**
 * Opens the system's image editor for result; the edited image, its long edge bounded by
 * maxLongEdgeSize, or the cancel goes to the callback given to edit.
 */
class WixMediaEditor(var options: MediaOptions, private val context: Context) {
    private var onMediaEdited: ((Uri?) -> Unit)? = null

    fun edit(uri: String, activity: Activity?, onMediaEdited: (Uri?) -> Unit) {
        this.onMediaEdited = onMediaEdited
        val intent = Intent(Intent.ACTION_EDIT)
            .setDataAndType(Uri.parse(uri), "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // With a null activity nothing is launched, but the callback stays stored until a matching
        // result arrives.
        activity?.startActivityForResult(intent, RC_EDIT_MEDIA)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, activity: Activity) {
        if (requestCode != RC_EDIT_MEDIA) return
        val callback = onMediaEdited ?: return
        onMediaEdited = null
        val edited = data.data
        callback(if (resultCode == Activity.RESULT_OK && edited != null) bounded(edited) else null)
    }

    private fun bounded(edited: Uri): Uri {
        val image = context.contentResolver.openInputStream(edited).use { BitmapFactory.decodeStream(it) }
        val longEdge = maxOf(image.width, image.height)
        val maxEdge = options.maxLongEdgeSize
        // The image is only ever shrunk: with a limit of 1000, a 4000x3000 image becomes 1000x750,
        // while a limit of 0 or one at least as large as the long edge keeps the original size.
        val scaled = if (maxEdge in 1 until longEdge) {
            Bitmap.createScaledBitmap(image, image.width * maxEdge / longEdge, image.height * maxEdge / longEdge, true)
        } else {
            image
        }
        val file = File(context.cacheDir, "edited_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return Uri.fromFile(file)
    }

    companion object {
        const val RC_EDIT_MEDIA = 10493
        private const val JPEG_QUALITY = 90
    }
}
