/*
 * Holds the use cases around stored upload rows. LoadNotCompletedUploadsUseCase reads every row,
 * keeps the unfinished ones and hands them to RemoveNonExistsFilesUseCase, which deletes the rows
 * whose file is gone. The uploader reaches the error-state and success-BI use cases through the
 * load use case. The last two classes only hold their values.
 */
package wix.com.mediamanager.usecase.media.impl

import wix.com.mediamanager.commons.models.MediaOptions
import wix.com.mediamanager.core.config.AppConfigProvider
import wix.com.mediamanager.core.scheduler.RxSchedulerProvider
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItemDao
import wix.com.mediamanager.network.WixMediaRequestsManager
import wix.com.mediamanager.react_module.RNMediaManagerModule
import wix.com.mediamanager.usecase.network.impl.UploadStateForErrorUseCase
import wix.com.mediamanager.util.isNotUploadedYet

/**
 * The stored uploads not uploaded yet whose file is still there; the uploader takes its error state
 * and success BI from here too.
 */
class LoadNotCompletedUploadsUseCase(
    private val dao: MediaThumbedItemDao,
    val appConfigProvider: AppConfigProvider,
    val uploadStateForErrorUseCase: UploadStateForErrorUseCase,
    val sendUploadSuccessToBiUseCase: SendUploadSuccessToBiUseCase,
    private val removeNonExistsFilesUseCase: RemoveNonExistsFilesUseCase
) {
    /**
     * Filtering comes first, so only unfinished rows are checked and deleted for a missing file.
     * dao.getAll runs on the caller's thread, which in the uploader is the IO scope.
     */
    operator fun invoke(): List<MediaThumbedItem> = removeNonExistsFilesUseCase(dao.getAll().filter { it.isNotUploadedYet() })
}

/**
 * Deletes the items whose file is gone and returns the others.
 */
class RemoveNonExistsFilesUseCase(private val dao: MediaThumbedItemDao) {
    operator fun invoke(items: List<MediaThumbedItem>): List<MediaThumbedItem> {
        // partition keeps the input order in both lists. For example, [a present, b gone, c
        // present] gives present [a, c] and gone [b].
        val (present, gone) = items.partition { it.asFile().exists() }
        if (gone.isNotEmpty()) dao.delete(gone)
        return present
    }
}

class SendUploadSuccessToBiUseCase(private val module: RNMediaManagerModule) {
    operator fun invoke(item: MediaThumbedItem) {
        // The BI event names the upload by its external id and reports the file size.
        module.biManager.sendBi(mapOf("evid" to "uploadSuccess", "uploadId" to item.externalUploadId, "fileSize" to item.fileSize))
    }
}

class GetCurrentBusinessIdUseCase(var mediaOptions: MediaOptions)

class LoadUserMediaQuotaUseCase(val requestsManager: WixMediaRequestsManager, val schedulerProvider: RxSchedulerProvider)
