/*
 * Only holds the Context it is constructed with and has no behaviour.
 */
package wix.com.mediamanager.migration.models

import android.content.Context

class MigrationStatusManager(val context: Context)
