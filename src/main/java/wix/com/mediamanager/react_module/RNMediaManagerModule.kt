/*
 * Bridges React Native JavaScript to the native media manager: it parses configuration, builds the
 * network, database and uploader objects, queues, starts and cancels uploads, opens the image
 * editor and the system file picker, and sends events back to JS. Setup has a required order: the
 * constructor registers listeners and native screens, initialize() opens the Room database, and
 * initializeConfig() builds the remote managers and the uploader on top of that database. Shared
 * state is mediaOptions, which changeMediaOptions swaps and pushes into its dependents, plus the
 * bound upload service and the observers that receive forwarded JS events. Host lifecycle
 * callbacks keep the JS event emitter, the download receiver and the service binding paired with
 * the app's foreground state.
 */
package wix.com.mediamanager.react_module

import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.ExoPlayerFactory
import com.newrelic.agent.android.instrumentation.Instrumented
import com.reactnativenavigation.NavigationApplication
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import kotlinx.coroutines.Job
import wix.com.mediamanager.bi.WixBiManager
import wix.com.mediamanager.commons.WixGsonParser
import wix.com.mediamanager.commons.extensions.toWritableArray
import wix.com.mediamanager.commons.extensions.toWritableMap
import wix.com.mediamanager.commons.log
import wix.com.mediamanager.commons.models.DeviceAlbumsLoader
import wix.com.mediamanager.commons.models.MediaManager
import wix.com.mediamanager.commons.models.MediaManagerRnModuleConfig
import wix.com.mediamanager.commons.models.MediaOptions
import wix.com.mediamanager.commons.models.MediaThumbCreator
import wix.com.mediamanager.commons.models.NativeMapObj
import wix.com.mediamanager.commons.models.RemoteAlbumsLoader
import wix.com.mediamanager.commons.runOnIOThread
import wix.com.mediamanager.commons.runOnUiThread
import wix.com.mediamanager.commons.views.WixMediaManagerCameraPermissionDialog
import wix.com.mediamanager.commons.views.WixMediaManagerPermissionDialog
import wix.com.mediamanager.core.config.AppConfigProvider
import wix.com.mediamanager.core.config.AppConfigProviderImpl
import wix.com.mediamanager.core.resource.StringProviderImpl
import wix.com.mediamanager.core.scheduler.RxSchedulerProvider
import wix.com.mediamanager.downloader.models.AndroidDownloader
import wix.com.mediamanager.downloader.models.WixDownloadManager
import wix.com.mediamanager.imagedit.WixMediaEditor
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_10_11
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_11_12
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_3_4
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_4_5
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_5_6
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_6_7
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_7_8
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_8_9
import wix.com.mediamanager.mediaitem.roomdb.MIGRATION_9_10
import wix.com.mediamanager.mediaitem.roomdb.MediaMangerDb
import wix.com.mediamanager.migration.models.MigrationStatusManager
import wix.com.mediamanager.network.WixMediaRequestsManager
import wix.com.mediamanager.network.WixNetwork
import wix.com.mediamanager.network.state.AndroidNetworkStateProvider
import wix.com.mediamanager.network.state.NetworkStateProvider
import wix.com.mediamanager.premium.PremiumComponentCreator
import wix.com.mediamanager.react_module.externalcomponents.creators.AlbumContentComponentCreator
import wix.com.mediamanager.react_module.externalcomponents.creators.MediaPickerComponentCreator
import wix.com.mediamanager.react_module.externalcomponents.creators.MediaSelectionPreviewCompCreator
import wix.com.mediamanager.react_module.externalcomponents.creators.WixCameraCompCreator
import wix.com.mediamanager.react_module.externalcomponents.creators.WixMediaCompCreator
import wix.com.mediamanager.react_module.externalcomponents.creators.WixMediaPreviewCompCreator
import wix.com.mediamanager.upload.models.WixMediaUploadTask
import wix.com.mediamanager.upload.services.UploadServiceBinder
import wix.com.mediamanager.upload.services.WixMediaUploadService
import wix.com.mediamanager.upload.services.WixMediaUploader
import wix.com.mediamanager.usecase.media.impl.GetCurrentBusinessIdUseCase
import wix.com.mediamanager.usecase.media.impl.LoadNotCompletedUploadsUseCase
import wix.com.mediamanager.usecase.media.impl.LoadUserMediaQuotaUseCase
import wix.com.mediamanager.usecase.media.impl.RemoveNonExistsFilesUseCase
import wix.com.mediamanager.usecase.media.impl.SendUploadSuccessToBiUseCase
import wix.com.mediamanager.usecase.network.NetworkUseCase.WaitOnlineAsync
import wix.com.mediamanager.usecase.network.impl.IsOnlineUseCase
import wix.com.mediamanager.usecase.network.impl.UploadStateForErrorUseCase
import wix.com.mediamanager.usecase.network.impl.WaitOnlineAsyncUseCase
import wix.com.mediamanager.util.PhotoEditorLicenseManager
import wix.com.mediamanager.util.Logger
import wix.com.mediamanager.util.getUploadToken
import wix.com.mediamanager.util.getUploadUrl
import wix.com.mediamanager.util.isAllowMultipleSelection
import wix.com.mediamanager.util.isNotUploadedYet
import wix.com.mediamanager.util.param.checkAreParamsNullOnlyOrNotNullOnly
import wix.com.mediamanager.util.saveimage.SaveImageTask
import wix.com.mediamanager.videocompression.OriginVideoScale
import wix.com.mediamanager.videocompression.P1280x720VideoScale
import wix.com.mediamanager.videocompression.P1920x1080VideoScale
import wix.com.mediamanager.videocompression.P3840x2160VideoScale
import wix.com.mediamanager.videocompression.P640x480VideoScale
import wix.com.mediamanager.videocompression.P960x540VideoScale
import wix.com.mediamanager.videocompression.VideoScaleFactor
import wix.com.mediamanager.wixmedia.models.RemoteMediaThumbedItem
import wix.com.mediamanager.wixmedia.player.WixMediaPlayer

@ReactModule(name = RNMediaManagerModule.NAME)
@Instrumented
class RNMediaManagerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener,
    MediaManagerReactEventEmitter,
    JsEventPublisher,
    LifecycleEventListener,
    MediaManagerEventEmitter {

    /**
     * Request code for the file picker; onActivityResult uses it to tell a picker result from
     * results it forwards to the media editor.
     */
    private val RC_SELECT_FILES = 10491

    /**
     * Set only by initializeConfig; reading it earlier throws, so initRemoteWixMedia and
     * everything it builds depend on that call having run.
     */
    private lateinit var moduleConfig: MediaManagerRnModuleConfig

    /**
     * Stays null until initializeConfig runs; changeMediaOptions updates it through a safe call,
     * so option changes made before config are not passed to it.
     */
    private var remoteAlbumsLoader: RemoteAlbumsLoader? = null

    // Lazily creates the player on first access
    var wixMediaManagerPlayer: WixMediaPlayer? = null
        get() {
            // Built on first read from a new ExoPlayer instance and reused on every later read.
            if (field == null) {
                field = WixMediaPlayer(reactApplicationContext, ExoPlayerFactory.newSimpleInstance(reactApplicationContext))
            }

            return field
        }

    /**
     * Null until updateVideoScaleFactor is called.
     */
    var videoScaleFactor: VideoScaleFactor? = null

    /**
     * Maps a quality height to a scale, e.g. 720 gives P1280x720VideoScale, while any unlisted
     * value such as 600 or 0 falls to OriginVideoScale.
     */
    fun updateVideoScaleFactor(videoQuality: Int) {
        videoScaleFactor = when (videoQuality) {
            480 -> P640x480VideoScale
            540 -> P960x540VideoScale
            720 -> P1280x720VideoScale
            1080 -> P1920x1080VideoScale
            2160 -> P3840x2160VideoScale
            else -> OriginVideoScale
        }
    }

    /**
     * Built by initRemoteWixMedia; getRemoteMediaManager asserts it non-null, while
     * getRemoteMediaManagerWithLastConfig may return null before config.
     */
    private var remoteMediaManager: MediaManager? = null

    private var remoteWixMediaRequestsManager: WixMediaRequestsManager? = null

    /**
     * Assigned in initialize(); the uploader and the lazy load use case read it, so they must not
     * be touched before initialize() runs.
     */
    internal lateinit var mediaManagerDb: MediaMangerDb

    /**
     * Replaced, not mutated, by changeMediaOptions; the session id provider reads this property on
     * every call, so it always sees the current options.
     */
    var mediaOptions: MediaOptions = MediaOptions.DEFAULT_OPTIONS

    internal var wixMediaUploader: WixMediaUploader? = null

    /**
     * Set only from the service connection callbacks, so it stays null between binding and
     * onServiceConnected.
     */
    internal var wixMediaUploadService: WixMediaUploadService? = null

    /**
     * Holds the JS promise while the picker is open; onActivityResult takes it and clears it, so
     * each selection settles at most one promise.
     */
    var filesSelectionPromise: Promise? = null

    @ReactMethod
    fun initializeConfig(params: ReadableMap?, promise: Promise?) {
        // Parses the map's string form with Gson into NativeMapObj and keeps its nested module
        // config.
        moduleConfig = WixGsonParser.gson.fromJson(params?.toString(), NativeMapObj::class.java).mediaManagerRnModuleConfig
        // The site token map is reset to empty on every config call, so no token from an earlier
        // config is kept.
        moduleConfig.config.checkForLocalhostAndChangeIt()
        moduleConfig.config.siteToken = mutableMapOf()
        // The string, image and test id registries are filled from this config before the remote
        // objects are built.
        WixStrings.init(moduleConfig)
        WixImages.init(reactApplicationContext, moduleConfig)
        WixTestIds.init(moduleConfig)
        // Builds the network, requests manager and uploader, and so needs initialize() to have
        // opened the database first.
        initRemoteWixMedia()
        promise?.resolve(null)
    }

    /**
     * A set, so subscribing the same observer twice still delivers each event to it once.
     */
    private val jsEventsObservers = mutableSetOf<JsEventObserver>()

    /**
     * Cached JS emitter; sendEvent asserts it non-null, so events can only be sent after
     * initialize() or onHostResume has stored it.
     */
    private var rcTDeviceEventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

    /**
     * Read only when initRemoteWixMedia creates the network, so it must be set before
     * initializeConfig to have any effect.
     */
    private var okHttpClientBuilderInterceptor: WixNetwork.OkHttpClientBuilderInterceptor? = null

    /**
     * Tracks whether a bind was requested, not whether the service is connected; it turns true at
     * request time and false on disconnect or unbind.
     */
    private var isServiceBound = false
    /**
     * Posts work to the main thread, as handleRetryClickedFromNotification does.
     */
    internal val handler: Handler = Handler(Looper.getMainLooper())
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceDisconnected(name: ComponentName?) {
            wixMediaUploadService = null
            isServiceBound = false
            log("service disconnected", tag = "WixUploadService")
            Logger.log("SERVICE - service disconnected " + System.currentTimeMillis(), tag = "WixUploadService")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type yields a null service, but the module still records itself
            // as bound.
            this@RNMediaManagerModule.wixMediaUploadService = (service as? UploadServiceBinder)?.service
            // Gives the service a retry callback tied to this module, so retries started from the
            // service come back through the module.
            this@RNMediaManagerModule.wixMediaUploadService?.retryUploadFromServiceCallback = RetryUploadCallback(this@RNMediaManagerModule)
            isServiceBound = true
            log("service connected", tag = "WixUploadService")
        }
    }

    private val androidDownloader = AndroidDownloader(reactContext)
    /**
     * The downloader's broadcast receiver is registered on resume and unregistered on pause.
     */
    val wixDownloader: WixDownloadManager = WixDownloadManager(androidDownloader)

    /**
     * Reads mediaOptions at call time, so session ids follow any later changeMediaOptions call.
     */
    private val sessionIdProvider: WixBiManager.SessionIdProvider = object : WixBiManager.SessionIdProvider {
        override fun providerSessionId(): String {
            return mediaOptions.sessionId
        }
    }
    private lateinit var wixNetwork: WixNetwork

    /**
     * Built during construction with this module as its emitter; onHostResume assigns the module
     * as jsEmitter again on each resume.
     */
    val biManager: WixBiManager = WixBiManager(this, sessionIdProvider)

    /**
     * Built with the options current at construction time, which are the defaults.
     */
    private var wixMediaEditor = WixMediaEditor(mediaOptions, reactContext)

    val appConfigProvider: AppConfigProvider = AppConfigProviderImpl()

    val networkStateProvider: NetworkStateProvider = AndroidNetworkStateProvider(reactContext)

    private val waitOnlineAsyncUseCase: WaitOnlineAsync = WaitOnlineAsyncUseCase(IsOnlineUseCase(reactContext), appConfigProvider)

    /**
     * Keeps its own options reference, which changeMediaOptions replaces on each call.
     */
    private val getCurrentBusinessIdUseCase = GetCurrentBusinessIdUseCase(mediaOptions)

    /**
     * Lazy because it needs the database, which does not exist until initialize(); the first
     * access must come after that.
     */
    private val loadNotCompletedUploadsUseCase by lazy {
        LoadNotCompletedUploadsUseCase(
            mediaManagerDb.mediaThumbedItemDao(),
            appConfigProvider,
            UploadStateForErrorUseCase(networkStateProvider),
            SendUploadSuccessToBiUseCase(this),
            RemoveNonExistsFilesUseCase(
                mediaManagerDb.mediaThumbedItemDao()
            )
        )
    }

    private val mediaFileUploadCallback = MediaFileUploadCallback(this)

    private val schedulerProvider = RxSchedulerProvider()

    /**
     * Lazy and asserts the requests manager non-null, so it may only be first read after
     * initializeConfig.
     */
    val loadUserMediaQuotaUseCase by lazy {
        LoadUserMediaQuotaUseCase(remoteWixMediaRequestsManager!!, schedulerProvider)
    }

    val stringProvider = StringProviderImpl()

    val deviceMediaManager: MediaManager

    val migrationStatusManager: MigrationStatusManager

    /**
     * Font loading started in init runs on an IO thread; onHostDestroy cancels it if still
     * running.
     */
    private var fontLoadJob: Job? = null

    /**
     * Property initializers above run before this block in declaration order, so biManager, the
     * editor and the use cases already exist here.
     */
    init {
        reactContext.addActivityEventListener(this)
        reactContext.addLifecycleEventListener(this)
        deviceMediaManager = MediaManager(DeviceAlbumsLoader(reactContext))
        migrationStatusManager = MigrationStatusManager(reactApplicationContext)
        // The application context must be a NavigationApplication or this cast throws during
        // construction.
        registerNativeComponents((reactApplicationContext.applicationContext) as NavigationApplication)
        fontLoadJob = runOnIOThread(FontLoadTask(reactContext))

        // Installs a process-wide RxJava error handler, replacing any handler set before.
        RxJavaPlugins.setErrorHandler(RxErrorHandler)
    }

    private fun initRemoteWixMedia() {
        // These are static fields on RemoteMediaThumbedItem, so each config call changes the base
        // URLs for every remote item.
        RemoteMediaThumbedItem.WIX_STATIC_BASE = moduleConfig.config.fileOtherBaseURL
        RemoteMediaThumbedItem.WIX_VIDEO_BASE = moduleConfig.config.fileVideoBaseURL
        wixNetwork = WixNetwork(reactApplicationContext, moduleConfig.config.wixMediaBaseURL, okHttpClientBuilderInterceptor)
        remoteWixMediaRequestsManager = WixMediaRequestsManager(
            reactApplicationContext,
            wixNetwork,
            moduleConfig.config,
            biManager
        )
        remoteWixMediaRequestsManager?.migrationStatusManager = migrationStatusManager
        // The loader and manager wrap the requests manager built just above, so each
        // initializeConfig call replaces them together.
        remoteAlbumsLoader = RemoteAlbumsLoader(remoteWixMediaRequestsManager!!)
        remoteMediaManager = MediaManager(remoteAlbumsLoader!!)

        // Creates the uploader only if none exists; later config calls keep the first uploader and
        // the requests manager it was built with.
        wixMediaUploader()
    }

    private fun registerNativeComponents(currentApplication: NavigationApplication) {
        // Only the first key is checked, so when it is already present none of the seven screens
        // is registered again.
        if (!currentApplication.externalComponents.containsKey("MediaManager.MediaPicker"))
            currentApplication.apply {
                registerExternalComponent("MediaManager.MediaPicker", MediaPickerComponentCreator())
                registerExternalComponent("MediaManager.MediaPicker.ItemPicker", AlbumContentComponentCreator())
                registerExternalComponent("MediaManager.SelectionPreview", MediaSelectionPreviewCompCreator())
                registerExternalComponent("MediaManager.WixCamera", WixCameraCompCreator())
                registerExternalComponent("MediaManager.WixMedia", WixMediaCompCreator())
                registerExternalComponent("MediaManager.WixMediaPreview", WixMediaPreviewCompCreator())
                registerExternalComponent("MediaManager.Premium", PremiumComponentCreator())
            }
    }

    /**
     * React calls this after construction; it stores the emitter and opens the database that
     * initializeConfig later needs.
     */
    override fun initialize() {
        super.initialize()
        rcTDeviceEventEmitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

        initMediaManagerUploadsDB()
    }

    private fun initMediaManagerUploadsDB() {
        // Migrations chain each schema step from 3 up to 12; when no chain covers the installed
        // version, Room's destructive fallback drops and recreates the tables, losing stored
        // uploads.
        mediaManagerDb = Room.databaseBuilder(reactApplicationContext, MediaMangerDb::class.java, "media-manager-db")
            .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12)
            .fallbackToDestructiveMigration().build()
    }

    /**
     * Creates the uploader on first call and returns the same instance after; it needs both the
     * requests manager from initializeConfig and the database from initialize().
     */
    fun wixMediaUploader(): WixMediaUploader {
        if (wixMediaUploader == null) {
            wixMediaUploader = WixMediaUploader(
                remoteWixMediaRequestsManager!!,
                mediaManagerDb.mediaThumbedItemDao(),
                biManager,
                this,
                appConfigProvider,
                networkStateProvider,
                waitOnlineAsyncUseCase,
                loadNotCompletedUploadsUseCase,
                mediaFileUploadCallback = mediaFileUploadCallback
            )
        }
        return wixMediaUploader!!
    }

    /**
     * Retries failed uploads when online, otherwise lets the upload service show its error state.
     * */
    internal fun handleRetryClickedFromNotification() {
        // Runs on the main thread through the handler; with a connection it retries failed
        // uploads, otherwise it asks the bound service to show its error state.
        handler.post {
           if (wixNetwork.isConnected){
               wixMediaUploader?.retryFailedUploads()
           } else {
               wixMediaUploadService?.handleErrorUploadingState()
           }
        }
    }

    fun getRemoteMediaManagerWithLastConfig(): MediaManager? = remoteMediaManager

    /**
     * A dominantColor of 0 counts as unset and keeps the old color; video quality and its tip flag
     * always come from the current options, so values set from JS survive a swap.
     */
    fun changeMediaOptions(newMediaOptions: MediaOptions) {
        if (newMediaOptions.dominantColor == 0) {
            newMediaOptions.dominantColor = mediaOptions.dominantColor
        }
        newMediaOptions.defaultVideoQuality = this.mediaOptions.defaultVideoQuality
        newMediaOptions.selectVideoQualityTipShown = this.mediaOptions.selectVideoQualityTipShown
        this.mediaOptions = newMediaOptions
        // The use case, the remote loader and the editor hold their own references to the
        // options, so each must be given the new object.
        getCurrentBusinessIdUseCase.mediaOptions = newMediaOptions
        remoteAlbumsLoader?.mediaOptions = newMediaOptions
        wixMediaEditor.options = newMediaOptions
    }

    fun getRemoteMediaManager(): MediaManager = remoteMediaManager!!

    override fun getName(): String {
        return NAME
    }

    override fun subscribeJsEventsObserver(jsEventObserver: JsEventObserver) {
        jsEventsObservers.add(jsEventObserver)
    }

    override fun unsubscribeJsEventsObserver(jsEventObserver: JsEventObserver) {
        jsEventsObservers.remove(jsEventObserver)
    }

    @ReactMethod
    fun updateExperimentsList(experiments: ReadableMap) {
        (appConfigProvider as AppConfigProviderImpl).updateExperiments(experiments.toHashMap())
    }

    /**
     * Edits an already queued upload (by uploadId), or queues the media at the given uri first and then edits it.
     * Returns true when queuing failed and the promise was rejected.
     * */
    internal suspend fun makeEditMedia(params: ReadableMap?, promise: Promise?): Boolean {
        // An uploadId takes precedence; the uri is read only when no uploadId is given.
        val incomingUploadId = if (params?.hasKey("uploadId") == true) params.getString("uploadId") else null
        val incomingMediaURI = if (incomingUploadId == null && params != null) params.getString("uri") else null
        // params is asserted non-null here, and imageResize must be present; editMediaParamsValid
        // checks both before this runs through editMedia.
        val imageResize = params!!.getInt("imageResize")

        // A given businessId replaces the options with a copy that carries it, before the upload
        // is queued.
        if (params.hasKey("businessId")) {
            val businessId = params.getString("businessId")!!
            changeMediaOptions(mediaOptions.copy(businessId = businessId))
        }

        // Set after any options swap so it lands on the options object now in use.
        mediaOptions.maxLongEdgeSize = imageResize

        // A queuing failure rejects the promise and returns true, so no edit is attempted.
        val externalUploadId = try {
            checkForUriEditAndQueue(incomingUploadId, incomingMediaURI, mediaOptions.businessId)
        } catch (e: Exception) {
            promise?.reject(e)
            return true
        }
        // Looks up the queued upload by its external id and opens the editor on its local file;
        // with no match, nothing more happens here.
        externalUploadId?.let { externalId ->
            wixMediaUploader?.getQueuedUploadByExternalId(externalId)?.let { upload ->
                makeEditOnQueuedUpload(upload, promise, upload.uploadId.toString())
            }
        }
        return false
    }

    /**
     * With a uri, builds an item from the path, tags it with the businessId, queues it and returns
     * the new external id; without one, returns externalUploadId unchanged.
     */
    internal suspend fun checkForUriEditAndQueue(
        externalUploadId: String?,
        uriValue: String?,
        businessId: String?
    ): String? {
        return uriValue?.let { uri ->
            val item = MediaThumbCreator.fromPath(uri).apply {
                this.businessId = businessId
            }
            log("checkForUriEditAndQueue $item", tag = "xxxxxx")
            // Gives null when no uploader exists yet, and then the outer elvis falls back to
            // externalUploadId.
            wixMediaUploader?.queueForUpload(item)?.externalUploadId
        } ?: externalUploadId
    }

    /**
     * Edit Action only valid if there is an uploadId or a uri, an image resize and a promise
     * */
    private fun editMediaParamsValid(params: ReadableMap?, promise: Promise?): Boolean = (
        params != null &&
            (params.hasKey("uploadId") || params.hasKey("uri")) &&
            params.hasKey("imageResize") &&
            promise != null
        )

    /**
     * Opens the editor on the upload's local file; MakeEditOnQueuedUploadCallback later reports
     * the result through the promise.
     */
    private fun makeEditOnQueuedUpload(
        upload: WixMediaUploadTask,
        promise: Promise?,
        uploadId: String
    ) {
        wixMediaEditor.edit(
            uri = Uri.fromFile(upload.mediaThumbedItem.asFile()).toString(),
            activity = currentActivity,
            onMediaEdited = MakeEditOnQueuedUploadCallback(
                rn = this,
                upload,
                promise
            )
        )
    }

    /**
     * Resolves with isCanceled true only, carrying no media.
     */
    internal fun resolveMediaEditCanceled(promise: Promise?) {
        promise?.resolve(
            mapOf(
                "isCanceled" to true
            ).toWritableMap()
        )
    }

    /**
     * Resolves with isCanceled false and the edited upload converted to a JS map.
     */
    internal fun resolveMediaEditSuccess(promise: Promise?, upload: WixMediaUploadTask) {
        promise?.resolve(
            mapOf(
                "isCanceled" to false,
                "editedMedia" to upload.toMap().toWritableMap()
            ).toWritableMap()
        )
    }

    @ReactMethod
    fun editMedia(params: ReadableMap?, promise: Promise?) {
        // The edit is posted to the UI thread because the editor needs the current activity.
        if (editMediaParamsValid(params, promise)) {
            runOnUiThread(
                EditMediaAction(
                    mediaManager = this,
                    params = params,
                    promise = promise
                )
            )
        }
    }

    @ReactMethod
    fun saveImageURLToCameraRoll(imageUrl: String?, promise: Promise?) {
        // Saving is done by SaveImageTask, which is also given the promise to settle.
        SaveImageTask(imageUrl, reactApplicationContext, promise, true).execute()
    }

    @ReactMethod
    fun showMissedPermissionDialog(promise: Promise) {
        // Assumes the current activity is an AppCompatActivity; the promise resolves as soon as
        // the dialog is shown, not when it closes.
        WixMediaManagerPermissionDialog.showDialog(currentActivity as AppCompatActivity)
        promise.resolve(null)
    }

    @ReactMethod
    fun showMissedCameraPermissionDialog(promise: Promise) {
        WixMediaManagerCameraPermissionDialog.showDialog(currentActivity as AppCompatActivity)
        promise.resolve(null)
    }

    @ReactMethod
    fun provideUploadsList(businessId: String?, folderId: String?, promise: Promise?) {
        // Without a promise there is nothing to answer, so the call does nothing.
        promise ?: return

        if (wixMediaUploader == null) {
            promise.reject(NullPointerException("wixMediaUploader is not initialized yet!"))
            return
        } else {
            // Blank strings count as missing, so the filter is picked from which ids are really
            // present.
            val hasBusinessId = businessId != null && !businessId.isBlank()
            val hasFolderId = folderId != null && !folderId.isBlank()

            val uploadsToReturn = mutableListOf<WixMediaUploadTask>()
            // Example: businessId "b1" with a blank folderId skips the first two branches and
            // keeps uploads for "b1"; with neither id, only siteless uploads are kept.
            if (hasBusinessId && hasFolderId) {
                wixMediaUploader?.allUploads?.filter { it.mediaThumbedItem.folderId == folderId && it.mediaThumbedItem.businessId == businessId }?.let {
                    uploadsToReturn.addAll(it)
                }
            } else if (hasFolderId) {
                wixMediaUploader?.allUploads?.filter { it.mediaThumbedItem.folderId == folderId }?.let {
                    uploadsToReturn.addAll(it)
                }
            } else if (hasBusinessId) {
                wixMediaUploader?.allUploads?.filter { it.mediaThumbedItem.businessId == businessId }?.let {
                    uploadsToReturn.addAll(it)
                }
            } else {
                wixMediaUploader?.allUploads?.filter { it.siteless }?.let {
                    uploadsToReturn.addAll(it)
                }
            }

            // Of the matching uploads, only items not uploaded yet are returned to JS, as maps.
            val result = mutableListOf<Map<String, Any>?>().apply {
                addAll(
                    uploadsToReturn.filter { it.mediaThumbedItem.isNotUploadedYet() }.map {
                        it.mediaThumbedItem.toMap()
                    }
                )
            }
            promise.resolve(result.toWritableArray())
        }
    }

    @ReactMethod
    fun selectFiles(paramsMap: ReadableMap?, promise: Promise?) {
        if (paramsMap == null || promise == null)
            return

        // The picker accepts office documents, text, PDF, RTF, images and video.
        val types = arrayOf(
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/*",
            "application/pdf",
            "application/rtf",
            "image/*",
            "video/*"
        )
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The intent carries the first type as its main type, and the full list goes in
            // EXTRA_MIME_TYPES.
            setType(types[0])
            putExtra(Intent.EXTRA_MIME_TYPES, types)
            // Multiple selection follows the flag read from paramsMap.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, paramsMap.isAllowMultipleSelection())
        }

        // The promise is stored before the picker opens; a second call before a result replaces
        // it.
        filesSelectionPromise = promise
        // Asserts an activity exists; the result returns through onActivityResult with
        // RC_SELECT_FILES.
        currentActivity!!.startActivityForResult(intent, RC_SELECT_FILES, Bundle.EMPTY)
    }

    @ReactMethod
    fun startUpload(paramsMap: ReadableMap?, promise: Promise?) {
        if (paramsMap == null || promise == null)
            return

        val uploadIds = paramsMap.getArray("uploadIDs")

        // An empty id array resolves at once with a message and starts nothing; a missing array
        // passes on as null.
        if (uploadIds != null && uploadIds.size() == 0) {
            promise.resolve("no uploads in UploadQueue ")
            return
        }
        val folderId = paramsMap.getString("folderId")
        val namespace = if (paramsMap.hasKey("namespace")) {
            paramsMap.getString("namespace")
        } else {
            null
        }
        // siteless is read as a required boolean, and getBoolean throws if the key is missing.
        val siteless = paramsMap.getBoolean("siteless")

        val uploadUrl = paramsMap.getUploadUrl()
        val uploadToken = paramsMap.getUploadToken()
        // The url and token are checked as a pair before any upload starts.
        checkAreParamsNullOnlyOrNotNullOnly("invalid uploadUrl ($uploadUrl) or uploadToken ($uploadToken)", uploadUrl, uploadToken)
        processMediaUpload(uploadIds, folderId, namespace, siteless, promise, false, uploadUrl, uploadToken)
    }

    @ReactMethod
    fun startSecureUpload(paramsMap: ReadableMap?, promise: Promise?) {
        if (paramsMap == null || promise == null)
            return
        val uploadIds = paramsMap.getArray("uploadIDs")
        if (uploadIds != null && uploadIds.size() == 0) {
            promise.resolve("no uploads in UploadQueue ")
            return
        }
        val namespace = if (paramsMap.hasKey("namespace")) paramsMap.getString("namespace") else null
        val siteless = paramsMap.getBoolean("siteless")
        // Secure uploads pass no folderId and no upload url or token, and set isSecure to true.
        processMediaUpload(uploadIds, null, namespace, siteless, promise, true)
    }

    private fun processMediaUpload(uploadIds: ReadableArray?, folderId: String?, nameSpace: String?, siteless: Boolean, promise: Promise, isSecure: Boolean = false, uploadUrl: String? = null, uploadToken: String? = null) {
        // Does nothing when no uploader exists, yet the promise still resolves with "success"
        // below.
        wixMediaUploader?.apply {
            // Ids that are not strings are dropped.
            uploadIds?.toArrayList()?.filterIsInstance<String>()
                ?.forEach { uploadId ->
                    val task = startQueuedUploadByExternalId(uploadId, folderId, nameSpace, siteless, isSecure, uploadUrl, uploadToken)
                    // Online, the task reports progress 0 of 1 so it shows as started; offline, it
                    // is marked pending.
                    if (this@RNMediaManagerModule.networkStateProvider.isOnline) {
                        task?.onProgress(0, 1)
                    } else {
                        task?.pending()
                    }

                    log("upload started from queue ${task?.toString()}", tag = "UploadQueue")
                }
        }
        promise.resolve("success")
    }

    @ReactMethod
    fun cameraMediaReady(params: ReadableMap?, promise: Promise?) {
        // Only observers of JsEventMediaReady get the captured media, each handed the same
        // promise, and then the promise is resolved with true.
        this.jsEventsObservers.filterIsInstance<JsEventMediaReady>()
            .forEach { if (params != null && promise != null) it.onCapturedMediaReady(params, promise) }
        promise?.resolve(true)
    }

    @ReactMethod
    fun passJsEvent(params: ReadableMap?, promise: Promise?) {
        if (params == null || promise == null) {
            return
        }

        // Checked before the fan-out, so the upload service can be started before observers handle
        // the event.
        checkForUploadingEvent(params)

        // Every subscribed observer gets the same params and promise.
        this.jsEventsObservers.forEach {
            it.onHandleJsEvent(params, promise)
        }
    }

    @ReactMethod
    fun cancelMediaUpload(uploadId: String?) {
        if (uploadId == null)
            return
        this.wixMediaUploader?.apply {
            // The JS side passes an external id; the upload is found by it and cancelled by its
            // internal uploadId.
            val upload = getQueuedUploadByExternalId(uploadId)
            if (upload != null) {
                cancelUpload(upload.uploadId)
            }
        }
    }

    @ReactMethod
    fun shouldShowImageEditButton(promise: Promise?) {
        // The license check runs on an IO thread and resolves from there.
        runOnIOThread {
            val thereIsLicenseForCurrentApp = PhotoEditorLicenseManager.thereIsLicenseForCurrentApp(reactApplicationContext)
            promise?.resolve(thereIsLicenseForCurrentApp)
        }
    }

    @ReactMethod
    fun setDefaultVideoQuality(videoQuality: Int) {
        // Written onto the current options; changeMediaOptions copies it onto any replacement
        // options.
        mediaOptions.defaultVideoQuality = videoQuality
    }

    @ReactMethod
    fun setDefaultVideoQualityTipShown(shown: Boolean) {
        mediaOptions.selectVideoQualityTipShown = shown
    }

    private fun checkForUploadingEvent(params: ReadableMap) {
        // Only the checkUploads action from the MediaManager.WixMedia screen starts the service,
        // and never while offline mode is on.
        if (params.getString("screenId") == "MediaManager.WixMedia" &&
            params.getString("action") == "checkUploads" &&
            !appConfigProvider.getOfflineMode()
        ) {
            startAndBindUploadService(false)
        }
    }

    /**
     * The flag is set as soon as the bind is requested, so repeated calls before
     * onServiceConnected do not start a second bind.
     */
    internal fun startAndBindUploadService(startWithError: Boolean) {
        if (!isServiceBound) {
            WixMediaUploadService.startAndBindService(reactApplicationContext, serviceConnection, startWithError)
            isServiceBound = true
        }
    }

    override fun onHostResume() {
        // The emitter is fetched again on each resume and biManager gets this module as its
        // emitter again.
        rcTDeviceEventEmitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

        biManager.jsEmitter = this

        // Registered here and unregistered in onHostPause, so the receiver is live only while the
        // host is in the foreground.
        androidDownloader.registerDownloadManagerReceiver(reactApplicationContext)
    }

    override fun onHostPause() {
        androidDownloader.unregisterReceiver(reactApplicationContext)
    }

    /**
     * Stops font loading, releases the BI manager and the player, then unbinds the upload service.
     */
    override fun onHostDestroy() {
        fontLoadJob?.cancel()
        biManager.release()
        wixMediaManagerPlayer?.release()
        unboundService()
    }

    /**
     * The flag is cleared before unbinding, so a second call does nothing.
     */
    internal fun unboundService() {
        if (isServiceBound) {
            isServiceBound = false
            WixMediaUploadService.stopAndUnbindService(reactApplicationContext, serviceConnection)
        }
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (activity == null) return
        // Picker results are handled here; results with other request codes go to the editor only
        // when they carry data.
        if (requestCode == RC_SELECT_FILES) {
            // With no stored promise the result is dropped; the promise is cleared before being
            // settled.
            val promise = filesSelectionPromise ?: return
            filesSelectionPromise = null

            if (resultCode == Activity.RESULT_CANCELED) {
                promise.reject("cancelled", "User cancelled selection")
            } else if (resultCode == Activity.RESULT_OK) {
                // A single uri wins over clip data; when the picker returns neither, the promise
                // resolves with an empty array.
                val single = data?.data
                val multiple = data?.clipData

                val list = Arguments.createArray()
                val resolver = reactApplicationContext.contentResolver
                if (single != null) {
                    list.pushMap(selectedUriToJs(single, resolver))
                } else if (multiple != null && multiple.itemCount > 0) {
                    // Each clip item becomes one entry, in the picker's order.
                    for (i in 0 until multiple.itemCount) {
                        list.pushMap(selectedUriToJs(multiple.getItemAt(i).uri, resolver))
                    }
                }
                promise.resolve(list)
            }
        } else if (data != null) {
            wixMediaEditor.onActivityResult(requestCode, resultCode, data, activity)
        }
    }

    /**
     * Always includes the uri; filename and filesize are added only when the content resolver
     * returns a row with non-null values.
     */
    private fun selectedUriToJs(uri: Uri, resolver: ContentResolver): WritableMap {
        val map = Arguments.createMap()
        map.putString("uri", uri.toString())
        resolver.query(uri, null, null, null, null, null).use {
            if (it != null && it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (!it.isNull(nameIndex)) {
                    map.putString("filename", it.getString(nameIndex))
                }
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                if (!it.isNull(sizeIndex)) {
                    // Read as a Long, since files may pass 2 GB; JS numbers hold it as a double.
                    map.putDouble("filesize", it.getLong(sizeIndex).toDouble())
                }
            }
        }
        return map
    }

    override fun getConstants(): Map<String, Any> {
        // Ordered map; the camera mode keys map to 0, 1 and 2, and the other key groups add their
        // own constants.
        val constants = LinkedHashMap<String, Any>()
        constants[KEY_CAMERA_MODE_BOTH] = 0
        constants[KEY_CAMERA_MODE_PHOTO_ONLY] = 1
        constants[KEY_CAMERA_MODE_VIDEO_ONLY] = 2
        JsEvents.putKeysInMap(constants)
        TestIdKeys.putKeysInMap(constants)
        StringsIdKeys.putKeysInMap(constants)
        ImagesIdKeys.putKeysInMap(constants)
        NavigationComponentIDs.putKeysInMap(constants)
        return constants
    }

    fun setOkHttpClientBuilderInterceptor(interceptor: WixNetwork.OkHttpClientBuilderInterceptor) {
        okHttpClientBuilderInterceptor = interceptor
    }

    override fun sendEvent(eventName: String, params: WritableMap) {
        // Requires the emitter stored by initialize() or onHostResume, or this throws.
        rcTDeviceEventEmitter!!.emit(eventName, params)
    }

    /**
     * Converts the map to a WritableMap and sends it through the overload above.
     */
    override fun sendEvent(eventName: String, params: Map<String, Any>) {
        sendEvent(eventName, params.toWritableMap())
    }

    /**
     * Event names shared with JS; the screenId and screenProps keys are param keys and are not
     * exported as constants.
     */
    object JsEvents {

        const val EVENT_OPEN_SCREEN_SCREEN_ID = "screenId"
        const val EVENT_OPEN_SCREEN_SCREEN_PROPS = "screenProps"
        const val EVENT_OPEN_SCREEN = "OpenScreenEvent"
        const val EVENT_SEND_BI = "SendBIEvent"
        const val EVENT_SEND_BI_26_SRC = "SendBIEvent26Src"
        const val EVENT_DISMISS_MEDIA_PICKER_MODAL = "DismissMediaPickerModal"
        const val EVENT_DISMISS_WIX_PREVIEW_MODAL = "DismissWixPreviewModal"
        const val EVENT_DISMISS_CAMERA_MODAL = "DismissCameraModal"
        const val EVENT_ALBUM_NEXT_ENABLE = "AlbumNextEnableEvent"
        const val EVENT_CAMERA_MEDIA_READY = "CameraMediaReady"
        const val EVENT_DISMISS_MODAL = "DismissModal"
        const val TOGGLE_NEXT_VISIBILITY_WIX_MEDIA_SELECTION = "ToggleVisibilityNextWixMediaSelection"
        const val ON_WIX_MEDIA_SELECTED = "OnWixMediaSelected"
        const val ON_SELECTED_MEDIA_READY = "OnSelectedMediaReady"
        const val ON_MEDIA_UPLOAD_DONE = "OnMediaUploadDone"
        const val EVENT_SEND_MEDIA_UPLOAD_STATUS = "OnMediaUploadStatusChanged"
        const val EVENT_SELECT_VIDEO_QUALITY_TIP_SHOWN = "SelectVideoQualityTipShown"

        /**
         * Each event name is exported with itself as the value, so JS listens on the same strings
         * the native side emits.
         */
        fun putKeysInMap(constants: MutableMap<String, Any>) {
            constants[EVENT_OPEN_SCREEN] = EVENT_OPEN_SCREEN
            constants[EVENT_SEND_BI] = EVENT_SEND_BI
            constants[EVENT_SEND_BI_26_SRC] = EVENT_SEND_BI_26_SRC
            constants[EVENT_ALBUM_NEXT_ENABLE] = EVENT_ALBUM_NEXT_ENABLE
            constants[EVENT_CAMERA_MEDIA_READY] = EVENT_CAMERA_MEDIA_READY
            constants[EVENT_DISMISS_MEDIA_PICKER_MODAL] = EVENT_DISMISS_MEDIA_PICKER_MODAL
            constants[EVENT_DISMISS_WIX_PREVIEW_MODAL] = EVENT_DISMISS_WIX_PREVIEW_MODAL
            constants[EVENT_DISMISS_CAMERA_MODAL] = EVENT_DISMISS_CAMERA_MODAL
            constants[EVENT_DISMISS_MODAL] = EVENT_DISMISS_MODAL
            constants[TOGGLE_NEXT_VISIBILITY_WIX_MEDIA_SELECTION] = TOGGLE_NEXT_VISIBILITY_WIX_MEDIA_SELECTION
            constants[ON_WIX_MEDIA_SELECTED] = ON_WIX_MEDIA_SELECTED
            constants[ON_SELECTED_MEDIA_READY] = ON_SELECTED_MEDIA_READY
            constants[ON_MEDIA_UPLOAD_DONE] = ON_MEDIA_UPLOAD_DONE
            constants[EVENT_SEND_MEDIA_UPLOAD_STATUS] = EVENT_SEND_MEDIA_UPLOAD_STATUS
            constants[EVENT_SELECT_VIDEO_QUALITY_TIP_SHOWN] = EVENT_SELECT_VIDEO_QUALITY_TIP_SHOWN
        }

        /**
         * Builds the params for a dismiss-modal event, holding only the componentId.
         */
        fun createDismissModalParams(modalId: String): WritableMap {
            val params = Arguments.createMap()
            params.putString("componentId", modalId)
            return params
        }
    }

    /**
     * Required by ActivityEventListener; new intents are ignored.
     */
    override fun onNewIntent(intent: Intent?) {
    }

    companion object {
        /**
         * The module name JS uses to look this module up.
         */
        const val NAME = "RNMediaManager"

        const val KEY_CAMERA_MODE_BOTH = "cameraModePhotoAndVideo"
        const val KEY_CAMERA_MODE_PHOTO_ONLY = "cameraModePhotoOnly"
        const val KEY_CAMERA_MODE_VIDEO_ONLY = "cameraModeVideoOnly"
    }
}
