package wix.com.mediamanager.react_module

import android.content.Context
import wix.com.mediamanager.commons.models.MediaManagerRnModuleConfig

/** A map of the config by the keys the native UI reads. */
open class ConfigRegistry(private val pick: (MediaManagerRnModuleConfig) -> Map<String, String>) {
    private var values: Map<String, String> = emptyMap()

    fun init(config: MediaManagerRnModuleConfig) {
        values = pick(config)
    }

    operator fun get(key: String): String? = values[key]
}

/** Texts by the keys of StringsIdKeys; the native UI has its own for a key left out. */
object WixStrings : ConfigRegistry({ it.strings })

/** Test ids by the keys of TestIdKeys, set as the native views' tags. */
object WixTestIds : ConfigRegistry({ it.testIds })

/** The host app's drawables named in the config by the keys of ImagesIdKeys, as ids; 0 for none. */
object WixImages {
    private var images: Map<String, Int> = emptyMap()

    fun init(context: Context, config: MediaManagerRnModuleConfig) {
        images = config.images.mapValues { context.resources.getIdentifier(it.value, "drawable", context.packageName) }
    }

    operator fun get(key: String): Int = images[key] ?: 0
}

/** The keys the native UI reads, exported to JS with themselves as values. */
object StringsIdKeys {
    const val PERMISSION_DIALOG_TITLE = "permissionDialogTitle"
    const val STORAGE_PERMISSION_MESSAGE = "storagePermissionMessage"
    const val CAMERA_PERMISSION_MESSAGE = "cameraPermissionMessage"
    const val PERMISSION_DIALOG_SETTINGS = "permissionDialogSettings"

    fun putKeysInMap(constants: MutableMap<String, Any>) =
        listOf(PERMISSION_DIALOG_TITLE, STORAGE_PERMISSION_MESSAGE, CAMERA_PERMISSION_MESSAGE, PERMISSION_DIALOG_SETTINGS)
            .forEach { constants[it] = it }
}

object ImagesIdKeys {
    const val PERMISSION_DIALOG_ICON = "permissionDialogIcon"

    fun putKeysInMap(constants: MutableMap<String, Any>) {
        constants[PERMISSION_DIALOG_ICON] = PERMISSION_DIALOG_ICON
    }
}

object TestIdKeys {
    const val PERMISSION_DIALOG_SETTINGS_BUTTON = "permissionDialogSettingsButton"

    fun putKeysInMap(constants: MutableMap<String, Any>) {
        constants[PERMISSION_DIALOG_SETTINGS_BUTTON] = PERMISSION_DIALOG_SETTINGS_BUTTON
    }
}

object NavigationComponentIDs {
    val screens = listOf(
        "MediaManager.MediaPicker", "MediaManager.MediaPicker.ItemPicker", "MediaManager.SelectionPreview",
        "MediaManager.WixCamera", "MediaManager.WixMedia", "MediaManager.WixMediaPreview", "MediaManager.Premium"
    )

    fun putKeysInMap(constants: MutableMap<String, Any>) = screens.forEach { constants[it] = it }
}
