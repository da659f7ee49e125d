/*
 * Requests the photo-read permission from a throwaway activity and reports the outcome to the
 * static pending callback. It skips the request when the permission is already granted. Every path
 * ends in deliver, which clears pending before calling it, so a later delivery from onDestroy
 * finds nothing to do.
 */
package com.telmevo.pnsoverlay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * Same trampoline trick as [FilePickerActivity], for the photos read permission.
 *
 * If the permission is ALREADY granted, the result is delivered straight away without
 * requesting anything.
 */
class PhotosPermissionActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A recreated activity already has its request outstanding, so the request is not issued
    // again.
    if (savedInstanceState != null) return
    if (granted(this)) { deliver(true); finish(); return }
    requestPermissions(arrayOf(PERMISSION), REQ)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, results)
    deliver(granted(this))        // re-check rather than trust results[0]
    finish()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Home/back may tear us down before a result arrives — still deliver so the
    // caller isn't left waiting.
    if (isFinishing) deliver(granted(this))
  }

  companion object {
    private const val REQ = 44

    /**
     * API 33 and later ask for READ_MEDIA_IMAGES, and older versions fall back to
     * READ_EXTERNAL_STORAGE.
     */
    val PERMISSION: String =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_IMAGES
      else
        Manifest.permission.READ_EXTERNAL_STORAGE

    @Volatile var pending: ((Boolean) -> Unit)? = null

    fun granted(ctx: Context): Boolean =
      ctx.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED

    fun deliver(ok: Boolean) {
      val cb = pending ?: return
      pending = null
      cb(ok)
    }
  }
}
