/*
 * A suspending wait for connectivity, which the uploader calls before each upload.
 */
package wix.com.mediamanager.usecase.network

interface NetworkUseCase {
    interface WaitOnlineAsync {
        suspend operator fun invoke()
    }
}
