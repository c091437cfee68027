/*
 * Wraps an ExoPlayer with its context; release frees the player.
 */
package wix.com.mediamanager.wixmedia.player

import android.content.Context
import com.google.android.exoplayer2.SimpleExoPlayer

class WixMediaPlayer(val context: Context, private val player: SimpleExoPlayer) {
    fun release() = player.release()
}
