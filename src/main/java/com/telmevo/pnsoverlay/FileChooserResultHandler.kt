/*
 * Posts to service.main, where the page's ValueCallback receives the picked Uris, or null on
 * cancel, before the overlay returns to the mode named by back.
 */
package com.telmevo.pnsoverlay

import android.net.Uri
import android.webkit.ValueCallback

/** Result of the file picker Activity → hand the uris to the page, then restore the previous mode. */
internal class FileChooserResultHandler(
  private val service: OverlayService,
  private val callback: ValueCallback<Array<Uri>>,
  private val back: String
) : (Array<Uri>?) -> Unit {
  override fun invoke(uris: Array<Uri>?) {
    service.main.post {
      callback.onReceiveValue(uris)
      // Only restore the mode while the overlay service is still running.
      if (OverlayService.running) service.setMode(back)
    }
  }
}
