package wix.com.mediamanager.bi

import wix.com.mediamanager.react_module.MediaManagerEventEmitter
import wix.com.mediamanager.react_module.RNMediaManagerModule.JsEvents

/**
 * Sends BI events to JS with the current session id; silent once released.
 */
class WixBiManager(var jsEmitter: MediaManagerEventEmitter?, private val sessionIdProvider: SessionIdProvider) {
    interface SessionIdProvider {
        fun providerSessionId(): String
    }

    fun sendBi(params: Map<String, Any>) {
        jsEmitter?.sendEvent(JsEvents.EVENT_SEND_BI, params + ("sessionId" to sessionIdProvider.providerSessionId()))
    }

    fun release() {
        jsEmitter = null
    }
}
