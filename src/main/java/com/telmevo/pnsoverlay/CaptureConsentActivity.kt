/*
 * Raises the system screen-capture consent dialog from a throwaway activity and passes the outcome
 * to the static pending callback, which the caller assigns before starting it. Launch failure, a
 * result, and an early finish all end in deliver, and deliver clears pending before invoking it,
 * so only the first of these reaches the caller.
 */
package com.telmevo.pnsoverlay

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/**
 * Tiny trampoline that raises the MediaProjection screen-capture consent from an
 * activity and hands the result (result code + data) back through [pending].
 */
class CaptureConsentActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On recreation the earlier request is still outstanding and its result comes back through
    // onActivityResult, so the consent intent is not launched a second time.
    if (savedInstanceState != null) return
    try {
      val mgr = getSystemService(MediaProjectionManager::class.java)
      @Suppress("DEPRECATION")
      startActivityForResult(mgr.createScreenCaptureIntent(), REQ)
    } catch (e: Exception) {
      // Couldn't even raise the consent UI — report it as cancelled.
      deliver(RESULT_CANCELED, null)
      finish()
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    deliver(resultCode, data)
    finish()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Back-pressed / torn down before the consent came back → report it as cancelled
    // so the caller isn't left waiting.
    if (isFinishing) deliver(RESULT_CANCELED, null)
  }

  companion object {
    private const val REQ = 43

    @Volatile var pending: ((Int, Intent?) -> Unit)? = null

    fun deliver(resultCode: Int, data: Intent?) {
      val cb = pending ?: return
      pending = null
      cb(resultCode, data)
    }
  }
}
