package com.telmevo.pnsoverlay

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent? = null, overlayAllowed: Boolean = true): MainActivity {
        ShadowSettings.setCanDrawOverlays(overlayAllowed)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun click(activity: MainActivity, label: String) =
        find(activity.window.decorView) { it is TextView && it.text == label }!!.performClick()

    private fun openedUrl(): String {
        val started = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, started.component!!.className)
        assertEquals(OverlayService.ACTION_OPEN, started.action)
        return started.getStringExtra(OverlayService.EXTRA_URL)!!
    }

    @Test
    fun pickingPageStoresItAndOpensOverlayThere() {
        val activity = launch()
        click(activity, "Hive Management")
        assertEquals("/hive/", Prefs(app).startPath)
        assertEquals("https://helper-site.example/hive/", openedUrl())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetClearsSavedWindowPositions() {
        Prefs(app).saveRect(Prefs.MODE_COMPACT, 1, 2, 300, 400)
        click(launch(), "Reset window positions")
        assertNull(Prefs(app).rect(Prefs.MODE_COMPACT))
    }

    @Test
    fun linkFromOutsideOpensOnCurrentHost() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://helper-mirror-one.example/rss/?id=2")))
        assertEquals("https://helper-site.example/rss/?id=2", openedUrl())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutOverlayPermissionOpensSettingsAndNoService() {
        launch(overlayAllowed = false)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:com.telmevo.pnsoverlay"), settings.data)
        assertNull(shadowOf(app).nextStartedService)
    }
}
