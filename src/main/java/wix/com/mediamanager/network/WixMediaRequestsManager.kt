/*
 * Runs the two HTTP steps of an upload on the calling thread. First it asks the server for an
 * upload URL and token for the item, then it streams the item's file to that URL and returns the
 * id the server gives the stored file. Both steps go through call, which blocks, throws
 * IOException on a non-2xx answer and parses the body as a JSON object.
 */
package wix.com.mediamanager.network

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import wix.com.mediamanager.bi.WixBiManager
import wix.com.mediamanager.commons.WixGsonParser
import wix.com.mediamanager.commons.models.MediaManagerConfig
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem
import wix.com.mediamanager.migration.models.MigrationStatusManager
import java.io.IOException

/**
 * The media server's requests the uploader needs, against the network's base url.
 */
class WixMediaRequestsManager(
    val context: Context,
    private val network: WixNetwork,
    val config: MediaManagerConfig,
    val biManager: WixBiManager
) {
    var migrationStatusManager: MigrationStatusManager? = null

    /**
     * An upload url and its token for the item; a secure item gets a secure one.
     */
    fun getUploadUrl(item: MediaThumbedItem): Pair<String, String> {
        val params = mapOf(
            "fileName" to item.fileName, "mimeType" to item.mimeType, "namespace" to item.namespace,
            "folderId" to item.folderId, "siteless" to item.siteless
        )
        val request = Request.Builder()
            .url(network.baseUrl + if (item.isSecure) "/upload/secure/url" else "/upload/url")
            .post(WixGsonParser.gson.toJson(params).toRequestBody(JSON))
            .build()
        val answer = call(request)
        // Both fields must be present in the answer, because get returns null for a missing one.
        return answer.get("uploadUrl").asString to answer.get("uploadToken").asString
    }

    /**
     * Sends the item's file to the upload url, reporting the bytes sent; returns the stored file's id.
     */
    fun uploadFile(item: MediaThumbedItem, uploadUrl: String, uploadToken: String, onProgress: (Long, Long) -> Unit): String {
        val file = item.asFile()
        val body = object : RequestBody() {
            // The length is read once when the body is built, so the total reported with progress
            // stays fixed for the whole upload.
            private val length = file.length()
            override fun contentType(): MediaType? = item.mimeType?.toMediaTypeOrNull()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                val buffer = ByteArray(BUFFER_SIZE)
                var sent = 0L
                file.inputStream().use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        sent += read
                        // Called after each chunk of up to 64 KiB with the bytes sent so far and
                        // the total, so a 150 KiB file usually reports 64, 128 and then 150 KiB.
                        onProgress(sent, length)
                    }
                }
            }
        }
        val request = Request.Builder().url(uploadUrl)
            .header("Upload-Token", uploadToken)
            .header("File-Name", item.fileName ?: file.name)
            .post(body)
            .build()
        return call(request).get("id").asString
    }

    /**
     * use closes the response on both the success path and the throw path. The whole body is read
     * into memory before parsing, and an answer that is not a JSON object throws.
     */
    private fun call(request: Request): JsonObject = network.client.newCall(request).execute().use {
        if (!it.isSuccessful) throw IOException("${request.url} answered ${it.code}")
        JsonParser.parseString(it.body!!.string()).asJsonObject
    }

    companion object {
        private val JSON = "application/json".toMediaTypeOrNull()
        private const val BUFFER_SIZE = 64 * 1024
    }
}
