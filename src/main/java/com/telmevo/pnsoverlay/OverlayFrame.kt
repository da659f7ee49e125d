/*
 * Root of the overlay window, and it intercepts three things. BACK steps through the WebView's
 * history and switches the service to "bubble" once the history is exhausted. Child action modes
 * become OverlayActionMode bars drawn in service.body against service.web. Touches toggle
 * focusability, which any press inside turns on.
 */
package com.telmevo.pnsoverlay

import android.view.ActionMode
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

// Service window root. Consumes BACK (web history first, then back to the bubble),
// renders action modes of its children with [OverlayActionMode], and drops focus on
// certain outside touches.
internal class OverlayFrame(
  private val ctx: ContextThemeWrapper,
  private val service: OverlayService
) : LinearLayout(ctx) {
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      // Both DOWN and UP are consumed but only UP acts, so one press moves back one step and the
      // key never reaches the children.
      if (event.action == KeyEvent.ACTION_UP) {
        if (service.web.canGoBack()) service.web.goBack()
        else service.setMode("bubble")     // history exhausted → back to bubble
      }
      return true       // swallow BACK
    }
    return super.dispatchKeyEvent(event)
  }

  // Every child action mode is rendered as our own floating bar over the body,
  // positioned against the WebView.
  override fun startActionModeForChild(
    originalView: View,
    callback: ActionMode.Callback,
    type: Int
  ): ActionMode? {
    // originalView and type are ignored, so a primary mode is also shown as the floating bar. A
    // null return tells the child that no mode was started.
    val mode = OverlayActionMode(
      ctx, service.body, service.web, callback, service::dp,
      intArrayOf(OverlayService.BG2, OverlayService.ACCENT, OverlayService.TEXT))
    return if (mode.start()) mode else null
  }

  override fun startActionModeForChild(originalView: View, callback: ActionMode.Callback): ActionMode? =
    startActionModeForChild(originalView, callback, ActionMode.TYPE_PRIMARY)

  // Press inside → become focusable; outside press → possibly drop focus, and don't
  // handle the event.
  override fun dispatchTouchEvent(e: MotionEvent): Boolean = when (e.actionMasked) {
    MotionEvent.ACTION_OUTSIDE -> {
      // Drop focus only when the outside event reports no position (0,0).
      if (e.x == 0f && e.y == 0f) service.setFocusable(false)
      false
    }
    MotionEvent.ACTION_DOWN -> {
      service.setFocusable(true)
      super.dispatchTouchEvent(e)
    }
    else -> super.dispatchTouchEvent(e)
  }
}
