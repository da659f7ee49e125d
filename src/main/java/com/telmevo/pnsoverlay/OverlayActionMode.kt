/*
 * Stands in for a floating ActionMode inside an overlay window. The caller's Callback fills a
 * Menu, and each visible item with a title becomes a clickable text cell in a scrolling bar added
 * to host. start must run once; invalidate re-prepares the menu and rebuilds the bar,
 * invalidateContentRect only moves it, and finish removes it. Title, subtitle and custom view are
 * stored but never drawn.
 */
package com.telmevo.pnsoverlay

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

/**
 * A minimal ActionMode rendered as a floating bar of the menu's items over the overlay's
 * content view.
 */
class OverlayActionMode(
  private val ctx: Context,
  private val host: FrameLayout,        // overlay window root — the bar is added as a child
  private val anchor: View,             // view the bar is positioned against
  private val cb: ActionMode.Callback,
  private val dp: (Int) -> Int,
  private val palette: IntArray         // [bg, border, text]
) : ActionMode() {

  /**
   * The Menu comes from a PopupMenu that is never shown; the callback fills it and render reads it
   * back.
   */
  private val menu: Menu = PopupMenu(ctx, anchor).menu

  // The toolbar.
  private val bar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
  private val scroll = HorizontalScrollView(ctx).apply {
    isHorizontalScrollBarEnabled = false
    addView(bar)
    background = GradientDrawable().apply {
      setColor(palette[0]); setStroke(dp(1), palette[1]); cornerRadius = dp(6).toFloat()
    }
    elevation = dp(6).toFloat()
  }

  init {
    type = ActionMode.TYPE_FLOATING
  }

  private var finished = false
  private var title: CharSequence? = null
  private var subtitle: CharSequence? = null
  private var custom: View? = null

  /**
   * When onCreateActionMode declines, this returns false without adding anything to host, and the
   * caller treats the mode as not started.
   */
  fun start(): Boolean {
    // The callback populates THIS menu.
    if (!cb.onCreateActionMode(this, menu)) return false
    cb.onPrepareActionMode(this, menu)
    render()
    return true
  }

  /** Rebuild the bar from the CURRENT menu. Called on start and on every invalidate(). */
  private fun render() {
    bar.removeAllViews()
    for (i in 0 until menu.size()) {
      val item = menu.getItem(i)
      if (!item.isVisible) continue
      val t = item.title?.toString()?.takeIf { it.isNotBlank() } ?: continue
      bar.addView(TextView(ctx).apply {
        text = t; textSize = 13f; setTextColor(palette[2])
        gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
        setPadding(dp(12), 0, dp(12), 0)
        minHeight = dp(36); isClickable = true
        setOnClickListener { cb.onActionItemClicked(this@OverlayActionMode, item) }
      }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)))
    }
    // With no usable items the bar is detached but the mode stays active, so a later invalidate
    // can bring it back.
    if (bar.childCount == 0) { removeBar(); return }
    // The parent check stops repeated renders from adding scroll twice, which addView would reject
    // because the view already has a parent.
    if (scroll.parent == null) host.addView(scroll, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)))
    position()
  }

  /** Centre the toolbar horizontally over the selection (clamped to screen), just above it,
   *  or below if there's no room above the top edge. */
  private fun position() {
    // The rect covers the whole anchor unless a Callback2 narrows it. For example, with dp(38)=38
    // and dp(8)=8, r.top=200 gives y=154, above the selection. r.top=20 gives above=-26, so y
    // becomes r.bottom+8, capped at host.height-38. centerX=100 with w=300 gives x=-50, which is
    // clamped to 0.
    val r = Rect(0, 0, anchor.width, anchor.height)
    (cb as? ActionMode.Callback2)?.onGetContentRect(this, anchor, r)
    scroll.measure(
      View.MeasureSpec.makeMeasureSpec(host.width, View.MeasureSpec.AT_MOST),
      View.MeasureSpec.makeMeasureSpec(dp(38), View.MeasureSpec.EXACTLY))
    val w = scroll.measuredWidth
    val h = dp(38)
    val gap = dp(8)
    val above = r.top - h - gap
    val y = if (above >= 0) above else (r.bottom + gap).coerceAtMost(host.height - h)
    val x = (r.centerX() - w / 2).coerceIn(0, (host.width - w).coerceAtLeast(0))
    (scroll.layoutParams as FrameLayout.LayoutParams).apply {
      leftMargin = x; topMargin = y.coerceAtLeast(0); gravity = Gravity.START or Gravity.TOP
    }
    scroll.requestLayout()
  }

  private fun removeBar() { (scroll.parent as? FrameLayout)?.removeView(scroll) }

  private val reshow = Runnable { if (!finished) scroll.visibility = View.VISIBLE }

  override fun invalidate() {
    if (finished) return
    cb.onPrepareActionMode(this, menu)
    render()
  }
  override fun invalidateContentRect() { if (!finished && scroll.parent != null) position() }
  override fun hide(duration: Long) {
    if (finished) return
    scroll.visibility = View.INVISIBLE
    // -1 means 2000 ms, and zero or any other non-positive value shows the bar again at once.
    // Cancelling the queued re-show first means only the latest hide decides when the bar returns.
    val ms = if (duration == -1L) 2000L else duration
    scroll.removeCallbacks(reshow)
    if (ms > 0) scroll.postDelayed(reshow, ms) else scroll.visibility = View.VISIBLE
  }
  override fun finish() {
    if (finished) return
    finished = true
    // Dropping the queued re-show keeps a timer from touching the detached bar. Once finished is
    // set, this and every other mutator do nothing.
    scroll.removeCallbacks(reshow)
    removeBar()
    cb.onDestroyActionMode(this)
  }

  override fun getMenu(): Menu = menu
  override fun getMenuInflater(): MenuInflater = MenuInflater(ctx)
  override fun setTitle(t: CharSequence?) { title = t }
  override fun setTitle(r: Int) { title = ctx.getString(r) }
  override fun getTitle(): CharSequence? = title
  override fun setSubtitle(s: CharSequence?) { subtitle = s }
  override fun setSubtitle(r: Int) { subtitle = ctx.getString(r) }
  override fun getSubtitle(): CharSequence? = subtitle
  override fun setCustomView(v: View?) { custom = v }
  override fun getCustomView(): View? = custom
}
