/*
 * Plain holders for the settings JS sends (service base URLs, site tokens, and the strings, images
 * and test ids the native UI reads), the per-session media options, and a builder that turns a
 * local file into an upload item. The album loaders and the manager only carry their dependencies.
 */
package wix.com.mediamanager.commons.models

import android.content.Context
import android.net.Uri
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem
import wix.com.mediamanager.network.WixMediaRequestsManager
import java.io.File
import java.net.URLConnection

/**
 * The JSON JS passes to initializeConfig.
 */
class NativeMapObj {
    var mediaManagerRnModuleConfig = MediaManagerRnModuleConfig()
}

class MediaManagerRnModuleConfig {
    var config = MediaManagerConfig()
    var strings: Map<String, String> = emptyMap()
    var images: Map<String, String> = emptyMap()
    var testIds: Map<String, String> = emptyMap()
}

class MediaManagerConfig {
    var wixMediaBaseURL = ""
    var fileOtherBaseURL = ""
    var fileVideoBaseURL = ""
    var siteToken: MutableMap<String, String> = mutableMapOf()

    /**
     * A device reaches its development machine's localhost as the emulator's host address; any
     * other host stays as given.
     */
    fun checkForLocalhostAndChangeIt() {
        wixMediaBaseURL = wixMediaBaseURL.replace("://localhost", "://$EMULATOR_HOST")
        fileOtherBaseURL = fileOtherBaseURL.replace("://localhost", "://$EMULATOR_HOST")
        fileVideoBaseURL = fileVideoBaseURL.replace("://localhost", "://$EMULATOR_HOST")
    }

    companion object {
        const val EMULATOR_HOST = "10.0.2.2"
    }
}

data class MediaOptions(
    var sessionId: String = "",
    var businessId: String? = null,
    var dominantColor: Int = 0,
    var defaultVideoQuality: Int = 0,
    var selectVideoQualityTipShown: Boolean = false,
    var maxLongEdgeSize: Int = 0
) {
    companion object {
        /**
         * This is a getter, so every read builds a fresh instance, and changing one default never
         * affects the next.
         */
        val DEFAULT_OPTIONS get() = MediaOptions()
    }
}

object MediaThumbCreator {
    /**
     * The upload item for a local file, given as a path or a file uri.
     */
    fun fromPath(uri: String): MediaThumbedItem {
        val file = File(Uri.parse(uri).path ?: uri)
        return MediaThumbedItem(
            path = file.path,
            fileName = file.name,
            fileSize = file.length(),
            mimeType = URLConnection.guessContentTypeFromName(file.name)
        )
    }
}

interface AlbumsLoader

class DeviceAlbumsLoader(val context: Context) : AlbumsLoader

class RemoteAlbumsLoader(val requestsManager: WixMediaRequestsManager) : AlbumsLoader {
    var mediaOptions: MediaOptions = MediaOptions.DEFAULT_OPTIONS
}

class MediaManager(val albumsLoader: AlbumsLoader)
