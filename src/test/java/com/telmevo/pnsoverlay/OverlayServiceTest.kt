package com.telmevo.pnsoverlay

import android.view.WindowManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    @Test
    fun createShowsFrameWithStartPageAndNotification() {
        val controller = Robolectric.buildService(OverlayService::class.java).create()
        val service = controller.get()
        val wm = service.getSystemService(WindowManager::class.java)
        val views = (shadowOf(wm) as ShadowWindowManagerImpl).views
        assertEquals(1, views.size)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            (views[0].layoutParams as WindowManager.LayoutParams).type)
        assertEquals("https://helper-site.example/", shadowOf(service.web).lastLoadedUrl)
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        controller.destroy()
        assertTrue((shadowOf(wm) as ShadowWindowManagerImpl).views.isEmpty())
    }
}
