package wix.com.mediamanager.wixmedia.models

/**
 * The bases of uploaded files' urls: videos on WIX_VIDEO_BASE, other files on WIX_STATIC_BASE.
 */
object RemoteMediaThumbedItem {
    var WIX_STATIC_BASE = ""
    var WIX_VIDEO_BASE = ""
}
