/*
 * Forwards a grab result, possibly a null Bitmap, to service.onGrabbed.
 */
package com.telmevo.pnsoverlay

import android.graphics.Bitmap

internal class GrabResultHandler(private val service: OverlayService) : (Bitmap?) -> Unit {
  override fun invoke(bitmap: Bitmap?) { service.onGrabbed(bitmap) }
}
