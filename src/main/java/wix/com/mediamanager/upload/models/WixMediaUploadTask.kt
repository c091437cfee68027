/*
 * Wraps one queued item. On each state change it updates the item in memory, saves a copy to the
 * database on a single-threaded IO queue, and sends the item's map to JS as an upload status
 * event. Progress, edits and completion all go through changeState, and done also sends an
 * upload-done event that carries the media URL.
 */
package wix.com.mediamanager.upload.models

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem.Companion.STATE_UPLOADED
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem.Companion.STATE_UPLOADING
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItemDao
import wix.com.mediamanager.react_module.MediaManagerEventEmitter
import wix.com.mediamanager.react_module.RNMediaManagerModule.JsEvents
import wix.com.mediamanager.wixmedia.models.RemoteMediaThumbedItem
import java.io.File
import java.net.URLConnection

/**
 * One queued upload; each change of its state is saved and sent to JS.
 */
class WixMediaUploadTask(
    val mediaThumbedItem: MediaThumbedItem,
    private val dao: MediaThumbedItemDao,
    private val emitter: MediaManagerEventEmitter
) {
    /** One write at a time, in order, so a late progress never overwrites the final state. */
    private val writes = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    val uploadId get() = mediaThumbedItem.id
    val externalUploadId get() = mediaThumbedItem.externalUploadId
    val siteless get() = mediaThumbedItem.siteless

    /**
     * Sent only when the whole percent changes, not for every chunk.
     */
    fun onProgress(sent: Long, total: Long) {
        // The integer percent of bytes sent: 150 of 400 gives 37, and a total of 0 gives 0.
        val progress = if (total > 0) (sent * 100 / total).toInt() else 0
        // This also fires when the percent is unchanged but the state is not yet uploading, so the
        // first chunk moves a queued or pending item to uploading.
        if (progress != mediaThumbedItem.progress || mediaThumbedItem.state != STATE_UPLOADING) {
            mediaThumbedItem.progress = progress
            changeState(STATE_UPLOADING)
        }
    }

    fun pending() = changeState(MediaThumbedItem.STATE_PENDING)

    fun changeState(state: String) {
        mediaThumbedItem.state = state
        // The copy freezes this state for the queued write, so later changes to the live item
        // cannot leak into it.
        val saved = mediaThumbedItem.copy()
        writes.launch { dao.update(saved) }
        emitter.sendEvent(JsEvents.EVENT_SEND_MEDIA_UPLOAD_STATUS, toMap())
    }

    fun done(remoteFileId: String) {
        mediaThumbedItem.remoteFileId = remoteFileId
        mediaThumbedItem.progress = 100
        changeState(STATE_UPLOADED)
        // Videos get the video base and everything else, including an unknown type, gets the
        // static base; the URL is that base followed by the remote id.
        val base = if (mediaThumbedItem.mimeType?.startsWith("video/") == true) {
            RemoteMediaThumbedItem.WIX_VIDEO_BASE
        } else {
            RemoteMediaThumbedItem.WIX_STATIC_BASE
        }
        emitter.sendEvent(JsEvents.ON_MEDIA_UPLOAD_DONE, toMap() + ("url" to base + remoteFileId))
    }

    /**
     * Puts an edited file in place of the upload's file.
     */
    fun replaceFile(file: File) {
        mediaThumbedItem.path = file.path
        mediaThumbedItem.fileName = file.name
        mediaThumbedItem.fileSize = file.length()
        mediaThumbedItem.mimeType = URLConnection.guessContentTypeFromName(file.name)
        changeState(mediaThumbedItem.state)
    }

    fun toMap(): Map<String, Any> = mediaThumbedItem.toMap()
}
