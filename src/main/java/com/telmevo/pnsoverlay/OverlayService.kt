/*
 * Runs a foreground service that keeps a web page floating over other apps in one of two overlay
 * windows: a resizable frame with a header and a resize grip, or a small draggable bubble. setMode
 * is the one switch between them. It saves the outgoing window's geometry to Prefs, attaches one
 * window and detaches the other, and records windowMode so that leaving the bubble returns to the
 * last frame size. The page calls native code through the PnsOverlay JavaScript bridge. A capture
 * request arms capture mode, which ends when a MediaStore observer finds a new screenshot or when
 * a bubble tap grabs the screen through ScreenCapture; both paths store a data URL in lastShot,
 * restore the frame and call window.__pnsCaptureResult, after which the page pulls the image with
 * captureData.
 */
package com.telmevo.pnsoverlay

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream

/**
 * The overlay window itself: a foreground service owning two overlay views that share
 * one WebView.
 *
 *  - Frame window ("full" / "compact") — hosts the WebView, a header strip with the
 *    window buttons and a drag-to-resize grip.
 *  - Bubble window — a small draggable badge shown when minimized or while capture
 *    mode is armed.
 *
 * Only one is attached at a time; [setMode] swaps which one is on screen. Geometry per
 * mode and opacity persist in [Prefs].
 *
 * Modes:
 *  - "full"    — full width, 75 % of the screen height.
 *  - "compact" — a panel up to 320 dp wide at the right.
 *  - "bubble"  — a small draggable badge. Tap restores the window (or grabs the screen
 *                while capture mode is armed); long-press cancels capture.
 *
 * Capture (requested by the page) arms capture mode and drops to the bubble; the next
 * screenshot found in the MediaStore, or a bubble-tap grab, is handed to the page.
 */
class OverlayService : Service() {

    companion object {
        /**
         * Carries EXTRA_URL. onStartCommand loads the URL in the WebView only for http or https
         * toolkit hosts and sends anything else to an external viewer.
         */
        const val ACTION_OPEN = "com.example.pnsoverlay.OPEN"
        /**
         * Sent by the notification's content intent. It restores windowMode, so the frame comes
         * back in the size it was left in.
         */
        const val ACTION_SHOW = "com.example.pnsoverlay.SHOW"
        const val ACTION_STOP = "com.example.pnsoverlay.STOP"
        const val EXTRA_URL = "url"

        /** True while the service object is alive. */
        @Volatile var running = false

        private const val CHANNEL = "overlay"
        /**
         * Every startForeground call reuses this id, so each call replaces the one ongoing
         * notification instead of adding another.
         */
        private const val NOTIF_ID = 7
        /**
         * FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the app beneath it. The
         * frame also adds FLAG_NOT_FOCUSABLE until a page text field takes focus.
         */
        private const val BASE_FLAGS =
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH

        // Window chrome palette.
        val BG = Color.parseColor("#1D1D1E")
        val BG2 = Color.parseColor("#29292B")
        val TEXT = Color.parseColor("#E8DFD0")
        val MUTED = Color.parseColor("#8F8170")
        val ACCENT = Color.parseColor("#E0A030")
    }

    private lateinit var wm: WindowManager
    private lateinit var prefs: Prefs
    /**
     * Its callback, onCaptureStopped, runs when the capture session ends from outside this class.
     */
    private lateinit var capture: ScreenCapture

    private lateinit var frame: LinearLayout
    private lateinit var frameParams: WindowManager.LayoutParams
    /**
     * Guards every addView and removeView, because WindowManager throws if a view is added twice
     * or removed while detached.
     */
    private var frameAttached = false

    private lateinit var bubble: FrameLayout
    private lateinit var bubbleParams: WindowManager.LayoutParams
    private var bubbleAttached = false
    private lateinit var bubbleBadge: TextView

    internal lateinit var web: WebView
    internal lateinit var body: FrameLayout
    /**
     * setMode updates the label of this button on every switch between full and compact.
     */
    private lateinit var sizeBtn: TextView // the expand/shrink toggle
    /**
     * Main-thread handler. Bridge methods, the MediaStore observer and the worker threads all post
     * UI and state changes through it.
     */
    internal val main = Handler(Looper.getMainLooper())

    /**
     * The mode on screen now, including "bubble". saveCurrentGeometry uses it as the key for
     * storing the outgoing window's rect.
     */
    private var mode = "full"
    /** full | compact — the window mode while not minimized to the bubble; restored
     *  when leaving the bubble or finishing a capture. */
    private var windowMode = "full"
    /** Last captured image data URL; taken (and cleared) by the page via captureData(). */
    @Volatile private var lastShot: String? = null
    /**
     * Kept so that grabNow can cancel a visible toast before the screen is grabbed.
     */
    private var lastToast: Toast? = null
    /** True while "capture mode" is armed — taps on the bubble grab a frame. */
    private var captureMode = false

    /** Screenshot watcher: a content observer on the MediaStore spots new screenshots
     *  while capture mode is armed. */
    private var shotObserver: ContentObserver? = null
    /**
     * In seconds, because it is compared against MediaStore DATE_ADDED, which counts seconds.
     */
    private var watchSince = 0L
    /**
     * A single instance, so removeCallbacks can cancel a pending debounced check.
     */
    private val checkShots = Runnable { findNewScreenshot() }
    /** True while a grab is in flight. */
    private var grabbing = false

    /** The page's overlay-inject.js, run after every page load. */
    private val injectJs: String by lazy {
        // If the asset is missing or unreadable, the value is an empty string and Client skips
        // injection.
        try {
            assets.open("overlay-inject.js").bufferedReader().use { it.readText() }
        } catch (_: Exception) { "" }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        prefs = Prefs(this)
        // The callback only re-posts the foreground notification without the projection type.
        capture = ScreenCapture(this) { onCaptureStopped() }

        // Goes foreground first. Both windows must be built before setMode, because it reads
        // frame, bubble, their params and sizeBtn.
        startInForeground()
        buildFrame()
        buildBubble()
        setMode("full")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_OPEN -> {
                intent.getStringExtra(EXTRA_URL)?.let {
                    val uri = Uri.parse(it)
                    val scheme = uri.scheme?.lowercase()
                    // Both the scheme and the host must match. For example, an ftp URL on a
                    // toolkit host still goes to the external viewer.
                    if ((scheme == "https" || scheme == "http") && Prefs.isToolkitHost(uri.host)) {
                        web.loadUrl(it)
                        // Always shows the full frame, whatever windowMode was before.
                        setMode("full")
                    } else {
                        // Anything outside the toolkit opens in the real browser, as links do.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            // Minimizes so the overlay does not cover the app that opened the
                            // link.
                            setMode("bubble")
                        } catch (e: Exception) { toast("Cannot open link") }
                    }
                }
            }
            ACTION_STOP -> stopSelf()
            // If the service was just created by this intent, onCreate has already shown the full
            // frame.
            ACTION_SHOW -> setMode(windowMode)   // notification tap → show the window
        }
        // After the system kills the service it is not restarted; the overlay returns only on a
        // new start intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        // Unblock anything still waiting on us.
        FilePickerActivity.deliver(null)
        CaptureConsentActivity.deliver(Activity.RESULT_CANCELED, null)
        PhotosPermissionActivity.deliver(false)
        // Unregisters the MediaStore observer and drops any pending debounced check.
        watchScreenshots(false)
        capture.stop()
        if (frameAttached) wm.removeView(frame)
        if (bubbleAttached) wm.removeView(bubble)
        // The WebView is destroyed only after its window has been removed.
        web.destroy()
        super.onDestroy()
    }

    // ── UI construction ─────────────────────────────────────────────────────

    internal fun setMode(m: String) {
        // Runs before mode changes, so the outgoing window's rect is stored under the old mode.
        // Going from full to compact stores the full rect, then applies the saved or default
        // compact rect.
        saveCurrentGeometry()
        mode = m
        // windowMode is left alone here, which is what lets a bubble tap or finishCapture return
        // to the previous frame mode.
        if (m == "bubble") {
            if (frameAttached) { wm.removeView(frame); frameAttached = false }
            applyRect(bubbleParams, m)
            if (!bubbleAttached) { wm.addView(bubble, bubbleParams); bubbleAttached = true }
            else wm.updateViewLayout(bubble, bubbleParams)
        } else {
            windowMode = m
            if (bubbleAttached) { wm.removeView(bubble); bubbleAttached = false }
            applyRect(frameParams, m)
            // Flags are reset to not focusable on every frame switch. This drops any focus that
            // showKeyboard granted, and the keyboard goes with it.
            frameParams.flags = BASE_FLAGS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            // Opacity applies to the frame only; the bubble always keeps full alpha.
            frameParams.alpha = prefs.alpha
            sizeBtn.text = if (m == "full") "\u2921" else "\u2922"
            // Only the first attach adds the view; later switches just relayout it with the new
            // rect.
            if (!frameAttached) { wm.addView(frame, frameParams); frameAttached = true }
            else wm.updateViewLayout(frame, frameParams)
        }
    }

    internal fun setFocusable(on: Boolean) {
        if (!frameAttached) return
        // Clears or sets only the FLAG_NOT_FOCUSABLE bit and keeps the other flags.
        val flags = if (on) frameParams.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
                    else frameParams.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // Skips the relayout when the flag already has the requested value.
        if (flags == frameParams.flags) return
        frameParams.flags = flags
        wm.updateViewLayout(frame, frameParams)
    }

    private fun showKeyboard() {
        if (!frameAttached) return
        // An overlay window with FLAG_NOT_FOCUSABLE cannot take input focus, so the flag is
        // cleared before the WebView requests focus.
        setFocusable(true)
        web.requestFocus()
        val imm = getSystemService(InputMethodManager::class.java)
        // The window gains focus only after the layout update, so the keyboard request is posted
        // after 80 ms and again after 250 ms; the second request covers a slower focus change.
        main.postDelayed({ imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT) }, 80)
        main.postDelayed({ imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT) }, 250)
    }

    private fun screen(): Pair<Int, Int> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, uses the current window bounds; older versions use the display metrics.
            val b = wm.currentWindowMetrics.bounds; b.width() to b.height()
        } else {
            @Suppress("DEPRECATION")
            val d = resources.displayMetrics; d.widthPixels to d.heightPixels
        }

    /**
     * Returns the rect as [x, y, width, height]. On a 1080×2400 screen at density 3: full is [18,
     * 108, 1044, 1800], compact is [102, 144, 960, 750], and the bubble is [870, 800, 174, 174].
     */
    private fun defaultRect(m: String): IntArray {
        val (sw, sh) = screen()
        val pad = dp(6)
        return when (m) {
            "full" -> intArrayOf(pad, dp(36), sw - dp(12), (sh * 0.75).toInt())
            "compact" -> {
                val w = minOf(dp(320), sw - dp(12))
                intArrayOf(sw - w - pad, dp(48), w, dp(250))
            }
            else -> intArrayOf(sw - dp(70), sh / 3, dp(58), dp(58))
        }
    }

    /** Apply a mode's saved geometry (position + size), clamped on-screen. */
    private fun applyRect(p: WindowManager.LayoutParams, m: String) {
        // A rect saved in Prefs wins; the default is used only when nothing has been saved for the
        // mode.
        val r = prefs.rect(m) ?: defaultRect(m)
        val (sw, sh) = screen()
        // Width and height stay between 48 dp and the screen size.
        p.width = r[2].coerceIn(dp(48), sw)
        p.height = r[3].coerceIn(dp(48), sh)
        // x keeps the whole width on screen. For example, on a 1080 px screen, x 1000 with width
        // 300 becomes 780.
        p.x = r[0].coerceIn(0, maxOf(0, sw - p.width))
        // y keeps only the top 48 dp reachable, so a tall window may run off the bottom edge while
        // its header stays visible.
        p.y = r[1].coerceIn(0, maxOf(0, sh - dp(48)))
    }

    private fun saveCurrentGeometry() {
        // Saves only a window that is attached. The first setMode call in onCreate therefore saves
        // nothing.
        if (mode == "bubble") { if (bubbleAttached) save(bubbleParams, mode) }
        else if (frameAttached) save(frameParams, mode)
    }

    private fun save(p: WindowManager.LayoutParams, m: String) =
        prefs.saveRect(m, p.x, p.y, p.width, p.height)

    // ── Frame ───────────────────────────────────────────────────────────────

    private fun buildFrame() {
        // The service context has no activity theme; this wrapper gives the chrome and the WebView
        // the device default theme.
        val ctx = ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault)

        // Key events reach the frame only while it is focusable, that is, after a press inside it
        // or after showKeyboard has run; OverlayFrame handles BACK and the page's action modes.
        frame = OverlayFrame(ctx, this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(BG); setStroke(dp(1), ACCENT); cornerRadius = dp(6).toFloat()
            }
            setPadding(dp(1), dp(1), dp(1), dp(1))
            // Clips the WebView's square corners to the rounded background outline.
            clipToOutline = true
        }

        // Header: drag strip + action buttons.
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(BG2)
        }
        val title = TextView(ctx).apply {
            text = "\u283f  PnS Overlay"
            textSize = 12f
            setTextColor(MUTED)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(10), 0, dp(6), 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        // Weight 1 makes the title take all the space left over by the buttons. It is also the
        // drag handle for the frame.
        header.addView(title, LinearLayout.LayoutParams(0, dp(34), 1f))
        // Loads the toolkit's main menu, the first of Prefs.PAGES.
        header.addView(headerBtn(ctx, "\u2302") { web.loadUrl(homeUrl()) })
        header.addView(headerBtn(ctx, "\u25d0") { cycleAlpha() })
        header.addView(headerBtn(ctx, "\u27f3") { web.reload() })
        // The header is visible only while the frame is shown, so mode here is always full or
        // compact.
        sizeBtn = headerBtn(ctx, "\u2921") {
            setMode(if (mode == "full") "compact" else "full")
        }
        header.addView(sizeBtn)
        // Minimizes to the bubble.
        header.addView(headerBtn(ctx, "\u2014") { setMode("bubble") })
        // Stopping the service runs onDestroy, which removes both windows.
        header.addView(headerBtn(ctx, "\u2715") { stopSelf() })
        frame.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, dp(34)))

        // Moves the frame by raw screen deltas without clamping; applyRect clamps the saved rect
        // the next time this mode is applied.
        title.setOnTouchListener(DragListener(onDrag = { dx, dy, done ->
            frameParams.x += dx; frameParams.y += dy
            wm.updateViewLayout(frame, frameParams)
            if (done) save(frameParams, mode)
        }))

        // WebView body, inside its own container.
        body = FrameLayout(ctx)
        web = WebView(ctx).apply {
            setBackgroundColor(BG)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.allowFileAccess = false
            // Exposes Bridge to page scripts as window.PnsOverlay.
            addJavascriptInterface(Bridge(), "PnsOverlay")
            webViewClient = Client()
            webChromeClient = Chrome()
            // Downloads are handed to an external viewer, and the overlay minimizes as it does for
            // external links.
            setDownloadListener { url, _, _, _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    setMode("bubble")
                } catch (e: Exception) { toast("Cannot open download") }
            }
            // Loads the URL kept in Prefs as soon as the service starts.
            loadUrl(prefs.url)
        }
        body.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Weight 1 gives the body all the height between the header and the grip.
        frame.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Resize grip along the bottom edge, handle at the right.
        val grip = FrameLayout(ctx).apply { setBackgroundColor(BG2) }
        val gripText = TextView(ctx).apply {
            text = "\u25e2"; textSize = 13f; setTextColor(ACCENT)
            gravity = Gravity.CENTER
        }
        // Only the 44 dp handle at the right end reacts to touch; the rest of the grip strip does
        // nothing.
        grip.addView(gripText, FrameLayout.LayoutParams(
            dp(44), MATCH_PARENT, Gravity.END))
        frame.addView(grip, LinearLayout.LayoutParams(MATCH_PARENT, dp(16)))
        // Resizes from the top-left anchor, with width at least 200 dp and height at least 150 dp,
        // both capped at the screen size. At density 3, dragging a 600 px tall frame up by 500 px
        // gives 100 px, which is clamped to 450.
        gripText.setOnTouchListener(DragListener(onDrag = { dx, dy, done ->
            val (sw, sh) = screen()
            frameParams.width = (frameParams.width + dx).coerceIn(dp(200), sw)
            frameParams.height = (frameParams.height + dy).coerceIn(dp(150), sh)
            wm.updateViewLayout(frame, frameParams)
            if (done) save(frameParams, mode)
        }))

        // Starts with zero size; setMode calls applyRect before the first addView.
        frameParams = WindowManager.LayoutParams(
            0, 0,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            BASE_FLAGS, PixelFormat.TRANSLUCENT
        ).apply {
            // TOP|START makes x and y count from the screen's top-left corner, matching the drag
            // deltas.
            gravity = Gravity.TOP or Gravity.START
            // Lets the keyboard shrink the frame once it is focusable.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }
    }

    // ── Bubble ──────────────────────────────────────────────────────────────

    private fun buildBubble() {
        bubble = FrameLayout(this).apply {
            contentDescription = "PnS Overlay"
        }
        // The bubble image fills the whole bubble.
        bubble.addView(ImageView(this).apply {
            setImageResource(R.drawable.bubble_badge)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The small badge in the corner marks capture mode as armed.
        bubbleBadge = TextView(this).apply {
            text = "📷"          // visible only while capture mode is armed
            textSize = 13f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ACCENT)
                setStroke(dp(1), BG)
            }
            // Shown by enterCaptureMode and hidden again by endCapture.
            visibility = View.GONE
        }
        bubble.addView(bubbleBadge, FrameLayout.LayoutParams(dp(26), dp(26), Gravity.END or Gravity.BOTTOM))
        // A tap grabs the screen in capture mode and otherwise restores the frame. A long press
        // acts only in capture mode. A drag moves the bubble and saves its position under
        // "bubble".
        bubble.setOnTouchListener(DragListener(
            onTap = { if (captureMode) grabNow() else setMode(windowMode) },
            onLongPress = {
                if (captureMode) {
                    endCapture("cancelled")
                }
            },
            onDrag = { dx, dy, done ->
                bubbleParams.x += dx; bubbleParams.y += dy
                wm.updateViewLayout(bubble, bubbleParams)
                if (done) save(bubbleParams, "bubble")
            }
        ))
        // The bubble is never focusable, so it never takes keyboard input away from the app
        // beneath it.
        bubbleParams = WindowManager.LayoutParams(
            0, 0,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            BASE_FLAGS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun headerBtn(ctx: Context, label: String, onClick: () -> Unit) =
        TextView(ctx).apply {
            text = label
            textSize = 16f
            setTextColor(TEXT)
            gravity = Gravity.CENTER
            // header.addView(view) without params uses these, so each button is 38×34 dp.
            layoutParams = LinearLayout.LayoutParams(dp(38), dp(34))
            setOnClickListener { onClick() }
        }

    private fun homeUrl(): String = Prefs.HOST + "/"

    /**
     * A service has no activity window to attach dialogs to, so page dialogs are given the overlay
     * window type before show().
     */
    private fun overlayDialog(b: AlertDialog.Builder): AlertDialog =
        b.create().apply { window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) }

    /** Themed context for page dialogs so they don't inherit the app's theme stack. */
    private fun dialogCtx() =
        ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)

    private fun cycleAlpha() {
        val steps = floatArrayOf(1f, 0.85f, 0.7f, 0.55f)
        // Steps to the next value in the list. For example, 0.85 becomes 0.7 and 0.55 wraps to 1.
        // A stored value that is not in the list gives index -1, which becomes 0 and resets to 1.
        val i = (steps.indexOfFirst { Math.abs(it - prefs.alpha) < 0.01f } + 1) % steps.size
        prefs.alpha = steps[i]
        frameParams.alpha = prefs.alpha
        // Only the header button calls this, and it is visible only while the frame is attached.
        wm.updateViewLayout(frame, frameParams)
        toast("Opacity ${(prefs.alpha * 100).toInt()}%")
    }

    /**
     * Arm "capture mode": drop to the bubble (so the game is on top) and start
     * watching for new screenshots. The photos permission is asked for at most once.
     */
    private fun beginCapture() {
        // Ignores a request while capture is armed or a grab is running.
        if (captureMode || grabbing) return
        // Without the permission, capture is still armed, but watchScreenshots cannot register, so
        // only bubble-tap grabs work.
        if (PhotosPermissionActivity.granted(this) || prefs.photosAsked) return enterCaptureMode()
        // First use: ask once, and remember the ask even if it is declined.
        prefs.photosAsked = true
        // Resolves any stale pending callback before a new one is installed.
        PhotosPermissionActivity.deliver(false)
        PhotosPermissionActivity.pending = { _ ->
            main.post { if (running) enterCaptureMode() }   // arm either way
        }
        // Moves the frame out of the way before the permission screen appears.
        setMode("bubble")
        startActivity(Intent(this, PhotosPermissionActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The bubble is up and armed; start watching for a screenshot. */
    private fun enterCaptureMode() {
        captureMode = true
        bubbleBadge.visibility = View.VISIBLE
        // If the frame is still on screen, this saves its geometry and swaps it for the bubble.
        setMode("bubble")
        // The hint depends on whether the screenshot observer could be armed.
        toast(if (watchScreenshots(true))
            "Take a screenshot of the game screen (or tap the bubble). Long-press to cancel."
        else
            "Open the game screen, then tap the bubble. Long-press to cancel.")
    }

    /** Bubble tap in capture mode: grab the screen, asking for capture consent first
     *  when no capture session is active. */
    private fun grabNow() {
        if (grabbing) return
        // Set until onGrabbed finishes or a failure path clears it. While it is true, further taps
        // and the screenshot watcher are ignored.
        grabbing = true
        // Hides any visible hint so it does not appear in the capture.
        lastToast?.cancel()
        // Removes the bubble so it is not in the grabbed frame; endCapture brings the frame back
        // afterwards.
        if (bubbleAttached) { wm.removeView(bubble); bubbleAttached = false }

        // With a session already running, grabs straight away, without asking for consent again.
        if (capture.active) {
            capture.grab(GrabResultHandler(this))
            return
        }
        // Cancels any stale consent callback before a new one is installed.
        CaptureConsentActivity.deliver(Activity.RESULT_CANCELED, null)
        CaptureConsentActivity.pending = { code, data ->
            main.post {
                // The consent activity may answer after the service has stopped; the result is
                // then dropped.
                if (!running) return@post
                if (code == Activity.RESULT_OK && data != null) {
                    // The service is moved to the media-projection foreground type before
                    // capture.start is called.
                    startInForeground(projecting = true)
                    // If the session fails to start, the plain foreground type is restored, the
                    // grab flag is cleared and the page is told the capture failed.
                    if (capture.start(code, data))
                        capture.grab(GrabResultHandler(this))
                    else { startInForeground(); grabbing = false; endCapture("failed") }
                } else { grabbing = false; endCapture("denied") }
            }
        }
        startActivity(Intent(this, CaptureConsentActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    internal fun onGrabbed(bmp: Bitmap?) {
        // A null bitmap means nothing was grabbed. The page gets "failed" and the user gets a
        // hint.
        if (bmp == null) {
            grabbing = false
            endCapture("failed", "Nothing to capture — is the game on screen?")
            return
        }
        // Encode off the main thread.
        Thread {
            val url = try {
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                "data:image/png;base64," +
                    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            } catch (t: Throwable) { null }
            // Recycled once encoded, whether or not encoding succeeded.
            bmp.recycle()
            main.post {
                // Cleared before the running check, so the flag never stays set.
                grabbing = false
                if (!running) return@post
                lastShot = url
                endCapture(if (url != null) "ok" else "failed")
            }
        }.start()
    }

    /** Arm or disarm the screenshot watcher. Returns whether it was armed, which
     *  needs the photos permission. */
    private fun watchScreenshots(on: Boolean): Boolean {
        // Always tears down first, so repeated arming never registers two observers.
        shotObserver?.let { contentResolver.unregisterContentObserver(it) }
        shotObserver = null
        main.removeCallbacks(checkShots)
        // Disarming, or missing the photos permission, leaves the watcher off and returns false.
        if (!on || !PhotosPermissionActivity.granted(this)) return false
        // One second of slack so a screenshot saved right at arming time still counts.
        watchSince = System.currentTimeMillis() / 1000 - 1
        // The observer runs on the main handler, so onChange and the debounce both run on the main
        // thread.
        val observer = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                main.removeCallbacks(checkShots)
                // Debounce bursts of change notifications.
                main.postDelayed(checkShots, 400)
            }
        }
        // With notifyForDescendants set to true, changes to individual image URIs also trigger the
        // observer.
        contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        shotObserver = observer
        return true
    }

    /** Find a screenshot saved since arming (its name or path contains "screenshot")
     *  and hand it to the page as a data URL. */
    private fun findNewScreenshot() {
        // Skips the check once capture has ended or while a bubble-tap grab is running.
        if (!captureMode || grabbing) return
        // Read on the main thread before the worker starts.
        val since = watchSince
        // Querying and reading the file run on a worker thread.
        Thread {
            try {
                // Column order matters: 0 is the id, 1 the name, 2 the MIME type and 3 the
                // relative path, which exists from API 29 on.
                val cols = mutableListOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    cols.add(MediaStore.Images.Media.RELATIVE_PATH)
                // Skip files still being written; IS_PENDING exists from API 29 on.
                val sel = MediaStore.Images.Media.DATE_ADDED + " >= ?" +
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        " AND " + MediaStore.Images.Media.IS_PENDING + " = 0" else "")
                val (data, mime) = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    cols.toTypedArray(), sel, arrayOf(since.toString()),
                    MediaStore.Images.Media.DATE_ADDED + " DESC"
                )?.use { c ->
                    while (c.moveToNext()) {
                        val name = c.getString(1).orEmpty()
                        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            c.getString(3).orEmpty() else ""
                        // Case-insensitive match on the name or the relative path; for example, a
                        // file in a "Screenshots" folder matches even if its name does not.
                        if (name.contains("screenshot", true) ||
                            path.contains("screenshot", true)
                        ) {
                            return@use Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                c.getLong(0).toString()
                            ) to (c.getString(2) ?: "image/jpeg")
                        }
                    }
                    // No match ends this worker; the observer stays registered and the next change
                    // tries again.
                    null
                } ?: return@Thread
                // Hand the page the raw file bytes.
                // The file's bytes are sent unchanged, labelled with MediaStore's MIME type rather
                // than re-encoded as PNG.
                val bytes = contentResolver.openInputStream(data)!!.use { it.readBytes() }
                // An empty file is skipped, and capture stays armed.
                if (bytes.isEmpty()) return@Thread
                val shot = "data:$mime;base64," +
                    Base64.encodeToString(bytes, Base64.NO_WRAP)
                main.post {
                    // Only accept the shot while capture is still armed.
                    if (!running || !captureMode || grabbing) return@post
                    lastShot = shot
                    endCapture("ok")
                }
            } catch (_: Exception) { /* keep watching */ }
        }.start()
    }

    /** Leave capture mode, return to the frame, hand the page the result. */
    private fun endCapture(result: String, message: String? = null) {
        // Disarms capture and stops the watcher before the frame comes back, so a late screenshot
        // check does nothing.
        captureMode = false
        watchScreenshots(false)
        bubbleBadge.visibility = View.GONE
        // result is "ok", "failed", "denied" or "cancelled", depending on which path ended
        // capture.
        finishCapture(result)
        // The hint is shown after the frame has returned.
        if (message != null) toast(message)
    }

    private fun finishCapture(result: String) {
        // Also restores the frame after a grab, where neither window was attached.
        setMode(windowMode)   // back to the frame in the size the user left it
        // The call is guarded, so a page without the handler gets no script error. result always
        // comes from this class's fixed strings, not from the page.
        web.evaluateJavascript(
            "window.__pnsCaptureResult && window.__pnsCaptureResult('$result')", null)
    }

    /** The capture session was stopped from outside. */
    private fun onCaptureStopped() {
        // Ignored once the service is shutting down.
        if (!running) return
        // Calling startForeground again with the same id replaces the service type, which drops
        // the projection type.
        startInForeground()
    }

    // ── Foreground service plumbing ─────────────────────────────────────────

    private fun startInForeground(projecting: Boolean = false) {
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // call.
        val channel = NotificationChannel(CHANNEL, "Overlay", NotificationManager.IMPORTANCE_MIN)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        // The actions and request codes differ, so the Show and Stop intents never replace each
        // other. FLAG_IMMUTABLE is required when targeting API 31 or higher.
        fun svcIntent(action: String, code: Int): PendingIntent =
            PendingIntent.getService(this, code,
                Intent(this, OverlayService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val tap = svcIntent(ACTION_SHOW, 1)
        val stop = svcIntent(ACTION_STOP, 2)
        val notif = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_tube)
            .setContentTitle("PnS Overlay is running")
            .setContentText("Tap to show the window")
            .setContentIntent(tap)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .setOngoing(true)
            .build()

        // A running screen capture needs the mediaProjection service type (API 29+).
        val type = if (projecting) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
        // From API 34, the service always declares specialUse, plus media projection while
        // capturing. On API 29–33, a type is given only while projecting. Below API 29, no type is
        // given.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                startForeground(NOTIF_ID, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or type)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && projecting ->
                startForeground(NOTIF_ID, notif, type)
            else -> startForeground(NOTIF_ID, notif)
        }
    }

    /**
     * Truncates toward zero; for example, 6 dp at density 2.625 is 15.75, which gives 15 px.
     */
    internal fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun toast(s: String) {
        val t = Toast.makeText(this, s, Toast.LENGTH_SHORT)
        t.show()
        // Remembers the latest toast so that grabNow can cancel it.
        lastToast = t
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── Inner classes ───────────────────────────────────────────────────────

    /** JavaScript ⇄ native bridge. @JavascriptInterface methods run off the main
     *  thread, so UI work is always posted back. */
    inner class Bridge {
        /**
         * Page scripts call these methods on a background thread, so every one that touches UI or
         * service state posts its work to main.
         */
        @JavascriptInterface
        @Suppress("unused")
        fun onFollowMode(on: Boolean) {
            // The toolkit page just entered/left its mobile layout → match the frame,
            // and remember it as the window mode to fall back to after capture.
            main.post {
                val m = if (on) "compact" else "full"
                // While minimized, only the fallback mode changes; the frame takes that size when
                // it is next restored.
                if (mode == "bubble") windowMode = m else setMode(m)
            }
        }

        @JavascriptInterface
        @Suppress("unused")
        fun onInputFocus() {
            // A text field took focus — only now does the frame become focusable, and the
            // keyboard asked for, so it finds the field.
            main.post { showKeyboard() }
        }

        /**
         * Forwards to the service's toast on the main thread.
         */
        @JavascriptInterface
        @Suppress("unused")
        fun toast(msg: String) { main.post { this@OverlayService.toast(msg) } }

        @JavascriptInterface
        @Suppress("unused")
        fun saveFile(name: String, mime: String, base64: String) {
            // Replaces the characters \ / : * ? " < > | with an underscore, so "a/b?.txt" becomes
            // "a_b_.txt"; a blank name becomes "pns-file".
            val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "pns-file" }
            try {
                // Malformed base64 throws, and the catch block reports that the file could not be
                // saved.
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // The Downloads collection in MediaStore exists only from API 29 on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // This toast resolves to Bridge.toast, which posts to the main thread.
                    toast("Saving files needs Android 10 or newer"); return
                }
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime.ifBlank { "application/octet-stream" })
                }
                // A null insert result is turned into an exception, so the failure toast is shown.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    ?: throw IllegalStateException("no uri")
                contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                toast("Saved to Downloads: $safe")
            } catch (e: Exception) { toast("Could not save $safe") }
        }

        /**
         * The capture flow runs on the main thread; the page learns the outcome through
         * __pnsCaptureResult.
         */
        @JavascriptInterface
        @Suppress("unused")
        fun captureScreen() { main.post { beginCapture() } }

        /** Page polls this until a shot arrives (single-consumer; cleared on read). */
        @JavascriptInterface
        @Suppress("unused")
        fun captureData(): String { val s = lastShot; lastShot = null; return s ?: "" }

        @JavascriptInterface
        @Suppress("unused")
        fun version(): String = try {
            // Returns an empty string if there is no version name or the package lookup fails.
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }
    }

    inner class Chrome : WebChromeClient() {
        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            // Resolves any stale pending chooser with null before a new one is installed.
            FilePickerActivity.deliver(null)
            // Captures the frame mode now, so the same size is restored once the picker answers.
            val back = windowMode
            // Passes the chosen URIs, or null, to the WebView and then restores the frame.
            FilePickerActivity.pending = FileChooserResultHandler(this@OverlayService, callback, back)
            setMode("bubble") // get out of the picker's way
            val mime = if (params.acceptTypes.any { it.startsWith("image") }) "image/*" else "*/*"
            // The picker activity reports the choice back through the pending callback.
            startActivity(Intent(this@OverlayService, FilePickerActivity::class.java)
                .putExtra(FilePickerActivity.EXTRA_MIME, mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Returning true means the callback must later be answered exactly once, which the
            // pending handler in FilePickerActivity does.
            return true
        }

        override fun onJsAlert(view: WebView, url: String, message: String, r: JsResult): Boolean {
            // Alerts become toasts and are confirmed at once, so the page's script is not left
            // blocked.
            toast(message); r.confirm(); return true
        }
        /**
         * The cancel listener means Back or a tap outside also resolves the JsResult, as a cancel.
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, r: JsResult): Boolean {
            val d = overlayDialog(AlertDialog.Builder(dialogCtx()).setMessage(message)
                .setPositiveButton("OK") { _, _ -> r.confirm() }
                .setNegativeButton("Cancel") { _, _ -> r.cancel() }
                .setOnCancelListener { r.cancel() })
            d.show(); return true
        }
        override fun onJsPrompt(
            view: WebView, url: String, message: String, def: String?, r: JsPromptResult
        ): Boolean {
            // Starts with the page's default text, or an empty field when there is none.
            val input = EditText(dialogCtx()).apply { setText(def ?: ""); setSingleLine() }
            val d = overlayDialog(AlertDialog.Builder(dialogCtx()).setMessage(message).setView(input)
                .setPositiveButton("OK") { _, _ -> r.confirm(input.text.toString()) }
                .setNegativeButton("Cancel") { _, _ -> r.cancel() }
                .setOnCancelListener { r.cancel() })
            d.show(); return true
        }
    }

    private inner class Client : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Runs the injected script after every page load, including reloads and in-page
            // navigations that finish a load.
            if (injectJs.isNotEmpty()) view.evaluateJavascript(injectJs, null)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Toolkit hosts load inside the WebView.
            if (Prefs.isToolkitHost(uri.host)) return false
            // External links open in the real browser; the overlay minimizes underneath.
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                setMode("bubble")
                true
            } catch (e: Exception) { toast("Cannot open link"); true }
        }
    }

    /** Touch handling shared by the header strip, the resize grip and the bubble.
     *  Reports raw deltas (onDrag), distinguishing taps and long-presses from drags. */
    private inner class DragListener(
        private val onTap: (() -> Unit)? = null,
        private val onLongPress: (() -> Unit)? = null,
        private val onDrag: (dx: Int, dy: Int, end: Boolean) -> Unit
    ) : View.OnTouchListener {
        private var lastX = 0f; private var lastY = 0f
        private var moved = 0f; private var longFired = false
        /**
         * Fires after 600 ms only if the finger has moved less than 8 dp; it then blocks any tap
         * or save when the finger lifts.
         */
        private val longPress = Runnable {
            if (moved < dp(8)) { longFired = true; onLongPress?.invoke() }
        }

        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Resets all gesture state on every new touch.
                    lastX = e.rawX; lastY = e.rawY; moved = 0f; longFired = false
                    // Only listeners that were given a long-press action start the timer.
                    if (onLongPress != null) main.postDelayed(longPress, 600)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - lastX; val dy = e.rawY - lastY
                    // Movement accumulates as a sum of absolute x and y deltas; moves of (3, 2)
                    // and then (4, 1) px give 10 px.
                    moved += Math.abs(dx) + Math.abs(dy)
                    lastX = e.rawX; lastY = e.rawY
                    // Once movement passes 8 dp, the gesture is a drag and the long press is
                    // cancelled.
                    if (moved >= dp(8)) main.removeCallbacks(longPress)
                    // Deltas are truncated to whole pixels toward zero before they are reported.
                    onDrag(dx.toInt(), dy.toInt(), false)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    main.removeCallbacks(longPress)
                    // A gesture that fired a long press ends without a tap or a save.
                    if (longFired) return true
                    // A tap needs an ACTION_UP, less than 8 dp of movement and a tap action. Every
                    // other end, such as a drag, a cancel or a tap on the header title, reports
                    // done so the geometry is saved.
                    if (moved < dp(8) && e.actionMasked == MotionEvent.ACTION_UP && onTap != null)
                        onTap()
                    else onDrag(0, 0, true)   // end-of-drag → persist geometry
                }
            }
            // Consumes every event, so the view receives the whole gesture through to UP.
            return true
        }
    }
}
