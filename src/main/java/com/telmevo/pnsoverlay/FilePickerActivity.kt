/*
 * Opens a system chooser for ACTION_GET_CONTENT, passes the picked item through
 * ShotProvider.copyIn and returns the outcome to the static pending callback. The caller sets
 * pending, may put a MIME type in EXTRA_MIME, then starts the activity. Launch failure, a result,
 * and an early finish all call deliver, which clears pending before invoking it, so any later call
 * does nothing.
 */
package com.telmevo.pnsoverlay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Tiny trampoline: launches the system file picker (ACTION_GET_CONTENT) from an Activity,
 * copies the chosen file into our own sandbox and hands the resulting Uris back through
 * [pending].
 */
class FilePickerActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState != null) return
    val mime = intent.getStringExtra(EXTRA_MIME) ?: "image/*"
    val get = Intent(Intent.ACTION_GET_CONTENT).apply {
      type = mime
      addCategory(Intent.CATEGORY_OPENABLE)
    }
    try {
      startActivityForResult(Intent.createChooser(get, if (mime == "image/*") "Pick an image" else "Pick a file"), REQ)
    } catch (e: Exception) {
      deliver(null)          // no picker available — report it as cancelled
      finish()
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Any result other than RESULT_OK, or an OK with no data Uri, yields null, and a successful
    // copy yields an array of exactly one Uri.
    val uri = if (resultCode == RESULT_OK) data?.data else null
    // Copy the picked file into our own sandbox before handing it on.
    val outs = uri?.let { ShotProvider.copyIn(this, it)?.let { u -> arrayOf(u) } }   // null on cancel/error
    deliver(outs)
    finish()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Home/back may tear us down before a result arrives — make sure the pending
    // callback is never left dangling.
    if (isFinishing) deliver(null)
  }

  companion object {
    private const val REQ = 42
    const val EXTRA_MIME = "mime"
    @Volatile var pending: ((Array<Uri>?) -> Unit)? = null

    fun deliver(result: Array<Uri>?) {
      val cb = pending ?: return
      pending = null
      cb(result)
    }
  }
}
