package wix.com.mediamanager.videocompression

/**
 * The size a video is scaled to; 0 x 0 keeps the original size.
 */
sealed class VideoScaleFactor(val width: Int, val height: Int)

object OriginVideoScale : VideoScaleFactor(0, 0)
object P640x480VideoScale : VideoScaleFactor(640, 480)
object P960x540VideoScale : VideoScaleFactor(960, 540)
object P1280x720VideoScale : VideoScaleFactor(1280, 720)
object P1920x1080VideoScale : VideoScaleFactor(1920, 1080)
object P3840x2160VideoScale : VideoScaleFactor(3840, 2160)
