package wix.com.mediamanager.network

import android.content.Context
import okhttp3.OkHttpClient
import wix.com.mediamanager.network.state.AndroidNetworkStateProvider

/**
 * The HTTP client of the media server at baseUrl; the interceptor may change its builder first.
 */
class WixNetwork(context: Context, val baseUrl: String, interceptor: OkHttpClientBuilderInterceptor?) {
    interface OkHttpClientBuilderInterceptor {
        fun intercept(builder: OkHttpClient.Builder)
    }

    private val networkStateProvider = AndroidNetworkStateProvider(context)

    val client: OkHttpClient = OkHttpClient.Builder().also { interceptor?.intercept(it) }.build()

    val isConnected: Boolean get() = networkStateProvider.isOnline
}
