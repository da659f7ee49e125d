package com.telmevo.pnsoverlay

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/** Creates OverlayService as onCreate joins it, and reads its windows back. */
@RunWith(RobolectricTestRunner::class)
abstract class OverlayTestBase {
    lateinit var controller: ServiceController<OverlayService>
    lateinit var service: OverlayService
    val prefs get() = Prefs(service)

    @Before fun createService() {
        controller = Robolectric.buildService(OverlayService::class.java).create()
        service = controller.get()
    }

    @After fun destroyService() { if (OverlayService.running) controller.destroy() }

    fun windows() = (shadowOf(service.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
    internal fun frame() = windows().filterIsInstance<OverlayFrame>().singleOrNull()
    fun bubble() = windows().singleOrNull { it !is OverlayFrame }
    fun params(v: View?) = v!!.layoutParams as WindowManager.LayoutParams
    fun bridge() = shadowOf(service.web).getJavascriptInterface("PnsOverlay") as OverlayService.Bridge
    fun lastScript(): String? = shadowOf(service.web).lastEvaluatedJavascript
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until cond holds, for work posted from the service's threads. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
    }

    fun button(label: String) = find(frame()!!) { it is TextView && it.text == label } as TextView

    /** A touch gesture through the view's dispatch: down, moves, then up. */
    fun touch(v: View, vararg moves: Pair<Float, Float>, from: Pair<Float, Float> = 10f to 10f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.first, from.second, 0))
        for ((x, y) in moves) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0))
        val end = moves.lastOrNull() ?: from
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, end.first, end.second, 0))
    }

    fun tap(v: View) = touch(v)

    fun registerMedia(): MediaStoreStandIn =
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java)
            .create(ProviderInfo().apply { authority = "media" }).get()
}

/** The first view in v's tree that matches, depth first. */
fun find(v: View, match: (View) -> Boolean): View? {
    if (match(v)) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
    return null
}

/**
 * The host's MediaStore, in the tests' place: rows of inserted values kept in memory, their files
 * in the cache folder, and a change notice for each insert.
 */
class MediaStoreStandIn : ContentProvider() {
    val rows = mutableListOf<ContentValues>()

    fun add(collection: Uri, values: ContentValues, bytes: ByteArray): Uri {
        val uri = insert(collection, values)
        context!!.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        context!!.contentResolver.notifyChange(uri, null)
        return uri
    }

    fun bytes(uri: Uri) = file(uri).readBytes()
    private fun file(uri: Uri) = File(context!!.cacheDir, "media-" + uri.lastPathSegment)
    private fun row(uri: Uri) = rows[ContentUris.parseId(uri).toInt() - 1]

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values).apply { put("_id", rows.size + 1); put("collection", uri.toString()) }
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       args: Array<out String>?, order: String?) = MatrixCursor(projection).apply {
        val id = uri.lastPathSegment?.toIntOrNull()
        val picked = if (id != null) listOf(row(uri))
            else rows.filter { it.getAsString("collection") == uri.toString() }.reversed()
        for (r in picked) addRow(projection!!.map { r.get(it) })
    }
    override fun getType(uri: Uri): String? = row(uri).getAsString("mime_type")
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}
