/*
 * The host example (see Host.kt): runs the JSON file of calls named by -Dcalls against the module,
 * printing each promise's result and each event. Entries: {"method": name, "args": [...]} calls that
 * @ReactMethod, a Promise appended where it takes one; {"wait": ms}; {"activityResult": {"resultCode":
 * -1, "uris": [...]}} answers the last activity started for result; {"screen": name} opens a
 * registered screen through its creator; {"online": false} takes the device off the network. In
 * strings "$server" is the media server stand-in's URL, "$dir" the calls file's folder, and a whole
 * "$N.a.b" a field of entry N's result.
 */
package host

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val callsFile = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        MediaServer().use { server -> Runner(server, callsFile.absoluteFile.parentFile.path).run(callsFile) }
    }

    private class Runner(private val server: MediaServer, private val dir: String) {
        private val host = Host(print = true)
        private val results = ConcurrentHashMap<Int, Settled>()
        private var lastDialog: android.app.Dialog? = null
        private val connectivity = host.app.getSystemService(ConnectivityManager::class.java)!!
        private val network = connectivity.activeNetworkInfo

        fun run(callsFile: File) {
            println("constants ${toJson(host.module.constants)}")
            val calls = Gson().fromJson(callsFile.readText(), List::class.java)
            calls.forEachIndexed { index, entry ->
                entry as Map<*, *>
                when {
                    "method" in entry -> call(index, entry["method"] as String, (entry["args"] as List<*>?).orEmpty())
                    "wait" in entry -> host.wait((entry["wait"] as Double).toLong())
                    "activityResult" in entry -> activityResult(entry["activityResult"] as Map<*, *>)
                    "screen" in entry -> screen(entry["screen"] as String)
                    "online" in entry -> shadowOf(connectivity).setActiveNetworkInfo(if (entry["online"] == true) network else null)
                }
                report()
            }
            server.stored.values.forEach { println("server stored ${it.name}: ${it.bytes.size} bytes, ${it.mimeType}") }
        }

        private fun call(index: Int, name: String, args: List<*>) {
            val method = host.module.javaClass.methods.first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            val values = args.zip(method.parameterTypes).map { (arg, type) ->
                when (val value = substitute(arg)) {
                    is Double -> if (type == Int::class.javaPrimitiveType) value.toInt() else value
                    else -> readable(value)
                }
            }.toMutableList<Any?>()
            if (method.parameterTypes.size == values.size + 1 && method.parameterTypes.last() == Promise::class.java) {
                values += host.promise { settled ->
                    results[index] = settled
                    println("$index $name -> $settled")
                }
            }
            try {
                method.invoke(host.module, *values.toTypedArray())
                println("$index $name called")
            } catch (e: InvocationTargetException) {
                println("$index $name threw ${e.targetException}")
            }
        }

        private fun substitute(value: Any?): Any? = when (value) {
            is String -> if (Regex("\\$\\d+(\\..+)?").matches(value)) reference(value) else value.replace("\$server", server.baseUrl).replace("\$dir", dir)
            is List<*> -> value.map(::substitute)
            is Map<*, *> -> value.mapValues { substitute(it.value) }
            else -> value
        }

        private fun reference(path: String): Any? {
            val parts = path.drop(1).split('.')
            host.wait(10_000) { results.containsKey(parts[0].toInt()) }
            return parts.drop(1).fold(plain(results[parts[0].toInt()]?.value)) { value, key ->
                if (value is List<*>) value.getOrNull(key.toInt()) else (value as Map<*, *>?)?.get(key)
            }
        }

        private fun activityResult(answer: Map<*, *>) {
            host.wait(10_000) { shadowOf(host.activity).peekNextStartedActivityForResult() != null }
            val started = shadowOf(host.activity).nextStartedActivityForResult ?: return println("no activity waits for a result")
            val uris = (substitute(answer["uris"]) as List<*>?).orEmpty().map { Uri.parse(it as String) }
            val data = Intent()
            if (uris.size == 1) data.data = uris[0]
            if (uris.size > 1) {
                data.clipData = ClipData.newRawUri("files", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            val resultCode = (answer["resultCode"] as Double? ?: Activity.RESULT_OK.toDouble()).toInt()
            println("answering ${started.intent.action} with $resultCode ${uris.joinToString()}")
            host.context.onActivityResult(host.activity, started.requestCode, resultCode, data)
        }

        private fun screen(name: String) {
            val view = host.app.externalComponents.getValue(name).create(host.activity, JSONObject()).asView()
            host.activity.setContentView(view)
            println("screen $name opened: ${view.javaClass.simpleName} shown ${view.isAttachedToWindow}")
        }

        private fun report() {
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(host.app).nextStartedService }.forEach { println("service started ${it.component?.className}") }
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog !== lastDialog && dialog is AlertDialog) {
                lastDialog = dialog
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                println("dialog shown: ${dialog.findViewById<TextView>(android.R.id.message)?.text} | button ${button.text}")
            }
        }
    }
}
