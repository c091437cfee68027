/*
 * Keeps the upload queue and runs each upload as its own coroutine on IO. Construction launches
 * loadJob, which puts the unfinished stored items into allUploads. queueForUpload waits for that
 * load, stores a new row and appends its task. startQueuedUploadByExternalId and
 * retryFailedUploads both go through start, which registers a lazy job in jobs under the task's
 * uploadId. The job waits for a network, gets an upload URL and token, and sends the file,
 * reporting progress. It then marks the task done or failed. onAllUploadsDone fires when jobs
 * becomes empty after a success or a cancel.
 */
package wix.com.mediamanager.upload.services

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wix.com.mediamanager.bi.WixBiManager
import wix.com.mediamanager.commons.log
import wix.com.mediamanager.core.config.AppConfigProvider
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItemDao
import wix.com.mediamanager.network.WixMediaRequestsManager
import wix.com.mediamanager.network.state.NetworkStateProvider
import wix.com.mediamanager.react_module.MediaFileUploadCallback
import wix.com.mediamanager.react_module.MediaManagerEventEmitter
import wix.com.mediamanager.upload.models.WixMediaUploadTask
import wix.com.mediamanager.usecase.media.impl.LoadNotCompletedUploadsUseCase
import wix.com.mediamanager.usecase.network.NetworkUseCase.WaitOnlineAsync
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Queues files for upload and sends them to the media server, one coroutine an upload; the uploads
 * not completed in an earlier run are loaded at start.
 */
class WixMediaUploader(
    private val requestsManager: WixMediaRequestsManager,
    private val dao: MediaThumbedItemDao,
    val biManager: WixBiManager,
    private val emitter: MediaManagerEventEmitter,
    val appConfigProvider: AppConfigProvider,
    val networkStateProvider: NetworkStateProvider,
    private val waitOnlineAsync: WaitOnlineAsync,
    private val loadNotCompletedUploadsUseCase: LoadNotCompletedUploadsUseCase,
    private val mediaFileUploadCallback: MediaFileUploadCallback
) {
    /**
     * SupervisorJob means a failing upload coroutine does not cancel loadJob or the other uploads
     * sharing this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the running upload coroutines, keyed by task uploadId. An entry is removed on success,
     * failure or cancel, and an empty map is what triggers onAllUploadsDone. The map is concurrent
     * because IO coroutines and outside callers both change it.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * Every task known in this process, including done, canceled and failed ones; the shown code
     * never removes from it. Copy-on-write lets the firstOrNull and filter scans run while loadJob
     * or queueForUpload appends.
     */
    val allUploads: MutableList<WixMediaUploadTask> = CopyOnWriteArrayList()

    /**
     * Queuing waits for this, so a row is never loaded beside the task that queued it.
     */
    private val loadJob = scope.launch {
        loadNotCompletedUploadsUseCase().forEach { item ->
            val task = WixMediaUploadTask(item, dao, emitter)
            allUploads.add(task)
            // A row still marked uploading was cut off when the previous run ended. It is moved to
            // the pending or error state, the only two states that retryFailedUploads picks up.
            if (item.state == MediaThumbedItem.STATE_UPLOADING) {
                task.changeState(loadNotCompletedUploadsUseCase.uploadStateForErrorUseCase())
            }
        }
    }

    suspend fun queueForUpload(item: MediaThumbedItem): WixMediaUploadTask {
        loadJob.join()
        // A new random external id is what JS later uses to look up and start this task.
        item.externalUploadId = UUID.randomUUID().toString()
        // The value dao.insert returns becomes item.id, so the row must exist before the task
        // wraps the item.
        item.id = withContext(Dispatchers.IO) { dao.insert(item) }
        // The task is appended only after the insert, so a lookup never returns a task whose row
        // is not yet stored.
        return WixMediaUploadTask(item, dao, emitter).also { allUploads.add(it) }
    }

    /**
     * A linear scan that returns the first match, or null for an unknown id.
     */
    fun getQueuedUploadByExternalId(externalUploadId: String): WixMediaUploadTask? =
        allUploads.firstOrNull { it.externalUploadId == externalUploadId }

    fun startQueuedUploadByExternalId(
        externalUploadId: String,
        folderId: String?,
        namespace: String?,
        siteless: Boolean,
        isSecure: Boolean,
        uploadUrl: String?,
        uploadToken: String?
    ): WixMediaUploadTask? {
        // An unknown id returns null and starts nothing.
        val task = getQueuedUploadByExternalId(externalUploadId) ?: return null
        // The options are written onto the item before start, so getUploadUrl and uploadFile see
        // them.
        task.mediaThumbedItem.apply {
            this.folderId = folderId
            this.namespace = namespace
            this.siteless = siteless
            this.isSecure = isSecure
        }
        start(task, uploadUrl, uploadToken)
        return task
    }

    fun cancelUpload(uploadId: Long) {
        // Cancels the coroutine if one is running. The task is still marked canceled when it was
        // only queued and had no job.
        jobs.remove(uploadId)?.cancel()
        allUploads.firstOrNull { it.uploadId == uploadId }?.changeState(MediaThumbedItem.STATE_CANCELED)
        // This also fires when nothing was running, as long as no other upload remains in jobs.
        if (jobs.isEmpty()) mediaFileUploadCallback.onAllUploadsDone()
    }

    fun retryFailedUploads() {
        // Null url and token make each retried upload ask the server for a fresh pair. start
        // cancels any job already registered for the same uploadId.
        allUploads.filter { it.mediaThumbedItem.state == MediaThumbedItem.STATE_ERROR || it.mediaThumbedItem.state == MediaThumbedItem.STATE_PENDING }
            .forEach { start(it, null, null) }
    }

    /**
     * Uses the url and token JS gave, else asks the server; a failure sets the error use case's state.
     */
    private fun start(task: WixMediaUploadTask, uploadUrl: String?, uploadToken: String?) {
        mediaFileUploadCallback.onUploadStarted()
        // The job is started lazily so it is put into jobs before it can run. A job that finished
        // first would remove its id before put added it back, which would leave jobs never empty.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // A cancel during this wait throws CancellationException, which is rethrown below,
                // so no error state is set.
                waitOnlineAsync()
                // Both values must be given to be used; if only one is given, the server is asked
                // for both.
                val (url, token) = if (uploadUrl != null && uploadToken != null) {
                    uploadUrl to uploadToken
                } else {
                    requestsManager.getUploadUrl(task.mediaThumbedItem)
                }
                // A cancel stops the file's bytes at the next chunk.
                val fileId = requestsManager.uploadFile(task.mediaThumbedItem, url, token) { sent, total ->
                    ensureActive()
                    task.onProgress(sent, total)
                }
                // A cancel that arrives just as the upload returns stops the task from being
                // marked done.
                ensureActive()
                // The job is removed before the isEmpty check below, so the last upload to finish
                // sees an empty map.
                jobs.remove(task.uploadId)
                task.done(fileId)
                loadNotCompletedUploadsUseCase.sendUploadSuccessToBiUseCase(task.mediaThumbedItem)
                if (jobs.isEmpty()) mediaFileUploadCallback.onAllUploadsDone()
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this clause a cancel would be
                // logged and turned into a failure state.
                throw e
            } catch (e: Exception) {
                log("upload ${task.uploadId} failed: $e", tag = "UploadQueue")
                // The failure path reports onUploadFailed but not onAllUploadsDone, even when jobs
                // is now empty.
                jobs.remove(task.uploadId)
                task.changeState(loadNotCompletedUploadsUseCase.uploadStateForErrorUseCase())
                mediaFileUploadCallback.onUploadFailed()
            }
        }
        // put returns any previous job under the same uploadId; cancelling it keeps at most one
        // coroutine running for each upload.
        jobs.put(task.uploadId, job)?.cancel()
        job.start()
    }
}
