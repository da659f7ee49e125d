/*
 * Takes single screenshots through a MediaProjection granted by the user. start() turns the
 * consent result into a projection, an ImageReader and a mirroring virtual display sized to the
 * full screen. grab() briefly attaches the reader's surface, polls on the main looper for a frame
 * and hands a Bitmap, or null, to its callback. stop() releases everything and ends the
 * projection, and a projection stop also ends in release() and onStopped.
 */
package com.telmevo.pnsoverlay

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager

class ScreenCapture(
    private val ctx: Context,
    private val onStopped: () -> Unit,
) {
    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    /**
     * Size the reader and display were last built for; grab() compares it with live metrics to
     * notice a screen-size change.
     */
    private var width = 0
    private var height = 0
    val main = Handler(Looper.getMainLooper())

    val active: Boolean get() = projection != null

    /**
     * Calls stop() first so any earlier session is torn down. Returns false when no projection can
     * be obtained or the virtual display cannot be created; in the latter case stop() undoes the
     * partial setup.
     */
    fun start(resultCode: Int, data: Intent): Boolean {
        stop()
        val mpm = ctx.getSystemService(MediaProjectionManager::class.java)
        @Suppress("DEPRECATION")
        val mp = try { mpm.getMediaProjection(resultCode, data) } catch (_: Exception) { null } ?: return false
        mp.registerCallback(object : MediaProjection.Callback() {
            // When the system stops the projection, only resources are released. Calling stop()
            // here would stop it a second time. A projection that a later start replaced leaves
            // the new session alone.
            override fun onStop() { main.post { if (projection == null || projection === mp) { release(); onStopped() } } }
        }, main)
        projection = mp
        val (w, h, dpi) = metrics()
        width = w; height = h
        @Suppress("DEPRECATION")
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        reader = r
        display = try {
            // The display starts with no surface, so frames only flow while grab() has the reader
            // attached.
            mp.createVirtualDisplay("pns-capture", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, main)
        } catch (_: Exception) { null }
        if (display == null) { stop(); return false }
        return true
    }

    @Suppress("DEPRECATION")
    fun grab(done: (Bitmap?) -> Unit) {
        val d = display; var r = reader
        if (d == null || r == null) { done(null); return }
        val (w, h, dpi) = metrics()
        // After a size change, the old reader is closed, the display resized and a new reader made
        // at the new size, so frames match the buffer being read.
        if (w != width || h != height) {
            r.close(); width = w; height = h; d.resize(w, h, dpi)
            r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
            reader = r
        }
        // Drop any stale frame before attaching the surface.
        try { r.acquireLatestImage()?.close() } catch (_: Exception) {}
        d.surface = r.surface
        // The first poll runs after 320 ms, then every 80 ms for up to 12 attempts in all, giving
        // up with done(null) after about 320 + 11 × 80 = 1200 ms.
        var tries = 0
        val poll = object : Runnable {
            override fun run() {
                var img: Image? = null
                try { img = r.acquireLatestImage() } catch (_: Exception) {}
                if (img == null && ++tries < 12) { main.postDelayed(this, 80); return }
                // Detaching the surface stops further frames until the next grab.
                d.surface = null
                var bmp: Bitmap? = null
                if (img != null) {
                    try {
                        val plane = img.planes[0]
                        val pxStride = plane.pixelStride
                        // Row padding in pixels: a 1080-wide frame with rowStride 4352 and
                        // pixelStride 4 gives 1088 − 1080 = 8, so the temporary bitmap is 1088
                        // wide and is then cropped to 1080.
                        val pad = plane.rowStride / pxStride - img.width
                        val tmp = Bitmap.createBitmap(img.width + pad, img.height, Bitmap.Config.ARGB_8888)
                        tmp.copyPixelsFromBuffer(plane.buffer)
                        bmp = if (pad == 0) tmp else Bitmap.createBitmap(tmp, 0, 0, img.width, img.height).also { tmp.recycle() }
                    } catch (_: Exception) { bmp = null } finally { img.close() }
                }
                done(bmp)
            }
        }
        main.postDelayed(poll, 320)   // wait before the first poll
    }

    /**
     * release() clears projection before mp.stop(), so when onStop arrives its check passes and
     * onStopped also runs after an explicit stop.
     */
    fun stop() { val mp = projection; release(); try { mp?.stop() } catch (_: Exception) {} }

    private fun release() {
        projection = null
        try { display?.release() } catch (_: Exception) {}
        display = null
        try { reader?.close() } catch (_: Exception) {}
        reader = null
    }

    /**
     * Uses the maximum window bounds on Android 11 and later and the default display's real
     * metrics before that, giving the full display size rather than the app window's.
     */
    private fun metrics(): Triple<Int, Int, Int> {
        val wm = ctx.getSystemService(WindowManager::class.java)
        val dpi = ctx.resources.displayMetrics.densityDpi
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.maximumWindowMetrics.bounds
            return Triple(b.width(), b.height(), dpi)
        }
        @Suppress("DEPRECATION")
        val dm = DisplayMetrics().also { wm.defaultDisplay.getRealMetrics(it) }
        return Triple(dm.widthPixels, dm.heightPixels, dpi)
    }
}
