/*
 * Builds the alert dialog that explains a missing permission and sends the user to the app's
 * system settings page, where it can be granted. Each text comes from the JS config when the
 * config has its key, and from the library's string resources otherwise; the icon and the settings
 * button's test id also come from the config. The companion object is the storage-permission
 * dialog and a separate object is the camera one; both share showDialog.
 */
package wix.com.mediamanager.commons.views

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import wix.com.mediamanager.R
import wix.com.mediamanager.react_module.ImagesIdKeys
import wix.com.mediamanager.react_module.StringsIdKeys
import wix.com.mediamanager.react_module.TestIdKeys
import wix.com.mediamanager.react_module.WixImages
import wix.com.mediamanager.react_module.WixStrings
import wix.com.mediamanager.react_module.WixTestIds

/**
 * Tells that a permission is missing and offers the app's settings, where it can be granted.
 */
open class WixMediaManagerPermissionDialog(private val messageKey: String, private val defaultMessage: Int) {
    fun showDialog(activity: AppCompatActivity) {
        fun text(key: String, default: Int) = WixStrings[key] ?: activity.getString(default)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(text(StringsIdKeys.PERMISSION_DIALOG_TITLE, R.string.media_manager_permission_title))
            .setMessage(text(messageKey, defaultMessage))
            .setIcon(WixImages[ImagesIdKeys.PERMISSION_DIALOG_ICON])
            .setPositiveButton(text(StringsIdKeys.PERMISSION_DIALOG_SETTINGS, R.string.media_manager_open_settings)) { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // An AlertDialog's buttons exist only after show(), which is why the test id tag is set
        // last.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).tag = WixTestIds[TestIdKeys.PERMISSION_DIALOG_SETTINGS_BUTTON]
    }

    /**
     * This lets callers use the class name itself as the storage dialog.
     */
    companion object : WixMediaManagerPermissionDialog(StringsIdKeys.STORAGE_PERMISSION_MESSAGE, R.string.media_manager_storage_permission)
}

object WixMediaManagerCameraPermissionDialog :
    WixMediaManagerPermissionDialog(StringsIdKeys.CAMERA_PERMISSION_MESSAGE, R.string.media_manager_camera_permission)
