/*
 * Stand-in for the host app and React Native's JS side and native runtime, which cannot run here.
 * Under Robolectric: NavigationApplication is the Application, HostActivity the current activity,
 * the context's device event emitter records each event, Arguments hands out Java maps and arrays
 * (ShadowArguments), and JS maps arrive as ReadableMaps whose toString() is JSON.
 */
package host

import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.GsonBuilder
import com.reactnativenavigation.NavigationApplication
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import wix.com.mediamanager.react_module.RNMediaManagerModule
import wix.com.mediamanager.react_module.RNMediaManagerPackage
import java.util.concurrent.CopyOnWriteArrayList

class JsonMap : JavaOnlyMap() {
    override fun toString() = toJson(this)
}

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JsonMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}

class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
    }
}

class HostContext(app: NavigationApplication, private val emitter: DeviceEventManagerModule.RCTDeviceEventEmitter) : ReactApplicationContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
}

/** What a promise was settled with: "resolve" or "reject", and the arguments. */
class Settled(val method: String, val args: List<Any?>) {
    val value get() = args.firstOrNull()
    override fun toString() = "$method ${args.joinToString(" ") { if (it is Throwable) it.toString() else toJson(it) }}"
}

private val gson = GsonBuilder().serializeNulls().create()

fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap().mapValues { plain(it.value) }
    is ReadableArray -> value.toArrayList().map(::plain)
    else -> value
}

fun toJson(value: Any?): String = gson.toJson(plain(value))

/** JS values as the bridge hands them over: objects as ReadableMaps, arrays as ReadableArrays. */
fun readable(value: Any?): Any? = when (value) {
    is Map<*, *> -> JsonMap().apply {
        value.forEach { (key, item) ->
            val name = key.toString()
            when (val converted = readable(item)) {
                null -> putNull(name)
                is String -> putString(name, converted)
                is Boolean -> putBoolean(name, converted)
                is Number -> putDouble(name, converted.toDouble())
                is ReadableMap -> putMap(name, converted)
                is ReadableArray -> putArray(name, converted)
            }
        }
    }
    is List<*> -> JavaOnlyArray.from(value.map(::readable))
    else -> value
}

class Host(private val print: Boolean = false) {
    val events: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()
    val app = RuntimeEnvironment.getApplication() as NavigationApplication
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val context = HostContext(app, object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events += eventName to data
            if (print) println("event $eventName ${toJson(data)}")
        }
    })
    val module = RNMediaManagerPackage().createNativeModules(context).single() as RNMediaManagerModule

    init {
        module.initialize()
        context.onHostResume(activity)
    }

    fun promise(onSettled: (Settled) -> Unit): Promise = Mockito.mock(Promise::class.java) {
        onSettled(Settled(it.method.name, it.arguments.toList()))
        null
    }

    /** Lets the main looper and background work run for the given time, or until done says so. */
    fun wait(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Calls a method that takes a promise, as JS would, and waits for it to settle. */
    fun call(timeoutMs: Long = 10_000, method: (Promise) -> Unit): Settled? {
        var settled: Settled? = null
        method(promise { settled = it })
        wait(timeoutMs) { settled != null }
        return settled
    }

    fun config(server: MediaServer, extra: Map<String, Any?> = emptyMap()) = readable(
        mapOf(
            "mediaManagerRnModuleConfig" to mapOf(
                "config" to mapOf(
                    "wixMediaBaseURL" to server.baseUrl, "fileOtherBaseURL" to "${server.baseUrl}/files/",
                    "fileVideoBaseURL" to "${server.baseUrl}/videos/"
                )
            ) + extra
        )
    ) as ReadableMap
}
