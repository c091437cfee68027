/*
 * Reports whether the device has an active network that is connected; when there is no active
 * network, the answer is false.
 */
package wix.com.mediamanager.network.state

import android.content.Context
import android.net.ConnectivityManager

interface NetworkStateProvider {
    val isOnline: Boolean
}

class AndroidNetworkStateProvider(private val context: Context) : NetworkStateProvider {
    @Suppress("DEPRECATION")
    override val isOnline: Boolean
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
