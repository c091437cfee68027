package wix.com.mediamanager.usecase.network.impl

import android.content.Context
import kotlinx.coroutines.delay
import wix.com.mediamanager.core.config.AppConfigProvider
import wix.com.mediamanager.mediaitem.roomdb.MediaThumbedItem
import wix.com.mediamanager.network.state.AndroidNetworkStateProvider
import wix.com.mediamanager.network.state.NetworkStateProvider
import wix.com.mediamanager.usecase.network.NetworkUseCase.WaitOnlineAsync

class IsOnlineUseCase(context: Context) {
    private val networkStateProvider = AndroidNetworkStateProvider(context)

    operator fun invoke() = networkStateProvider.isOnline
}

/**
 * Waits until the device is online; in offline mode it does not wait.
 */
class WaitOnlineAsyncUseCase(private val isOnline: IsOnlineUseCase, private val appConfigProvider: AppConfigProvider) : WaitOnlineAsync {
    override suspend fun invoke() {
        while (!appConfigProvider.getOfflineMode() && !isOnline()) {
            delay(CHECK_INTERVAL_MS)
        }
    }

    companion object {
        private const val CHECK_INTERVAL_MS = 1000L
    }
}

/**
 * The state of an upload that failed: pending while offline, else error.
 */
class UploadStateForErrorUseCase(private val networkStateProvider: NetworkStateProvider) {
    operator fun invoke() = if (networkStateProvider.isOnline) MediaThumbedItem.STATE_ERROR else MediaThumbedItem.STATE_PENDING
}
