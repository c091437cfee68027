/*
 * Room storage for the upload queue: one table of queued files, a DAO that inserts, updates,
 * deletes and lists rows, and the database at schema version 12. Each migration adds one column,
 * stepping the schema from version 3 to 12 one version at a time. Room applies them only when they
 * are passed to the database builder, and any column added to the entity needs a new version with
 * a matching step.
 */
package wix.com.mediamanager.mediaitem.roomdb

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

/**
 * A file queued for upload; its row id is the upload's id.
 */
@Entity(tableName = "media_thumbed_item")
data class MediaThumbedItem(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var externalUploadId: String = "",
    var path: String = "",
    var mimeType: String? = null,
    var state: String = STATE_QUEUED,
    var businessId: String? = null,
    var folderId: String? = null,
    var namespace: String? = null,
    var siteless: Boolean = false,
    var fileName: String? = null,
    var fileSize: Long = 0,
    var remoteFileId: String? = null,
    var isSecure: Boolean = false,
    var progress: Int = 0
) {
    fun asFile() = File(path)

    @Suppress("UNCHECKED_CAST")
    fun toMap(): Map<String, Any> = mapOf(
        "uploadId" to externalUploadId, "uri" to "file://$path", "fileName" to fileName,
        "fileSize" to fileSize, "mimeType" to mimeType, "state" to state, "progress" to progress,
        "businessId" to businessId, "folderId" to folderId, "namespace" to namespace, "siteless" to siteless
    ).filterValues { it != null } as Map<String, Any>

    companion object {
        const val STATE_QUEUED = "queued"
        const val STATE_UPLOADING = "uploading"
        const val STATE_PENDING = "pending"
        const val STATE_ERROR = "error"
        const val STATE_CANCELED = "canceled"
        const val STATE_UPLOADED = "uploaded"
    }
}

@Dao
interface MediaThumbedItemDao {
    @Insert
    fun insert(item: MediaThumbedItem): Long

    @Update
    fun update(item: MediaThumbedItem)

    @Delete
    fun delete(items: List<MediaThumbedItem>)

    @Query("SELECT * FROM media_thumbed_item")
    fun getAll(): List<MediaThumbedItem>
}

@Database(entities = [MediaThumbedItem::class], version = 12, exportSchema = false)
abstract class MediaMangerDb : RoomDatabase() {
    abstract fun mediaThumbedItemDao(): MediaThumbedItemDao
}

/**
 * Builds the step from version from to from + 1 that adds one column. A NOT NULL column needs a
 * DEFAULT so that existing rows get a value.
 */
private fun addColumn(from: Int, column: String) = object : Migration(from, from + 1) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE media_thumbed_item ADD COLUMN $column")
    }
}

val MIGRATION_3_4 = addColumn(3, "businessId TEXT")
val MIGRATION_4_5 = addColumn(4, "folderId TEXT")
val MIGRATION_5_6 = addColumn(5, "namespace TEXT")
/**
 * Booleans are stored as INTEGER 0 or 1, so the default of 0 means false.
 */
val MIGRATION_6_7 = addColumn(6, "siteless INTEGER NOT NULL DEFAULT 0")
val MIGRATION_7_8 = addColumn(7, "fileName TEXT")
val MIGRATION_8_9 = addColumn(8, "fileSize INTEGER NOT NULL DEFAULT 0")
val MIGRATION_9_10 = addColumn(9, "remoteFileId TEXT")
val MIGRATION_10_11 = addColumn(10, "isSecure INTEGER NOT NULL DEFAULT 0")
val MIGRATION_11_12 = addColumn(11, "progress INTEGER NOT NULL DEFAULT 0")
