/*
 * Extension helpers that test whether an item still needs uploading, read optional keys from JS
 * maps and log at info level.
 */
package wix.com.mediamanager.util

import android.util.Log
import com.facebook.react.bridge.ReadableMap
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem

/**
 * Any state other than uploaded or canceled counts as unfinished, including pending, error and
 * uploading.
 */
fun MediaThumbedItem.isNotUploadedYet() = state != MediaThumbedItem.STATE_UPLOADED && state != MediaThumbedItem.STATE_CANCELED

/**
 * A missing key gives null instead of a read of an absent key.
 */
fun ReadableMap.getUploadUrl(): String? = if (hasKey("uploadUrl")) getString("uploadUrl") else null

fun ReadableMap.getUploadToken(): String? = if (hasKey("uploadToken")) getString("uploadToken") else null

/**
 * An absent key counts as false.
 */
fun ReadableMap.isAllowMultipleSelection() = hasKey("allowMultipleSelection") && getBoolean("allowMultipleSelection")

object Logger {
    fun log(message: String, tag: String) {
        Log.i(tag, message)
    }
}
