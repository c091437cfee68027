/*
 * Stand-in for the navigation host: the Application that keeps the native screens registered by
 * name and makes a screen's component through its creator when the screen opens.
 */
package com.reactnativenavigation

import android.app.Activity
import android.app.Application
import android.view.View
import org.json.JSONObject

open class NavigationApplication : Application() {
    val externalComponents = HashMap<String, ExternalComponentCreator>()

    fun registerExternalComponent(name: String, creator: ExternalComponentCreator) {
        externalComponents[name] = creator
    }
}

interface ExternalComponentCreator {
    fun create(activity: Activity, props: JSONObject): ExternalComponent
}

interface ExternalComponent {
    fun asView(): View
}
