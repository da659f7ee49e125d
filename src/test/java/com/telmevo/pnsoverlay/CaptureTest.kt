package com.telmevo.pnsoverlay

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

class CaptureTest : OverlayTestBase() {
    private fun result(r: String) = "window.__pnsCaptureResult && window.__pnsCaptureResult('$r')"
    private fun badge() = find(bubble()!!) { it is android.widget.TextView }!!
    private fun nextActivity() = shadowOf(service.application).nextStartedActivity

    private fun arm() {
        bridge().captureScreen(); idle()
        assertEquals(View.VISIBLE, badge().visibility)
    }

    @Test
    fun screenshotWatcherHandsNewScreenshotToPage() {
        shadowOf(service.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val media = registerMedia()
        arm()
        assertNull(frame())
        val png = byteArrayOf(1, 2, 3, 4)
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_20261216.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots")
        }, png)
        idle(500)
        until { lastScript() == result("ok") }
        assertEquals(result("ok"), lastScript())
        assertNotNull(frame())
        assertEquals("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), bridge().captureData())
        assertEquals("", bridge().captureData())
    }

    @Test
    fun photosPermissionIsAskedOnceAndCaptureArmsEitherWay() {
        bridge().captureScreen(); idle()
        val ask = nextActivity()
        assertEquals(PhotosPermissionActivity::class.java.name, ask.component!!.className)
        assertTrue(prefs.photosAsked)
        val activity = Robolectric.buildActivity(PhotosPermissionActivity::class.java, ask).create().get()
        activity.onRequestPermissionsResult(44, arrayOf(PhotosPermissionActivity.PERMISSION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(View.VISIBLE, badge().visibility)
        // Once asked, a later request arms at once.
        controller.destroy()
        shadowOf(service.application).clearNextStartedActivities()
        createService()
        arm()
        assertNull(nextActivity())
    }

    @Test
    fun bubbleTapGrabsThroughConsent() {
        prefs.photosAsked = true
        fun consent(code: Int, data: Intent?) {
            arm()
            tap(bubble()!!)
            assertTrue(windows().isEmpty())
            val activity = Robolectric.buildActivity(CaptureConsentActivity::class.java, nextActivity()).create().get()
            val ask = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(ask.intent, code, data)
            idle()
            assertNotNull(frame())
        }
        consent(Activity.RESULT_CANCELED, null)
        assertEquals(result("denied"), lastScript())
        consent(Activity.RESULT_OK, Intent())            // no projection can start here
        assertEquals(result("failed"), lastScript())

        arm()
        GrabResultHandler(service).invoke(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        until { lastScript() == result("ok") }
        assertEquals(result("ok"), lastScript())
        assertTrue(bridge().captureData().startsWith("data:image/png;base64,iVBOR"))
        arm()
        GrabResultHandler(service).invoke(null)
        assertEquals(result("failed"), lastScript())
        assertEquals("Nothing to capture — is the game on screen?", ShadowToast.getTextOfLatestToast())

        arm()
        val t = android.os.SystemClock.uptimeMillis()
        bubble()!!.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle(600)
        assertEquals(result("cancelled"), lastScript())
        assertNotNull(frame())
    }

    @Test
    fun fileUploadCopiesPickIntoShotProvider() {
        val media = registerMedia()
        val picked = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "hero.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }, byteArrayOf(9, 8, 7))
        button("\u2921").performClick()                       // compact
        val got = mutableListOf<Array<Uri>?>()
        fun choose(accept: String, code: Int, data: Intent?): Intent {
            shadowOf(service.web).webChromeClient.onShowFileChooser(service.web, { got += it }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            })
            assertNull(frame())
            val start = nextActivity()
            val activity = Robolectric.buildActivity(FilePickerActivity::class.java, start).create().get()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
            idle()
            assertEquals(250, params(frame()).height)          // back in compact
            return start
        }
        assertEquals("image/*", choose("image/png", Activity.RESULT_OK, Intent().setData(picked)).getStringExtra("mime"))
        val copy = got.single()!!.single()
        assertEquals("content://com.telmevo.pnsoverlay.shots", copy.toString().substringBeforeLast('/').substringBeforeLast('/'))
        val resolver = service.contentResolver
        assertEquals(listOf<Byte>(9, 8, 7), resolver.openInputStream(copy)!!.use { it.readBytes() }.toList())
        assertEquals("image/jpeg", resolver.getType(copy))
        resolver.query(copy, null, null, null, null)!!.use {
            it.moveToFirst(); assertEquals("hero.jpg", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
        }
        assertEquals("*/*", choose(".csv", Activity.RESULT_CANCELED, null).getStringExtra("mime"))
        assertEquals(2, got.size)
        assertNull(got[1])
    }

    @Test
    fun startingAgainKeepsTheNewSession() {
        // A consent result whose projection reports onStop to its callback when stopped.
        fun consent(): Intent {
            val binder = Binder()
            var callback: IMediaProjectionCallback? = null
            val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
                when {
                    m.name == "start" || m.name == "registerCallback" -> { callback = args[0] as IMediaProjectionCallback; null }
                    m.name == "stop" -> callback?.onStop()
                    m.name == "asBinder" -> binder
                    m.returnType == java.lang.Boolean.TYPE -> true
                    m.returnType == Integer.TYPE -> 0
                    else -> null
                }
            } as IMediaProjection
            binder.attachInterface(impl, IMediaProjection.Stub.DESCRIPTOR)
            return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
        }
        var stopped = 0
        val capture = ScreenCapture(service) { stopped++ }
        assertTrue(capture.start(Activity.RESULT_OK, consent()))
        assertTrue(capture.start(Activity.RESULT_OK, consent()))
        idle()
        assertTrue(capture.active)                            // the first session's stop leaves the second alone
        assertEquals(0, stopped)
        capture.stop(); idle()
        assertFalse(capture.active)
        assertEquals(1, stopped)
    }
}
