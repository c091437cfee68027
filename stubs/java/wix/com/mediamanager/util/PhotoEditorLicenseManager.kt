/*
 * Stand-in for the photo editor SDK's licence check, which cannot be had here. No licence ships
 * and none is made, so it always refuses: the edit button stays hidden.
 */
package wix.com.mediamanager.util

import android.content.Context

object PhotoEditorLicenseManager {
    fun thereIsLicenseForCurrentApp(context: Context): Boolean = false
}
