package wix.com.mediamanager.react_module

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

interface MediaManagerEventEmitter {
    fun sendEvent(eventName: String, params: Map<String, Any>)
}

interface MediaManagerReactEventEmitter {
    fun sendEvent(eventName: String, params: WritableMap)
}

interface JsEventPublisher {
    fun subscribeJsEventsObserver(jsEventObserver: JsEventObserver)
    fun unsubscribeJsEventsObserver(jsEventObserver: JsEventObserver)
}

/**
 * Receives every event JS passes through passJsEvent.
 */
interface JsEventObserver {
    fun onHandleJsEvent(params: ReadableMap, promise: Promise)
}

/**
 * An observer that also receives the media captured by the JS camera (cameraMediaReady).
 */
interface JsEventMediaReady : JsEventObserver {
    fun onCapturedMediaReady(params: ReadableMap, promise: Promise)
}
