/*
 * Robolectric tests that drive RNMediaManagerModule the way JS would, through Host, against a
 * local MediaServer. They cover queueing, plain, secure, retried and canceled uploads, list
 * filtering, reloading after a restart, JS events, editing, picking, saving images, dialogs,
 * lifecycle, options and database migration. The helpers build ReadableMap arguments, settle
 * promises and wait on the main looper and background work, while assertions read recorded events
 * and the server's stored files.
 */
package wix.com.mediamanager

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import host.Host
import host.MediaServer
import host.plain
import host.readable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import wix.com.mediamanager.commons.models.MediaOptions
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem
import wix.com.mediamanager.react_module.*
import wix.com.mediamanager.upload.services.*
import wix.com.mediamanager.videocompression.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which is closed
     * after that test.
     */
    private val server = MediaServer()
    private lateinit var host: Host
    /**
     * A getter rather than a stored value, so replacing host, as the restart test does, also
     * switches the module.
     */
    private val module get() = host.module
    private val red = File("stubs/host/images/red.png").absoluteFile
    private val blue = File("stubs/host/images/blue.png").absoluteFile

    @Before
    fun start() {
        host = Host()
        // Points the module at the test server and sets a dialog title string that the permission
        // dialog test checks. host.call returns once the promise settles.
        host.call { module.initializeConfig(host.config(server, mapOf("strings" to mapOf(StringsIdKeys.PERMISSION_DIALOG_TITLE to "Access needed"))), it) }
    }

    @After
    fun stop() = server.close()

    /**
     * readable stores every number as a double, so, for example, "imageResize" to 16 arrives as
     * 16.0.
     */
    private fun args(vararg pairs: Pair<String, Any?>) = readable(mapOf(*pairs)) as ReadableMap
    /**
     * runBlocking is needed because queueing suspends. The !! fails the test if no external id
     * comes back, and the business id defaults to "b1".
     */
    private fun queue(file: File, businessId: String? = "b1") = runBlocking { module.checkForUriEditAndQueue(null, file.path, businessId)!! }
    private fun task(id: String) = module.wixMediaUploader().getQueuedUploadByExternalId(id)!!
    private fun events(name: String) = host.events.filter { it.first == name }.map { plain(it.second) as Map<*, *> }
    /**
     * Passing null clears the shadowed active network, and passing the saved info restores it.
     */
    private fun online(network: android.net.NetworkInfo?) = shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network)
    /**
     * Gives the uploadId of each entry, in the order provideUploadsList resolves them.
     */
    private fun listed(businessId: String?, folderId: String?) =
        (plain(host.call { module.provideUploadsList(businessId, folderId, it) }!!.value) as List<*>).map { (it as Map<*, *>)["uploadId"] }
    /**
     * Answers the most recently started activity for result, using the request code it was started
     * with.
     */
    private fun answerLastActivity(resultCode: Int, data: Intent) =
        host.context.onActivityResult(host.activity, shadowOf(host.activity).nextStartedActivityForResult.requestCode, resultCode, data)

    /**
     * Waits up to 10 s for the editor activity to be started, answers it, and returns the map the
     * promise resolves with.
     */
    private fun edit(params: ReadableMap, resultCode: Int, data: Intent) = host.call {
        module.editMedia(params, it)
        host.wait(10_000) { shadowOf(host.activity).peekNextStartedActivityForResult() != null }
        answerLastActivity(resultCode, data)
    }!!.value as ReadableMap

    @Test
    fun startsWithConstantsAndSevenScreens() {
        (NavigationComponentIDs.screens + StringsIdKeys.PERMISSION_DIALOG_TITLE + ImagesIdKeys.PERMISSION_DIALOG_ICON).forEach { assertEquals(it, module.constants[it]) }
        NavigationComponentIDs.screens.forEach { host.app.externalComponents.getValue(it).create(host.activity, org.json.JSONObject()).asView() }
    }

    @Test
    fun uploadsLandOnTheServerAndLeaveTheList() {
        val ids = listOf(queue(red), queue(blue))
        // Both items are listed, in queue order, before either is started.
        assertEquals(ids, listed("b1", null))
        host.call { module.startUpload(args("uploadIDs" to ids, "folderId" to "f1", "siteless" to false), it) }
        host.wait(10_000) { events(RNMediaManagerModule.JsEvents.ON_MEDIA_UPLOAD_DONE).size == 2 }
        // Sizes are compared as sets because the two uploads may finish in either order.
        assertEquals(setOf(red.length().toInt(), blue.length().toInt()), server.stored.values.map { it.bytes.size }.toSet())
        val done = events(RNMediaManagerModule.JsEvents.ON_MEDIA_UPLOAD_DONE)
        assertTrue(done.all { (it["url"] as String).startsWith("${server.baseUrl}/files/") })
        assertTrue(events(RNMediaManagerModule.JsEvents.EVENT_SEND_MEDIA_UPLOAD_STATUS).any { it["state"] == "uploading" })
        // Although startUpload set folder "f1", the uploaded items no longer appear in the list.
        assertEquals(emptyList<Any>(), listed("b1", "f1"))
    }

    @Test
    fun secureUploadTakesASecureUrl() {
        val id = queue(red)
        // Only uploadIDs and siteless are passed, with no url or token.
        host.call { module.startSecureUpload(args("uploadIDs" to listOf(id), "siteless" to true), it) }
        host.wait(10_000) { server.stored.isNotEmpty() }
        assertTrue(server.stored.values.single().secure)
    }

    @Test
    fun startUploadChecksItsParams() {
        // An empty id list resolves with this exact message instead of rejecting.
        assertEquals("no uploads in UploadQueue ", host.call { module.startUpload(args("uploadIDs" to emptyList<String>(), "siteless" to false), it) }!!.value)
        assertThrows(IllegalArgumentException::class.java) {
            // Giving uploadUrl without uploadToken throws synchronously before the promise is
            // settled.
            module.startUpload(args("uploadIDs" to listOf(queue(red)), "siteless" to false, "uploadUrl" to "${server.baseUrl}/x"), host.promise {})
        }
    }

    @Test
    fun refusedUploadShowsErrorAndRetryFromNotificationSendsIt() {
        val service = Robolectric.buildService(WixMediaUploadService::class.java).create().get()
        // Binding to WixMediaUploadService is answered with this real service instance, so its
        // notification and retry handling run.
        shadowOf(host.app).setComponentNameAndServiceForBindService(ComponentName(host.app, WixMediaUploadService::class.java), UploadServiceBinder(service))
        val id = queue(red)
        // The server refuses the made-up token, and since the device is online the failure state
        // is error, not pending.
        host.call { module.startUpload(args("uploadIDs" to listOf(id), "siteless" to false, "uploadUrl" to "${server.baseUrl}/upload/file/x", "uploadToken" to "forged"), it) }
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        host.wait(10_000) { notifications.allNotifications.isNotEmpty() }
        assertEquals(MediaThumbedItem.STATE_ERROR, task(id).mediaThumbedItem.state)
        // The retry action resends the failed upload, and this time the server is asked for a
        // valid URL and token.
        service.onStartCommand(Intent(WixMediaUploadService.ACTION_RETRY), 0, 1)
        host.wait(10_000) { server.stored.isNotEmpty() }
        assertEquals("red.png", server.stored.values.single().name)
    }

    @Test
    fun cancelStopsAnUploadWaitingToBeOnline() {
        val network = host.app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        // With no active network, the upload stays in its wait-for-online loop.
        online(null)
        val id = queue(red)
        host.call { module.startUpload(args("uploadIDs" to listOf(id), "siteless" to false), it) }
        assertEquals(MediaThumbedItem.STATE_PENDING, task(id).mediaThumbedItem.state)
        module.cancelMediaUpload(id)
        online(network)
        // 1.5 s is longer than the 1000 ms poll interval, so a job still running would have
        // reached the server.
        host.wait(1500)
        assertTrue(server.stored.isEmpty())
        assertEquals(MediaThumbedItem.STATE_CANCELED, task(id).mediaThumbedItem.state)
        // After the cancel, no service binding is left.
        assertTrue(shadowOf(host.app).boundServiceConnections.isEmpty())
    }

    @Test
    fun uploadsListFiltersByBusinessFolderOrSiteless() {
        // The four items are: b1 in folder f1, b1 with no folder, b2 in folder f1, and no business
        // but siteless.
        val (both, business, folder, siteless) = listOf("b1", "b1", "b2", null).map { queue(red, it) }
        task(both).mediaThumbedItem.folderId = "f1"
        task(folder).mediaThumbedItem.folderId = "f1"
        task(siteless).mediaThumbedItem.siteless = true
        assertEquals(listOf(both), listed("b1", "f1"))
        // A blank business id filters by folder only, so the items from both businesses in f1 are
        // returned.
        assertEquals(listOf(both, folder), listed(" ", "f1"))
        // A null folder id keeps every item of the business.
        assertEquals(listOf(both, business), listed("b1", null))
        // A null business id with an empty folder id selects only the siteless item.
        assertEquals(listOf(siteless), listed(null, ""))
    }

    @Test
    fun loadsOnlyUnfinishedUploadsWhoseFileIsThereAtStart() {
        val gone = File.createTempFile("gone", ".png").apply { writeBytes(red.readBytes()) }
        val kept = queue(red)
        queue(gone)
        // The file is deleted only after queueing, so its row is stored but has no file at the
        // next start.
        gone.delete()
        // A new Host reads the same database again, so loading drops and deletes the row whose
        // file is gone.
        host = Host()
        host.call { module.initializeConfig(host.config(server), it) }
        host.wait(10_000) { module.wixMediaUploader().allUploads.isNotEmpty() }
        assertEquals(listOf(kept), module.wixMediaUploader().allUploads.map { it.externalUploadId })
    }

    @Test
    fun checkUploadsStartsTheServiceUnlessOfflineMode() {
        val checkUploads = args("screenId" to "MediaManager.WixMedia", "action" to "checkUploads")
        // In offline mode checkUploads must start no service.
        module.updateExperimentsList(args("offlineMode" to true))
        module.passJsEvent(checkUploads, host.promise {})
        assertNull(shadowOf(host.app).nextStartedService)
        module.updateExperimentsList(args("offlineMode" to false))
        module.passJsEvent(checkUploads, host.promise {})
        assertEquals(WixMediaUploadService::class.java.name, shadowOf(host.app).nextStartedService.component!!.className)
    }

    @Test
    fun jsEventsReachTheSubscribedObservers() {
        val seen = mutableListOf<String>()
        val observer = object : JsEventObserver {
            override fun onHandleJsEvent(params: ReadableMap, promise: Promise) { seen += "plain" }
        }
        val mediaReady = object : JsEventMediaReady {
            override fun onHandleJsEvent(params: ReadableMap, promise: Promise) { seen += "ready" }
            override fun onCapturedMediaReady(params: ReadableMap, promise: Promise) { seen += "media" }
        }
        module.subscribeJsEventsObserver(observer)
        module.subscribeJsEventsObserver(mediaReady)
        module.passJsEvent(args("screenId" to "x"), host.promise {})
        module.cameraMediaReady(args(), host.promise {})
        module.unsubscribeJsEventsObserver(observer)
        module.passJsEvent(args("screenId" to "x"), host.promise {})
        // The media-ready observer receives both event kinds. After the plain observer
        // unsubscribes, only the media-ready one sees the second passJsEvent.
        assertEquals(listOf("plain", "ready", "media", "ready"), seen)
    }

    @Test
    fun editMediaResolvesTheBoundedEditOrTheCancel() {
        // Resizing to 16 bounds the edited image's longer side to 16 px, and the business id is
        // carried into the result.
        val edited = edit(args("uri" to red.path, "imageResize" to 16, "businessId" to "b2"), Activity.RESULT_OK, Intent().setData(Uri.fromFile(blue)))
        val media = edited.getMap("editedMedia")!!
        assertEquals("b2", media.getString("businessId"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(Uri.parse(media.getString("uri")).path, bounds)
        assertEquals(16, maxOf(bounds.outWidth, bounds.outHeight))
        val queued = module.wixMediaUploader().allUploads.size
        // Cancelling an edit of an already queued upload resolves isCanceled and adds no task.
        val canceled = edit(args("uploadId" to media.getString("uploadId"), "uri" to red.path, "imageResize" to 16), Activity.RESULT_CANCELED, Intent())
        assertTrue(canceled.getBoolean("isCanceled"))
        assertEquals(queued, module.wixMediaUploader().allUploads.size)
        // With only a uri, no editor activity is started within 300 ms.
        module.editMedia(args("uri" to red.path), host.promise {})
        host.wait(300)
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
    }

    @Test
    fun selectFilesResolvesEachPickedFileOrRejectsACancel() {
        fun pick(data: Intent, resultCode: Int = Activity.RESULT_OK) = host.call {
            module.selectFiles(args("allowMultipleSelection" to true), it)
            // allowMultipleSelection must reach the picker intent as EXTRA_ALLOW_MULTIPLE.
            assertTrue(shadowOf(host.activity).peekNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            answerLastActivity(resultCode, data)
        }!!
        val two = ClipData.newRawUri("", Uri.fromFile(red)).apply { addItem(ClipData.Item(Uri.fromFile(blue))) }
        assertEquals(2, (plain(pick(Intent().apply { clipData = two }).value) as List<*>).size)
        // When the result has both data and clipData, only the data uri is resolved.
        val single = plain(pick(Intent().setData(Uri.fromFile(blue)).apply { clipData = two }).value) as List<*>
        assertEquals(listOf(mapOf("uri" to Uri.fromFile(blue).toString())), single)
        // A cancelled pick rejects with the value "cancelled".
        assertEquals("cancelled", pick(Intent(), Activity.RESULT_CANCELED).let { assertEquals("reject", it.method); it.value })
    }

    @Test
    fun savesTheImageToPicturesOrRejects() {
        // Puts a file on the server directly, so it can be fetched under /files/pic.
        server.stored["pic"] = MediaServer.Stored("pic", "pic.png", red.readBytes(), "image/png", false)
        val saved = host.call { module.saveImageURLToCameraRoll("${server.baseUrl}/files/pic", it) }!!
        assertEquals(red.readBytes().toList(), File(saved.value as String).readBytes().toList())
        // A missing file on the server makes the save reject.
        assertEquals("reject", host.call { module.saveImageURLToCameraRoll("${server.baseUrl}/files/none", it) }!!.method)
    }

    @Test
    fun licenceCheckRefusesTheEditButton() {
        assertEquals(false, host.call { module.shouldShowImageEditButton(it) }!!.value)
    }

    @Test
    fun permissionDialogsOpenTheAppSettings() {
        listOf(module::showMissedPermissionDialog, module::showMissedCameraPermissionDialog).forEach { show ->
            show(host.promise {})
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Access needed", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // A wait of 0 still idles the main looper once, because the loop body runs before the
            // time check.
            host.wait(0)
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
        }
    }

    @Test
    fun lifecyclePairsTheDownloadReceiverAndReleasesOnDestroy() {
        fun receivers() = shadowOf(host.app).registeredReceivers.count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        // One receiver is registered on resume and unregistered on pause.
        assertEquals(1, receivers())
        module.onHostPause()
        assertEquals(0, receivers())
        module.onHostResume()
        assertEquals(1, receivers())
        module.onHostDestroy()
        module.biManager.sendBi(mapOf("evid" to "after"))
        // After onHostDestroy, BI is no longer emitted as a JS event.
        assertTrue(events(RNMediaManagerModule.JsEvents.EVENT_SEND_BI).isEmpty())
    }

    @Test
    fun optionsCarryOverAndFeedBiAndVideoScale() {
        module.setDefaultVideoQuality(720)
        module.setDefaultVideoQualityTipShown(true)
        module.changeMediaOptions(MediaOptions(sessionId = "s1", dominantColor = 5))
        module.changeMediaOptions(MediaOptions(sessionId = "s2"))
        // A later changeMediaOptions replaces sessionId but keeps the dominant color, and the
        // default quality and tip flag stay as set.
        assertEquals(MediaOptions(sessionId = "s2", dominantColor = 5, defaultVideoQuality = 720, selectVideoQualityTipShown = true), module.mediaOptions)
        module.biManager.sendBi(mapOf("evid" to "x"))
        assertEquals("s2", events(RNMediaManagerModule.JsEvents.EVENT_SEND_BI).single()["sessionId"])
        module.updateVideoScaleFactor(720)
        // Quality 720 maps to 1280x720, while 600, which matches no listed size, falls back to the
        // original size.
        assertEquals(P1280x720VideoScale, module.videoScaleFactor)
        module.updateVideoScaleFactor(600)
        assertEquals(OriginVideoScale, module.videoScaleFactor)
    }

    @Test
    fun migrationsLeadFromVersion3ToTheSchemaOf12() {
        // Lets startup work finish before the database is closed and replaced.
        host.wait(300)
        module.mediaManagerDb.close()
        host.app.deleteDatabase("media-manager-db")
        host.app.openOrCreateDatabase("media-manager-db", 0, null).use {
            // Builds a version 3 schema with one row, so initialize must run each migration up to
            // the current schema.
            it.execSQL("CREATE TABLE media_thumbed_item (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, externalUploadId TEXT NOT NULL, path TEXT NOT NULL, mimeType TEXT, state TEXT NOT NULL)")
            it.execSQL("INSERT INTO media_thumbed_item (externalUploadId, path, state) VALUES ('e1', '/a.png', 'queued')")
            it.version = 3
        }
        module.initialize()
        val rows = runBlocking(Dispatchers.IO) { module.mediaManagerDb.mediaThumbedItemDao().getAll() }
        // The row must equal an item built with only id, externalUploadId and path, so its other
        // migrated columns, state included, must equal the constructor defaults.
        assertEquals(MediaThumbedItem(id = 1, externalUploadId = "e1", path = "/a.png"), rows.single())
    }
}
