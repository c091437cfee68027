/*
 * Stand-in for ExoPlayer's old factory, which no served ExoPlayer has: hands on to the served
 * SimpleExoPlayer.Builder.
 */
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context): SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
}
