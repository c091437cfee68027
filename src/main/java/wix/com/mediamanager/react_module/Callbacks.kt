package wix.com.mediamanager.react_module

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import wix.com.mediamanager.commons.log
import wix.com.mediamanager.upload.models.WixMediaUploadTask
import java.io.File

/**
 * The upload service's retry action: hands the click back to the module.
 */
class RetryUploadCallback(private val module: RNMediaManagerModule) : () -> Unit {
    override fun invoke() = module.handleRetryClickedFromNotification()
}

/**
 * What the uploader calls as uploads start, fail and end: the upload service runs bound while they
 * do, shows the error after a failure and is unbound once nothing is left.
 */
class MediaFileUploadCallback(private val module: RNMediaManagerModule) {
    fun onUploadStarted() {
        module.handler.post { module.startAndBindUploadService(false) }
    }

    fun onUploadFailed() {
        module.handler.post {
            module.wixMediaUploadService?.handleErrorUploadingState() ?: module.startAndBindUploadService(true)
        }
    }

    fun onAllUploadsDone() {
        module.handler.post { module.unboundService() }
    }
}

/**
 * Posted by editMedia to the main thread; runs the module's edit there in a coroutine.
 */
class EditMediaAction(
    private val mediaManager: RNMediaManagerModule,
    private val params: ReadableMap?,
    private val promise: Promise?
) : Runnable {
    override fun run() {
        CoroutineScope(Dispatchers.Main).launch { mediaManager.makeEditMedia(params, promise) }
    }
}

/**
 * The editor's result for a queued upload: the edited file replaces the upload's file, or the edit
 * is reported as canceled.
 */
class MakeEditOnQueuedUploadCallback(
    private val rn: RNMediaManagerModule,
    private val upload: WixMediaUploadTask,
    private val promise: Promise?
) : (Uri?) -> Unit {
    override fun invoke(editedUri: Uri?) {
        if (editedUri == null) {
            rn.resolveMediaEditCanceled(promise)
        } else {
            upload.replaceFile(File(editedUri.path!!))
            rn.resolveMediaEditSuccess(promise, upload)
        }
    }
}

/**
 * Preloads the fonts the app ships in assets/fonts for the native UI.
 */
class FontLoadTask(private val context: Context) : Runnable {
    override fun run() {
        context.assets.list("fonts")?.forEach { Typeface.createFromAsset(context.assets, "fonts/$it") }
    }
}

/**
 * RxJava's global error handler: logs undeliverable errors instead of crashing the app.
 */
object RxErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        log("rx error: $t", tag = "RxErrorHandler")
    }
}
