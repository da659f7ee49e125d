package com.telmevo.pnsoverlay

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.JsPromptResult
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.app.AlertDialog
import android.provider.MediaStore
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class OverlayServiceTest : OverlayTestBase() {
    private val full = "\u2921"
    private val compact = "\u2922"

    @Test
    fun createShowsFrameWithStartPageAndNotification() {
        assertEquals(1, windows().size)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params(frame()).type)
        assertEquals("https://helper-site.example/", shadowOf(service.web).lastLoadedUrl)
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        controller.destroy()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun backWithNoHistoryMinimizesToBubble() {
        val f = frame()!!
        f.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertNotNull(frame())
        f.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertNull(frame())
        assertNotNull(bubble())
    }

    @Test
    fun textSelectionShowsActionBarInBody() {
        val clicked = mutableListOf<CharSequence>()
        val mode = frame()!!.startActionModeForChild(service.web, object : ActionMode.Callback {
            override fun onCreateActionMode(m: ActionMode, menu: Menu): Boolean {
                menu.add("Copy"); menu.add("Share"); return true
            }
            override fun onPrepareActionMode(m: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(m: ActionMode, item: MenuItem): Boolean { clicked += item.title!!; return true }
            override fun onDestroyActionMode(m: ActionMode) {}
        }, ActionMode.TYPE_FLOATING)!!
        val bar = find(service.body) { it is HorizontalScrollView }!!
        assertNotNull(find(bar) { it is TextView && it.text == "Copy" })
        find(bar) { it is TextView && it.text == "Share" }!!.performClick()
        assertEquals(listOf<CharSequence>("Share"), clicked)
        mode.finish()
        assertNull(find(service.body) { it is HorizontalScrollView })
    }

    @Test
    fun homeLoadsToolkitMainMenu() {
        service.web.loadUrl("https://helper-site.example/rss/")
        button("\u2302").performClick()
        assertEquals("https://helper-site.example/", shadowOf(service.web).lastLoadedUrl)
    }

    @Test
    fun pageFinishedRunsInjectScript() {
        shadowOf(service.web).webViewClient.onPageFinished(service.web, "https://helper-site.example/")
        assertEquals(service.assets.open("overlay-inject.js").bufferedReader().readText(), lastScript())
        assertTrue(lastScript()!!.contains("PnsOverlay.onInputFocus()"))
    }

    @Test
    fun inputFocusMakesFrameFocusable() {
        val notFocusable = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        assertEquals(notFocusable, params(frame()).flags and notFocusable)
        bridge().onInputFocus()
        idle()
        assertEquals(0, params(frame()).flags and notFocusable)
    }

    @Test
    fun framePressesToggleWindowFocusability() {
        val notFocusable = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        fun press(action: Int, x: Float, y: Float) = frame()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        press(MotionEvent.ACTION_DOWN, 10f, 10f)
        assertEquals(0, params(frame()).flags and notFocusable)
        press(MotionEvent.ACTION_OUTSIDE, 40f, 40f)
        assertEquals(0, params(frame()).flags and notFocusable)
        press(MotionEvent.ACTION_OUTSIDE, 0f, 0f)
        assertEquals(notFocusable, params(frame()).flags and notFocusable)
    }

    @Test
    fun windowModesKeepAndClampGeometry() {
        assertEquals(352, params(frame()).height)                // full: 75 % of 470
        button(full).performClick()
        assertEquals(250, params(frame()).height)
        assertEquals(compact, button(compact).text)
        // Drag the compact frame by its title, go full and back: it returns where it was moved.
        touch(find(frame()!!) { it is TextView && it.text.endsWith("PnS Overlay") }!!, 10f to 40f)
        val moved = params(frame()).let { it.x to it.y }
        button(compact).performClick(); button(full).performClick()
        assertEquals(moved, params(frame()).let { it.x to it.y })
        // Minimize, drag the bubble, tap it: the compact frame returns; the bubble keeps its place.
        button("\u2014").performClick()
        assertNull(frame())
        touch(bubble()!!, 40f to 60f, from = 100f to 100f)
        val bubbleAt = params(bubble()).let { it.x to it.y }
        tap(bubble()!!)
        assertNull(bubble())
        assertEquals(250, params(frame()).height)
        button("\u2014").performClick()
        assertEquals(bubbleAt, params(bubble()).let { it.x to it.y })
        // A saved rect past the screen's edge is clamped on the next switch.
        prefs.saveRect(Prefs.MODE_FULL, 1000, 2000, 5000, 10)
        tap(bubble()!!); button(compact).performClick()
        params(frame()).let { assertEquals(listOf(0, 422, 320, 48), listOf(it.x, it.y, it.width, it.height)) }
    }

    @Test
    fun headerReloadOpacityAndClose() {
        button("\u27f3").performClick()
        assertEquals(1, shadowOf(service.web).reloadInvocations)
        for ((alpha, text) in listOf(0.85f to "Opacity 85%", 0.7f to "Opacity 70%", 0.55f to "Opacity 55%", 1f to "Opacity 100%")) {
            button("\u25d0").performClick()
            assertEquals(alpha, params(frame()).alpha, 0.001f)
            assertEquals(alpha, prefs.alpha, 0.001f)
            assertEquals(text, ShadowToast.getTextOfLatestToast())
        }
        button("\u2715").performClick()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun open(url: String) =
        service.onStartCommand(Intent(OverlayService.ACTION_OPEN).putExtra(OverlayService.EXTRA_URL, url), 0, 1)

    private fun viewerOpened(url: String) {
        val next = shadowOf(service.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse(url), next.data)
        assertNull(frame())
    }

    @Test
    fun intentsShowOpenAndStop() {
        val notification = shadowOf(service).lastForegroundNotification
        button(full).performClick(); button("\u2014").performClick()
        service.onStartCommand(shadowOf(notification.contentIntent).savedIntent, 0, 1)
        assertEquals(250, params(frame()).height)
        open("https://helper-mirror-two.example/wk/")
        assertEquals("https://helper-mirror-two.example/wk/", shadowOf(service.web).lastLoadedUrl)
        assertEquals(352, params(frame()).height)
        for (url in listOf("https://elsewhere.example/a", "ftp://helper-site.example/f")) {
            bubble()?.let { tap(it) }
            assertNotNull(frame())
            open(url)
            viewerOpened(url)
        }
        assertEquals("Stop", notification.actions.single().title)
        service.onStartCommand(shadowOf(notification.actions.single().actionIntent).savedIntent, 0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun bridgeFollowModeToastVersionAndSaveFile() {
        bridge().onFollowMode(true); idle()
        assertEquals(250, params(frame()).height)
        button("\u2014").performClick()
        bridge().onFollowMode(false); idle()
        assertNull(frame())
        tap(bubble()!!)
        assertEquals(352, params(frame()).height)
        bridge().toast("Hello"); idle()
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        assertEquals("1.0", bridge().version())

        val media = registerMedia()
        bridge().saveFile("a/b?.txt", "text/plain", Base64.encodeToString("hi".toByteArray(), Base64.DEFAULT)); idle()
        assertEquals("Saved to Downloads: a_b_.txt", ShadowToast.getTextOfLatestToast())
        val row = media.rows.single()
        assertEquals("a_b_.txt", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString(), row.getAsString("collection"))
        assertEquals("hi", String(media.bytes(Uri.parse("content://media/external/downloads/1"))))
        bridge().saveFile("x.bin", "", "A"); idle()
        assertEquals("Could not save x.bin", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageDialogs() {
        val chrome = shadowOf(service.web).webChromeClient
        fun answer(which: Int) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
            idle()
        }
        val alert = JsPromptResult {}
        chrome.onJsAlert(service.web, "u", "Note", alert)
        assertEquals("Note", ShadowToast.getTextOfLatestToast())
        val yes = JsPromptResult {}
        chrome.onJsConfirm(service.web, "u", "Sure?", yes)
        answer(AlertDialog.BUTTON_POSITIVE)
        val no = JsPromptResult {}
        chrome.onJsConfirm(service.web, "u", "Sure?", no)
        answer(AlertDialog.BUTTON_NEGATIVE)
        val prompt = JsPromptResult {}
        chrome.onJsPrompt(service.web, "u", "Name?", "x", prompt)
        (find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView) { it is EditText } as EditText).setText("Ann")
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(alert.result && yes.result && prompt.result)
        assertTrue(shadowOf(no).wasCancelled())
        assertEquals("Ann", prompt.stringResult)
    }

    @Test
    fun externalLinksAndDownloadsOpenOutside() {
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(service.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(service.web, request("https://www.helper-site.example/troop/")))
        assertNotNull(frame())
        assertTrue(client.shouldOverrideUrlLoading(service.web, request("https://other.example/x")))
        viewerOpened("https://other.example/x")
        tap(bubble()!!)
        shadowOf(service.web).downloadListener.onDownloadStart("https://helper-site.example/f.csv", "", "", "text/csv", 3)
        viewerOpened("https://helper-site.example/f.csv")
    }
}
