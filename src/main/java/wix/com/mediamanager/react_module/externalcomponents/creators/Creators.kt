/*
 * Each native screen creator gives React Native Navigation the same kind of view: an empty
 * FrameLayout for the activity, built anew on every create call. The subclasses add nothing except
 * giving each screen its own creator type.
 */
package wix.com.mediamanager.react_module.externalcomponents.creators

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.reactnativenavigation.ExternalComponent
import com.reactnativenavigation.ExternalComponentCreator
import org.json.JSONObject

/**
 * The view of each native screen: a plain, full screen container.
 */
class NativeScreenComponent(activity: Activity) : ExternalComponent {
    /**
     * Created together with the component and returned by every asView call.
     */
    private val view = FrameLayout(activity)

    override fun asView(): View = view
}

open class NativeScreenCreator : ExternalComponentCreator {
    override fun create(activity: Activity, props: JSONObject): ExternalComponent = NativeScreenComponent(activity)
}

class MediaPickerComponentCreator : NativeScreenCreator()
class AlbumContentComponentCreator : NativeScreenCreator()
class MediaSelectionPreviewCompCreator : NativeScreenCreator()
class WixCameraCompCreator : NativeScreenCreator()
class WixMediaCompCreator : NativeScreenCreator()
class WixMediaPreviewCompCreator : NativeScreenCreator()
