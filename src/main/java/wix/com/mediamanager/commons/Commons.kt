/*
 * Shared helpers: one Gson instance, debug logging with a default tag, and running a Runnable
 * either on the IO dispatcher or on the main thread.
 */
package wix.com.mediamanager.commons

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object WixGsonParser {
    val gson = Gson()
}

fun log(message: String, tag: String = "MediaManager") {
    Log.d(tag, message)
}

/**
 * Each call builds its own scope, so the returned Job is the only handle that can cancel the work.
 */
fun runOnIOThread(runnable: Runnable): Job = CoroutineScope(Dispatchers.IO).launch { runnable.run() }

fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
}
